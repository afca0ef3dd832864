package com.galbedex.devicehelper;

import static com.galbedex.devicehelper.TestSupport.dialog;
import static com.galbedex.devicehelper.TestSupport.open;
import static com.galbedex.devicehelper.TestSupport.press;
import static com.galbedex.devicehelper.TestSupport.until;
import static com.galbedex.devicehelper.TestSupport.untilToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.galbedex.devicehelper.ui.activity.BlendActivity;
import com.galbedex.devicehelper.ui.activity.HandOptionsActivity;
import com.galbedex.devicehelper.ui.activity.KeyLockModeActivity;
import com.galbedex.devicehelper.ui.activity.ReceiverSettingsActivity;
import com.galbedex.devicehelper.ui.activity.RudderQuantityActivity;
import com.galbedex.devicehelper.ui.activity.SNActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import standin.RemoteController;

/** The ui.activity device screens against the stand-in device. */
@RunWith(RobolectricTestRunner.class)
public class UiDeviceScreensTest {
    /**
     * Created anew for each test by setUp. Tests write its arrays and fields before opening a
     * screen and read them back after a save.
     */
    private RemoteController device;

    @Before
    public void setUp() throws Exception {
        device = TestSupport.device();
        // Without the reset, toasts left by earlier tests could satisfy untilToast at once.
        ShadowToast.reset();
    }

        /**
         * Pins two points of the mapping between spinner position and the device's two hand bytes:
         * {0, 1} reads as position 2, and position 4 writes {1, 1}.
         */
        @Test
    public void handOptionsShowAndWriteTheMode() {
        device.hand[0] = 0;
        device.hand[1] = 1;
        HandOptionsActivity activity = open(HandOptionsActivity.class);
        Spinner mode = activity.findViewById(R.id.spinnerHands);
        // The read finishes off the main thread, so the selection shows only once until has run
        // the looper.
        until(() -> mode.getSelectedItemPosition() == 2);
        untilToast(activity, R.string.read_successful);

        mode.setSelection(4);
        activity.binding.applyButton.performClick();
        untilToast(activity, R.string.save_successful);
        assertArrayEquals(new byte[]{1, 1}, device.hand);

        mode.setSelection(0);
        activity.binding.applyButton.performClick();
        // Checked at once, without until: position 0 gives this prompt straight from the click,
        // and the device keeps its earlier {1, 1}.
        assertEquals(activity.getString(R.string.hand_select_prompt), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{1, 1}, device.hand);
    }

    /**
     * The four key-lock bytes appear one to one as the four spinners' positions, so {0, 2, 1, 0}
     * reads as 0, 2, 1 on the first three spinners.
     */
    @Test
    public void keyLockOptionsAreReadAndWritten() {
        System.arraycopy(new byte[]{0, 2, 1, 0}, 0, device.keyLock, 0, 4);
        KeyLockModeActivity activity = open(KeyLockModeActivity.class);
        // Waits on the second spinner because its target 2 differs from a spinner's starting
        // position 0, which the first spinner would already show before the read arrives.
        until(() -> activity.binding.secondSpinner.getSelectedItemPosition() == 2);
        assertEquals(0, activity.binding.firstSpinner.getSelectedItemPosition());
        assertEquals(1, activity.binding.thirdSpinner.getSelectedItemPosition());

        // Only the fourth and the first spinner change, so the saved bytes become {1, 2, 1, 2}.
        activity.binding.fourthSpinner.setSelection(2);
        activity.binding.firstSpinner.setSelection(1);
        activity.binding.applyButton.performClick();
        untilToast(activity, R.string.save_successful);
        assertArrayEquals(new byte[]{1, 2, 1, 2}, device.keyLock);
    }

    /**
     * band and ppm appear directly as the two spinner positions: band 2 and ppm 1 read as 2 and 1,
     * and positions 3 and 0 are saved as band 3 and ppm 0.
     */
    @Test
    public void receiverSettingsAreReadWrittenAndRenamed() {
        device.band = 2;
        device.ppm = 1;
        ReceiverSettingsActivity activity = open(ReceiverSettingsActivity.class);
        Spinner first = activity.findViewById(R.id.spinnerFirst);
        Spinner second = activity.findViewById(R.id.spinnerSecond);
        until(() -> first.getSelectedItemPosition() == 2 && second.getSelectedItemPosition() == 1);

        first.setSelection(3);
        second.setSelection(0);
        activity.findViewById(R.id.sendButton).performClick();
        untilToast(activity, R.string.save_successful);
        assertEquals(3, device.band);
        assertEquals(0, device.ppm);

        // The rename dialog's view is the EditText. press runs the looper so the positive click
        // reaches the screen, and until then waits for the new name to reach the device.
        activity.findViewById(R.id.renameButton).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("RX-7");
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> "RX-7".equals(device.bluetoothName));

