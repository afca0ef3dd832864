/*
 * Drives the app's device screens (hand options, other options, calibration, SN and joystick)
 * against a RemoteController fetched from TestSupport.device() before each test. Tests set the
 * device's fields before opening a screen that should read them, and check the fields after a
 * save; setting refuse makes the next writes fail so the screens' failure messages can be checked.
 * Checks go through until and untilToast, which wait for a condition instead of asserting it once.
 */
package com.galbedex.devicehelper;

import static com.galbedex.devicehelper.TestSupport.dialog;
import static com.galbedex.devicehelper.TestSupport.open;
import static com.galbedex.devicehelper.TestSupport.press;
import static com.galbedex.devicehelper.TestSupport.until;
import static com.galbedex.devicehelper.TestSupport.untilToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import standin.RemoteController;

/** The top-level device screens against the stand-in device, over Bluetooth as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {
    /**
     * The RemoteController the opened screens talk to; fields such as hand, band, ppm, identifier
     * and channels show what a screen wrote.
     */
    private RemoteController device;

    @Before
    public void setUp() throws Exception {
        device = TestSupport.device();
    }

    /**
     * Opens a screen and waits for its connected toast; toasts are cleared first so the wait is
     * met by this opening, not by an older toast.
     */
    private static <T extends BaseActivity> T openConnected(Class<T> type) {
        ShadowToast.reset();
        T activity = open(type);
        untilToast(activity, R.string.connected);
        return activity;
    }

    @Test
    public void usbSerialWithoutADeviceFailsToConnect() {
        // commit writes the preference synchronously, so ConnectionType 0 is in place before the
        // screen reads it; with no USB device set up, opening fails with connection_failed and the
        // screen finishes itself.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("ConnectionType", 0).commit();
        HandOptionsActivity activity = open(HandOptionsActivity.class);
        assertEquals(activity.getString(R.string.connection_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void handModesAreWrittenAsTheirFlags() {
        HandOptionsActivity activity = openConnected(HandOptionsActivity.class);
        Spinner spinner = activity.findViewById(R.id.spinnerHands);
        // flags[mode - 1] holds the two hand bytes expected for spinner modes 1 to 4, so mode 2
        // writes {0, 1}; position 0 is the unselected prompt.
        byte[][] flags = {{1, 0}, {0, 1}, {0, 0}, {1, 1}};
        // Going from 4 down to 1 changes at least one byte at every step ({1,1}, {0,0}, {0,1},
        // {1,0}), so until cannot pass on the previous step's value, and the loop ends on {1, 0}.
        for (int mode = 4; mode >= 1; mode--) {
            spinner.setSelection(mode);
            activity.findViewById(R.id.buttonSave).performClick();
            byte[] expected = flags[mode - 1];
            until(() -> device.hand[0] == expected[0] && device.hand[1] == expected[1]);
        }

        ShadowToast.reset();
        // Saving with position 0 shows hand_select_prompt and writes nothing, so the device keeps
        // the {1, 0} of mode 1.
        spinner.setSelection(0);
        activity.findViewById(R.id.buttonSave).performClick();
        assertEquals(activity.getString(R.string.hand_select_prompt), ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{1, 0}, device.hand);
    }

    @Test
    public void otherOptionsReadAndWriteBandAndPpm() {
        // Set before opening so the screen's initial read shows up as spinner positions 2 and 1.
        device.band = 2;
        device.ppm = 1;
        OtherOptionsActivity activity = open(OtherOptionsActivity.class);
        Spinner band = activity.findViewById(R.id.spinnerBand);
        Spinner ppm = activity.findViewById(R.id.spinnerPPM);
        until(() -> band.getSelectedItemPosition() == 2 && ppm.getSelectedItemPosition() == 1);

        band.setSelection(3);
        ppm.setSelection(0);
        // Cleared so untilToast waits for this save's write_succeed.
        ShadowToast.reset();
        activity.findViewById(R.id.buttonSave).performClick();
        untilToast(activity, R.string.write_succeed);
        assertEquals(3, device.band);
        assertEquals(0, device.ppm);

        // With refuse set, the same save ends in write_failed_recv; the earlier write_succeed is a
        // different string and cannot satisfy this wait.
        device.refuse = true;
        activity.findViewById(R.id.buttonSave).performClick();
        untilToast(activity, R.string.write_failed_recv);
    }

    @Test
    public void renamingTheBluetoothModuleClosesTheScreen() {
        OtherOptionsActivity activity = openConnected(OtherOptionsActivity.class);
        activity.findViewById(R.id.buttonRename).performClick();
        EditText input = (EditText) shadowOf(dialog()).getView();
        input.setText("FLYER-0123456789-EXTRA");
        // Twenty-two characters go in but only 16 stay, so the field caps the name at 16:
        // FLYER-0123456789 without -EXTRA.
        assertEquals(16, input.getText().length());
        press(AlertDialog.BUTTON_POSITIVE);
        // The first positive press sends the name; the dialog then shows rename_bt_prompt, and a
        // second positive press finishes the screen.
        until(() -> activity.getString(R.string.rename_bt_prompt).equals(shadowOf(dialog()).getMessage().toString()));
        assertEquals("FLYER-0123456789", device.bluetoothName);
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anIdIsCopiedAndPastedToASecondDevice() throws Exception {
        OtherOptionsActivity activity = openConnected(OtherOptionsActivity.class);
        // The screen reads the identifier on opening, and copying is tried only after that read
        // has succeeded.
        untilToast(activity, R.string.read_succeed);
        activity.findViewById(R.id.buttonCpId).performClick();
        // After a copy, paste becomes enabled while copy stays disabled.
        until(() -> activity.findViewById(R.id.buttonPasteId).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonCpId).isEnabled());

        // Paste asks for a target device through DeviceListActivity and acts on its result.
        activity.findViewById(R.id.buttonPasteId).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), pick.getComponent().getClassName());
        // A second RemoteController with an empty identifier, so equality after the paste shows a
        // write really happened.
        RemoteController second = new RemoteController();
        second.identifier = new byte[0];
        second.attach();
        ShadowToast.reset();
        // Answering the pick with RC-2's address and name makes the screen write the copied
        // identifier, confirmed by write_succeed.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS, "66:77:88:99:AA:BB").putExtra(DeviceListActivity.EXTRA_DEVICE_NAME, "RC-2"));
        untilToast(activity, R.string.write_succeed);
        assertArrayEquals(device.identifier, second.identifier);
        // The paste closed the link, and pasting again opens its own.
        activity.findViewById(R.id.buttonPasteId).performClick();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void calibrationStartsAndSaves() {
        CalibrateActivity activity = openConnected(CalibrateActivity.class);
        // The first positive press confirms the start; the device then reports calibrating and the
        // dialog shows the in-progress message, whose positive button saves.
        activity.findViewById(R.id.buttonStart).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> device.calibrating && "正在校准，将所有摇杆最大行程晃动，完成后点击保存。".equals(shadowOf(dialog()).getMessage().toString()));
        press(AlertDialog.BUTTON_POSITIVE);
        // After the save the success toast appears and the device is no longer calibrating.
        until(() -> "校准成功完成！".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(device.calibrating);

        // With refuse set the start command fails and the error toast is expected instead.
        device.refuse = true;
        activity.findViewById(R.id.buttonStart).performClick();
        press(AlertDialog.BUTTON_POSITIVE);
        until(() -> "发送校准命令时出错，请重试！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void snIsReadAsHexAndWrittenAfterFiveTaps() {
        SNActivity activity = openConnected(SNActivity.class);
        TextView read = activity.findViewById(R.id.tvRead);
        activity.findViewById(R.id.buttonRead).performClick();
        // The read value appears after a prefix as uppercase hex, two digits per byte.
        until(() -> read.getText().toString().equals("SN：474231322D323032362D31323030303034323137"));

        // A long click copies only the hex digits, without the prefix, to the clipboard.
        assertTrue(read.performLongClick());
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("474231322D323032362D31323030303034323137", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A device's clock has run longer than the tap window.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // Four taps on the read text keep the write form (viewSave) hidden; the fifth shows it.
        for (int i = 0; i < 4; i++) read.performClick();
        assertFalse(activity.findViewById(R.id.viewSave).isShown());
        read.performClick();
        assertTrue(activity.findViewById(R.id.viewSave).isShown());
        ((EditText) activity.findViewById(R.id.etSn)).setText("0A0B0C");
        // The input is taken as hex pairs, so 0A0B0C becomes bytes 10, 11 and 12 in the device
        // identifier.
        activity.findViewById(R.id.buttonSave).performClick();
        until(() -> java.util.Arrays.equals(new byte[]{10, 11, 12}, device.identifier));
    }

    /**
     * Touches the stick at its center and moves by (x, y) as fractions of half its size, y up
     * positive because screen y grows downward: on a 200 by 200 stick, drag(stick, 0, 1) moves to
     * (100, 0), the top edge. No ACTION_UP is sent.
     */
    private static void drag(RCJoystickView stick, float x, float y) {
        float cx = stick.getWidth() / 2f, cy = stick.getHeight() / 2f;
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cx, cy, 0));
        stick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, cx + x * cx, cy - y * cy, 0));
    }

    @Test
    public void joystickStreamsItsChannelsAndKeepsItsSwitches() throws Exception {
        ShadowToast.reset();
        // Built through a controller rather than open so this same instance can be paused, stopped
        // and destroyed at the end.
        ActivityController<JoystickActivity> controller = Robolectric.buildActivity(JoystickActivity.class).setup();
        JoystickActivity activity = controller.get();
        untilToast(activity, R.string.connected);
        int before = device.joystickFrames;
        // Frames are counted over one second of real time, and the count must fall between 10 and
        // 25.
        Thread.sleep(1000);
        int frames = device.joystickFrames - before;
        assertTrue("frames a second: " + frames, frames >= 10 && frames <= 25);
        // Channel values span 1000 to 2000 with 1500 in the middle, as the later checks show;
        // channels[7] starts at 1000.
        assertEquals(1000, device.channels[7]);

        RCJoystickView left = activity.findViewById(R.id.joystick_left);
        TextView leftText = activity.findViewById(R.id.textViewLeft);
        // Left stick up drives channels[2] to 2000 and the left label to 100%.
        drag(left, 0, 1);
        until(() -> device.channels[2] == 2000 && leftText.getText().toString().endsWith("油门: 100%"));
        // Each drag starts from the center again, so moving right sets channels[3] to 2000 and
        // brings channels[2] back to 1500.
        drag(left, 1, 0);
        until(() -> device.channels[3] == 2000 && device.channels[2] == 1500);
        RCJoystickView right = activity.findViewById(R.id.joystick_right);
        drag(right, 1, 0);
        until(() -> device.channels[0] == 2000);
        ((Switch) activity.findViewById(R.id.switch_reverse_channel1)).setChecked(true);
        // Right stick up sets channels[1] to 2000, and channels[0] returns to 1500 because this
        // drag has no sideways part.
        drag(right, 0, 1);
        until(() -> device.channels[1] == 2000 && device.channels[0] == 1500);
        // With switch_reverse_channel1 on, channels[0] is mirrored about 1500: the full right
        // deflection that gave 2000 now gives 1500 - 500 = 1000.
        drag(right, 1, 0);
        until(() -> device.channels[0] == 1000);
        // With switch_throttle on, the right stick held up and the left held down read 1000 on
        // channels[1] and 2000 on channels[2].
        drag(right, 0, 1);
        drag(left, 0, -1);
        ((Switch) activity.findViewById(R.id.switch_throttle)).setChecked(true);
        until(() -> device.channels[2] == 2000 && device.channels[1] == 1000);
        ((SeekBar) activity.findViewById(R.id.seekbar_channel5)).setProgress(2);
        ((SeekBar) activity.findViewById(R.id.seekbar_channel7)).setProgress(30);
        // Seekbar channel5 at progress 2 gives channels[4] 2000 and channel7 at progress 30 gives
        // channels[6] 1300; the indexes run one below the widget numbers.
        until(() -> device.channels[4] == 2000 && device.channels[6] == 1300);

        // After the first screen is destroyed a new one must show the same switches and seekbar
        // positions, so these settings outlive the activity instance.
        controller.pause().stop().destroy();
        JoystickActivity again = open(JoystickActivity.class);
        assertTrue(((Switch) again.findViewById(R.id.switch_reverse_channel1)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.switch_throttle)).isChecked());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekbar_channel5)).getProgress());
        assertEquals(30, ((SeekBar) again.findViewById(R.id.seekbar_channel7)).getProgress());
    }
}
