/*
 * Tests RemoteControlSettingActivity, which shows channels as ChannelView rows in a RecyclerView
 * backed by its adapter and settings list. The rows are 12 for most models and 10 for T10. Reads
 * and writes use RemoteController.params with the same six-byte layout as the params screen. The
 * row for channel n writes from offset 6*(n-1), and pulse widths are stored divided by ten. setUp
 * seeds channel 1 and starts FileServer for online configurations. tearDown points FileServer back
 * at stubs/www after one test serves an empty folder.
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
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.Menu;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.galbedex.devicehelper.ui.activity.RemoteControlSettingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import standin.FileServer;
import standin.RemoteController;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlSettingActivityTest {
    private RemoteController device;

    @Before
    public void setUp() throws Exception {
        device = TestSupport.device();
        FileServer.start();
        ShadowToast.reset();
        System.arraycopy(new byte[]{3, 110, (byte) 150, (byte) 190, 0, 95}, 0, device.params, 0, 6);
    }

    @After
    public void tearDown() {
        FileServer.serve(new File("stubs/www"));
    }

    /**
     * The read finishes when the adapter holds the expected row count, so callers pass 10 for T10
     * and 12 otherwise.
     */
    private RemoteControlSettingActivity openAndRead(int rows) {
        RemoteControlSettingActivity activity = open(RemoteControlSettingActivity.class);
        until(() -> activity.adapter.getItemCount() == rows);
        return activity;
    }

    /**
     * RecyclerView binds its rows after a layout pass, so this waits until the row at the position
     * has a holder. The holder's itemView is the ChannelView itself.
     */
    private static ChannelView row(RemoteControlSettingActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return (ChannelView) list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void readsAndWritesTheRecordsOfEachModel() {
        RemoteControlSettingActivity activity = openAndRead(12);
        assertFalse(activity.isT10);
        ChannelView first = row(activity, 0);
        assertEquals(3, first.getMapping());
        assertEquals(110, first.getMin());
        assertTrue(first.getReverse());
        assertEquals(95, first.getOOC());

        ((EditText) first.findViewById(R.id.editTextMax)).setText("1950");
        choose(activity, menu(activity), R.id.item_write);
        untilToast(activity, R.string.save_successful);
        // A max of 1950 is stored as 195 in byte 3 of channel 1.
        assertEquals((byte) 195, device.params[3]);

        device.model = RemoteController.Model.T10;
        activity = openAndRead(10);
        assertTrue(activity.isT10);
        ((EditText) row(activity, 1).findViewById(R.id.editTextMid)).setText("1400");
        ShadowToast.reset();
        choose(activity, menu(activity), R.id.item_write);
        untilToast(activity, R.string.save_successful);
        // Row 1 is channel 2, so its mid goes to byte 6 + 2 = 8 as 140. Bytes 60 to 71 cover
        // channels 11 and 12, which a T10 write leaves at zero.
        assertEquals((byte) 140, device.params[8]);
        assertArrayEquals(new byte[12], Arrays.copyOfRange(device.params, 60, 72));

        device.refuse = true;
        choose(activity, menu(activity), R.id.item_write);
        untilToast(activity, R.string.write_failed_recv);
    }

    @Test
    public void builtInDefaultsFillTheRows() {
        RemoteControlSettingActivity activity = openAndRead(12);
        choose(activity, menu(activity), R.id.item_load_def_cfg);
        pick("default");
        // The built-in default sets row 0 to min 100 and mapping 1 and clears reverse.
        assertEquals(100, row(activity, 0).getMin());
        assertEquals(1, row(activity, 0).getMapping());
        assertFalse(row(activity, 0).getReverse());
    }

    @Test
    public void onlineConfigurationsOfTheModelAreOffered() throws Exception {
        device.model = RemoteController.Model.T10;
        RemoteControlSettingActivity activity = openAndRead(10);
        choose(activity, menu(activity), R.id.item_load_online_configuration);
        until(() -> dialog() != null && dialog().isShowing());
        // Only one online configuration is offered for T10. Picking it updates the settings list
        // and the bound row alike, so both show mid 152.
        assertEquals(1, dialog().getListView().getCount());
        pick("T10 多旋翼");
        assertEquals(152, activity.settings.get(0).getMid());
        assertTrue(activity.settings.get(1).getReverse());
        assertEquals(152, row(activity, 0).getMid());

        // An empty folder has no configuration list, so the second request ends with
        // online_config_failed.
        FileServer.serve(Files.createTempDirectory("www").toFile());
        choose(activity, menu(activity), R.id.item_load_online_configuration);
        untilToast(activity, R.string.online_config_failed);
    }

    @Test
    public void configsAreSharedWithTheParamsScreen() {
        RemoteControlSettingActivity activity = openAndRead(12);
        Menu menu = menu(activity);
        choose(activity, menu, R.id.item_load_cfg);
        // The load item reports config_no_found while nothing has been saved.
        untilToast(activity, R.string.config_no_found);

        choose(activity, menu, R.id.item_save_cfg);
        ((EditText) dialog().findViewById(R.id.input)).setText("shared");
        press(AlertDialog.BUTTON_POSITIVE);
        File folder = new File(Environment.getExternalStorageDirectory(), "FUAV/Assistant");
        assertTrue(new File(folder, "shared.json").isFile());

        ShadowToast.reset();
        // Opens ParamsActivity to show both screens read and write the same config folder. That
        // screen loads "shared", then saves a 1250 min as "fromparams".
        ParamsActivity params = open(ParamsActivity.class);
        untilToast(params, R.string.read_succeed);
        ((EditText) params.findViewById(R.id.channel1).findViewById(R.id.editTextMin)).setText("1300");
        choose(params, menu(params), R.id.item_load_cfg);
        pick("shared");
        assertEquals(110, ((ChannelView) params.findViewById(R.id.channel1)).getMin());
        ((EditText) params.findViewById(R.id.channel1).findViewById(R.id.editTextMin)).setText("1250");
        choose(params, menu(params), R.id.item_save_cfg);
        ((EditText) dialog().findViewById(R.id.input)).setText("fromparams");
        press(AlertDialog.BUTTON_POSITIVE);

        choose(activity, menu, R.id.item_load_cfg);
        pick("fromparams");
        // Loading the params screen's file gives min 125 in both the settings list and row 0.
        assertEquals(125, activity.settings.get(0).getMin());
        assertEquals(125, row(activity, 0).getMin());

        choose(activity, menu, R.id.item_rename_cfg);
        pick("shared");
        ((EditText) dialog().findViewById(R.id.input)).setText("renamed");
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(folder, "renamed.json").isFile());
        assertFalse(new File(folder, "shared.json").exists());

        choose(activity, menu, R.id.item_delete_cfg);
        pick("renamed");
        press(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(folder, "renamed.json").exists());
    }
}