        // With refuse set, the query ends in the write_failed_recv toast instead of a read.
        device.refuse = true;
        activity.findViewById(R.id.queryButton).performClick();
        untilToast(activity, R.string.write_failed_recv);
    }

    /**
     * The hex line is the identifier's bytes as uppercase hex, two digits per character, so "GB12"
     * shows as 47423132.
     */
    @Test
    public void snShowsAsHexAndTextAndIsWrittenAsText() {
        SNActivity activity = open(SNActivity.class);
        TextView hex = activity.findViewById(R.id.tvRead);
        TextView text = activity.findViewById(R.id.snTextView);
        until(() -> text.getText().toString().equals("SN TXT:GB12-2026-1200004217"));
        assertEquals("SN HEX:474231322D323032362D31323030303034323137", hex.getText().toString());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A long click copies the value without its "SN HEX:" or "SN TXT:" prefix.
        hex.performLongClick();
        assertEquals("474231322D323032362D31323030303034323137", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        text.performLongClick();
        assertEquals("GB12-2026-1200004217", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Five clicks on the hex line bring up the save panel.
        for (int i = 0; i < 5; i++) hex.performClick();
        assertTrue(activity.findViewById(R.id.viewSave).isShown());
        ((EditText) activity.findViewById(R.id.etSn)).setText(" SN-0001 ");
        activity.findViewById(R.id.buttonSave).performClick();
        until(() -> Arrays.equals("SN-0001".getBytes(), device.identifier));

        // An empty identifier makes the next read end in the empty_sn toast.
        device.identifier = new byte[0];
        activity.findViewById(R.id.buttonRead).performClick();
        untilToast(activity, R.string.empty_sn);
    }

    /**
     * blend[0] drives the switch and blend[1] chooses the selected view: 1 selects the secondary
     * view and 0 the primary one.
     */
    @Test
    public void blendShowsAndWritesTheDeviceState() {
        device.blend[0] = 1;
        device.blend[1] = 1;
        BlendActivity activity = open(BlendActivity.class);
        until(() -> activity.binding.switchView.isChecked() && activity.binding.secondaryView.isSelected());
        assertFalse(activity.binding.primaryView.isSelected());

        // Turning the switch off writes only the first byte, giving {0, 1}. Choosing primary then
        // writes blend[1] as 0.
        activity.binding.switchView.performClick();
        untilToast(activity, R.string.save_successful);
        assertArrayEquals(new byte[]{0, 1}, device.blend);
        activity.binding.primaryView.performClick();
        until(() -> device.blend[1] == 0);
        assertTrue(activity.binding.primaryView.isSelected());

        // A refused write shows save_failed and leaves the device at {0, 0}, even though secondary
        // was clicked.
        device.refuse = true;
        activity.binding.secondaryView.performClick();
        untilToast(activity, R.string.save_failed);
        assertArrayEquals(new byte[]{0, 0}, device.blend);
    }

    /**
     * The device attached here answers the first frame it receives with an empty payload and
     * handles every later frame normally. The screen has to survive that reply and still save.
     */
    @Test
    public void blendOutlivesAReplyWithoutStatus() throws Exception {
        AtomicInteger frames = new AtomicInteger();
        new RemoteController() {
            @Override
            protected void handle(byte command, byte[] p) throws IOException {
                if (frames.getAndIncrement() == 0) reply(command, new byte[0]);
                else super.handle(command, p);
            }
        }.attach();
        BlendActivity activity = open(BlendActivity.class);
        // Waits for that first frame, so the empty reply has already been met before the save
        // click.
        until(() -> frames.get() > 0);
        activity.binding.switchView.performClick();
        untilToast(activity, R.string.save_successful);
    }

    @Test
    public void rudderQuantityPollsInWholeFrames() throws Exception {
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(RemoteController.ADDRESS)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ActivityController<RudderQuantityActivity> controller = Robolectric.buildActivity(RudderQuantityActivity.class).setup();
        until(() -> controller.get().sendThread != null);
        // One polling frame is the header plus five bytes. Reading three frames and comparing the
        // second with the third shows the frames go out whole and repeat exactly.
        int size = RemoteController.HEADER.length + 5;
        byte[] sent = new byte[3 * size];
        // readFully blocks until all three frames' bytes have arrived. A split or short frame
        // would shift the compared ranges.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(sent);
        assertArrayEquals(Arrays.copyOfRange(sent, size, 2 * size), Arrays.copyOfRange(sent, 2 * size, 3 * size));
        controller.pause().stop().destroy();
    }

    /**
     * A channel value appears as text unchanged and as seek-bar progress less 1000: 1800 shows as
     * progress 800, and later 1200 and 1300 as 200 and 300. The untouched channel 12 reads 1500.
     */
    @Test
    public void rudderQuantityFollowsTheChannelsWhileOpen() {
        device.channels[0] = 1800;
        ActivityController<RudderQuantityActivity> controller = Robolectric.buildActivity(RudderQuantityActivity.class).setup();
        RudderQuantityActivity activity = controller.get();
        until(() -> "1800".equals(activity.valueViews.get(0).getText().toString()) && "T12".equals(activity.getTitle().toString()));
        assertEquals(800, activity.seekBars.get(0).getProgress());
        assertEquals("1500", activity.valueViews.get(11).getText().toString());

        device.channels[11] = 1200;
        until(() -> activity.seekBars.get(11).getProgress() == 200);
        Thread before = activity.sendThread;
        // Choosing connect replaces the polling thread: the old one must end and the new one must
        // keep following channel changes.
        TestSupport.choose(activity, TestSupport.menu(activity), R.id.item_connect);
        device.channels[11] = 1300;
        until(() -> activity.seekBars.get(11).getProgress() == 300 && !before.isAlive());
        Thread polling = activity.sendThread;
        // Tearing the screen down must stop its polling thread.
        controller.pause().stop().destroy();
        until(() -> !polling.isAlive());

        // This screen is only created, then destroyed as soon as its thread exists. The handler
        // records any exception that thread throws, and none may occur.
        ActivityController<RudderQuantityActivity> closedAtOnce = Robolectric.buildActivity(RudderQuantityActivity.class).create();
        until(() -> closedAtOnce.get().sendThread != null);
        Thread first = closedAtOnce.get().sendThread;
        AtomicReference<Throwable> crash = new AtomicReference<>();
        first.setUncaughtExceptionHandler((thread, e) -> crash.set(e));
        closedAtOnce.destroy();
        until(() -> !first.isAlive());
        assertNull(crash.get());
    }
}
