/*
 * Tests ParamsActivity reading, editing and writing channel parameters on RemoteController. It
 * also covers field range checks, action bar hiding on scroll, recovery from odd replies, and the
 * config files kept under external storage. Each channel takes six bytes in device.params in the
 * order mapping, min, mid, max, a fourth byte, then OOC. Channel n starts at 6*(n-1), and pulse
 * widths are stored divided by ten, so 1050 µs is written as 105. setUp seeds channel 1 before the
 * activity reads. Most tests open through openAndRead and then drive the options menu through the
 * TestSupport helpers.
 */
package com.galbedex.devicehelper;

import static com.galbedex.devicehelper.TestSupport.choose;
import static com.galbedex.devicehelper.TestSupport.dialog;
import static com.galbedex.devicehelper.TestSupport.menu;
import static com.galbedex.devicehelper.TestSupport.open;
import static com.galbedex.devicehelper.TestSupport.pick;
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
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import standin.RemoteController;

@RunWith(RobolectricTestRunner.class)
public class ParamsActivityTest {
    private RemoteController device;

    @Before
    public void setUp() throws Exception {
        device = TestSupport.device();
        // Channel 1: mapping 3, 1100..1500..1900 µs, reversed, out of control at 950 µs.
        System.arraycopy(new byte[]{3, 110, (byte) 150, (byte) 190, 0, 95}, 0, device.params, 0, 6);
    }

    /**
     * Resolves the view by its resource name, so n must match a layout id from channel1 up to
     * channel12.
     */
    private static ChannelView channel(ParamsActivity activity, int n) {
        return activity.findViewById(activity.getResources().getIdentifier("channel" + n, "id", activity.getPackageName()));
    }

    /**
     * ChannelView reacts to text changes. Setting the text alone is enough for its getters, the
     * range errors and the unsaved-edits check.
     */
    private static void edit(ChannelView view, int fieldId, String text) {
        ((EditText) view.findViewById(fieldId)).setText(text);
    }

    /**
     * The read-succeeded toast shows the reply was applied. The extra second of main-looper time
     * lets work posted after the read settle before tests inspect the views.
     */
    private ParamsActivity openAndRead() {
        ShadowToast.reset();
        ParamsActivity activity = open(ParamsActivity.class);
        untilToast(activity, R.string.read_succeed);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return activity;
    }

    @Test
    public void readsTheChannelsOfEachModel() {
        // A new activity is opened for every model, so each read uses the model just set on the
        // device.
        for (RemoteController.Model model : RemoteController.Model.values()) {
            device.model = model;
            ParamsActivity activity = openAndRead();
            ChannelView first = channel(activity, 1);
            assertEquals(3, first.getMapping());
            assertEquals(110, first.getMin());
            assertEquals(150, first.getMid());
            assertEquals(190, first.getMax());
            assertTrue(first.getReverse());
            assertEquals(95, first.getOOC());
            // T10 hides channels 11 and 12 and offers 10 mapping entries. Every other model shows
            // them and offers 14.
            int hidden = model == RemoteController.Model.T10 ? View.GONE : View.VISIBLE;
            assertEquals(hidden, channel(activity, 11).getVisibility());
            assertEquals(hidden, channel(activity, 12).getVisibility());
            int entries = ((Spinner) first.findViewById(R.id.mapping)).getAdapter().getCount();
            assertEquals(model == RemoteController.Model.T10 ? 10 : 14, entries);
        }
    }

    @Test
    public void writesEditedValuesForTheDeviceModel() {
        device.model = RemoteController.Model.T10;
        ParamsActivity activity = openAndRead();
        edit(channel(activity, 2), R.id.editTextMin, "1050");
        ((android.widget.CheckBox) channel(activity, 2).findViewById(R.id.checkboxReverse)).setChecked(true);
        choose(activity, menu(activity), R.id.item_write);
        untilToast(activity, R.string.write_succeed);
        // Channel 2 sits at bytes 6 to 11. Min 1050 is stored as 105, while mapping 2, mid 150 and
        // max 200 are untouched defaults. Bytes 60 to 65 belong to channel 11, which T10 lacks, so
        // they stay zero.
        assertArrayEquals(new byte[]{2, 105, (byte) 150, (byte) 200, 0, 0}, java.util.Arrays.copyOfRange(device.params, 6, 12));
        assertArrayEquals(new byte[6], java.util.Arrays.copyOfRange(device.params, 60, 66));

        // A refused write shows write_failed_recv and must leave the earlier 105 in byte 7, not
        // the new 100.
        device.refuse = true;
        edit(channel(activity, 2), R.id.editTextMin, "1000");
        choose(activity, menu(activity), R.id.item_write);
        untilToast(activity, R.string.write_failed_recv);
        assertEquals(105, device.params[7]);
    }

    @Test
    public void outOfRangeFieldsShowTheirRangeAndScrollingHidesTheActionBar() {
        ParamsActivity activity = openAndRead();
        TextInputLayout min = channel(activity, 1).findViewById(R.id.textInputLayoutMin);
        TextInputLayout ooc = channel(activity, 1).findViewById(R.id.textInputLayoutOOC);
        // 850 lies below the allowed range, so the min field shows "900-2100". An OOC of 0 raises
        // no error, and 900 clears the min error.
        edit(channel(activity, 1), R.id.editTextMin, "850");
        edit(channel(activity, 1), R.id.editTextOOC, "0");
        assertEquals("900-2100", String.valueOf(min.getError()));
        assertNull(ooc.getError());
        edit(channel(activity, 1), R.id.editTextMin, "900");
        assertNull(min.getError());

        ObservableScrollView scrollView = activity.findViewById(R.id.scrollView);
        // After scrolling to 400 and a down/up touch, the action bar hides. Back at 0 it shows
        // again.
        for (int y : new int[]{400, 0}) {
            scrollView.scrollTo(0, y);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                long now = SystemClock.uptimeMillis();
                scrollView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10, 10, 0));
            }
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(y == 0, activity.getSupportActionBar().isShowing());
        }
    }

    @Test
    public void aReplyInPiecesIsReadWhole() {
        // The device sends each reply in several pieces, and the value read must still be the full
        // 110.
        device.splitReplies = true;
        assertEquals(110, channel(openAndRead(), 1).getMin());
    }

    @Test
    public void recreationKeepsTheModelAndLaterEdits() {
        device.model = RemoteController.Model.T10;
        ShadowToast.reset();
        // The controller is built by hand because the test must recreate this same activity later.
        ActivityController<ParamsActivity> controller = Robolectric.buildActivity(ParamsActivity.class).setup();
        untilToast(controller.get(), R.string.read_succeed);
        device.refuse = true;
        ShadowToast.reset();
        // The recreated activity reads again and is refused. Channel 11 still stays hidden, which
        // shows the T10 model was kept across recreation instead of being read afresh.
        ParamsActivity activity = controller.recreate().get();
        untilToast(activity, R.string.write_failed_recv);
        assertEquals(View.GONE, channel(activity, 11).getVisibility());

        edit(channel(activity, 2), R.id.editTextMin, "1050");
        // Pause and resume must not reload from the device. The edited 105 stays, and no checksum
        // error appears.
        controller.pause().resume();
        assertEquals(105, channel(activity, 2).getMin());
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.data_checksum_error)));
    }

    @Test
    public void refusedReadSaysSo() {
        device.refuse = true;
        ShadowToast.reset();
        ParamsActivity activity = open(ParamsActivity.class);
        // A refused read reports write_failed_recv, the same message a refused write gives.
        untilToast(activity, R.string.write_failed_recv);
    }

    @Test
    public void badChecksumChangesNothing() {
        device.corruptNextReply = true;
        ShadowToast.reset();
        ParamsActivity activity = open(ParamsActivity.class);
        untilToast(activity, R.string.data_checksum_error);
        // A reply with a bad checksum is dropped, so channel 1 keeps mapping 1 and min 0 instead
        // of the seeded values.
        assertEquals(1, channel(activity, 1).getMapping());
        assertEquals(0, channel(activity, 1).getMin());
    }

    @Test
    public void savesLoadsRenamesAndDeletesConfigs() {
        ParamsActivity activity = openAndRead();
        Menu menu = menu(activity);
        // The online configuration item exists in this menu but is hidden on this screen.
        assertFalse(menu.findItem(R.id.item_load_online_configuration).isVisible());
        File folder = new File(Environment.getExternalStorageDirectory(), "FUAV/Assistant");

        choose(activity, menu, R.id.item_save_cfg);
        // Confirming with an empty name shows enter_filename_please and saves nothing. dialog()
        // then returns the name prompt, where the name is entered.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.enter_filename_please), ShadowToast.getTextOfLatestToast());
        AlertDialog again = dialog();
        ((EditText) again.findViewById(R.id.input)).setText("mine");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(folder, "mine.json").isFile());

        // Changing min to 1300 before loading proves the load replaced it with the saved 110.
        edit(channel(activity, 1), R.id.editTextMin, "1300");
        choose(activity, menu, R.id.item_load_cfg);
        pick("mine");
        assertEquals(110, channel(activity, 1).getMin());
        assertEquals(activity.getString(R.string.load_config_ok) + " mine", ShadowToast.getTextOfLatestToast());

        choose(activity, menu, R.id.item_rename_cfg);
        pick("mine");
        ((EditText) dialog().findViewById(R.id.input)).setText("other");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(folder, "other.json").isFile());
        assertFalse(new File(folder, "mine.json").exists());

        choose(activity, menu, R.id.item_delete_cfg);
        pick("other");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(folder, "other.json").exists());

        // With the only saved config renamed and then deleted, the load item reports
        // config_no_found instead of listing files.
        choose(activity, menu, R.id.item_load_cfg);
        assertEquals(activity.getString(R.string.config_no_found), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadsTheBuiltInDefaultOfTheModel() {
        ParamsActivity activity = openAndRead();
        choose(activity, menu(activity), R.id.item_load_def_cfg);
        pick("default");
        assertEquals(activity.getString(R.string.load_config_ok) + " default", ShadowToast.getTextOfLatestToast());
        // The built-in default sets min to 100 and clears reverse, overriding the seeded 110 and
        // reversed channel.
        assertEquals(100, channel(activity, 1).getMin());
        assertFalse(channel(activity, 1).getReverse());
    }

    @Test
    public void backWithUnsavedEditsAsksFirst() {
        ParamsActivity activity = openAndRead();
        // With no edits since the read, back finishes at once.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        activity = openAndRead();
        edit(channel(activity, 3), R.id.editTextMax, "1800");
        // After an edit, back opens a confirm dialog instead of finishing. The positive button
        // then finishes the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertTrue(dialog().isShowing());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
