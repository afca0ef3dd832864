package com.galbedex.devicehelper;

import static com.galbedex.devicehelper.TestSupport.dialog;
import static com.galbedex.devicehelper.TestSupport.until;
import static com.galbedex.devicehelper.TestSupport.untilToast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import com.galbedex.devicehelper.ui.activity.UpdateReceiverActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.nio.file.Files;

import standin.FileServer;
import standin.RemoteController;

@RunWith(ApacheHttpRunner.class)
public class UpdateActivityTest {
    private RemoteController device;

    @Before
    public void setUp() throws Exception {
        device = TestSupport.device();
        // Returns at once when a server already holds the port, so calling it in every setUp is
        // harmless.
        FileServer.start();
        ShadowToast.reset();
    }

    /**
     * The extra chooses the unit: false checks the transmitter (T12) and true the receiver (R12),
     * as the info text shows.
     */
    private static UpdateActivity open(boolean receiver) {
        return Robolectric.buildActivity(UpdateActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class).putExtra(UpdateActivity.Extra_UPDATE_RECEIVER, receiver)).setup().get();
    }

    private static String info(Activity activity) {
        return ((TextView) activity.findViewById(R.id.textViewInfo)).getText().toString();
    }

    private static UpdateActivity check(boolean receiver) {
        UpdateActivity activity = open(receiver);
        activity.findViewById(R.id.buttonCheck).performClick();
        // Check being enabled again is taken as the end of the check.
        until(() -> activity.findViewById(R.id.buttonCheck).isEnabled());
        return activity;
    }

    @Test
    public void checkShowsVersionsAndDownloadsNewerFirmware() {
        // The device reports T12 1.2 while the list offers 1.5, so an update is needed and the
        // dialog asks for update mode.
        UpdateActivity activity = check(false);
        assertEquals("硬件型号：T12\n固件版本：1.2\n需要升级：是\n在线固件版本：1.5\n在线固件说明：遥控器固件 1.5：改进摇杆校准。", info(activity).trim());
        assertEquals(activity.getString(R.string.update_ready_update_mode), shadowOf(dialog()).getMessage().toString());
        assertTrue(activity.findViewById(R.id.buttonUpdate).isEnabled());

        activity = check(true);
        assertTrue(info(activity).startsWith("硬件型号：R12\n固件版本：2.0\n需要升级：是\n在线固件版本：2.1"));
        assertTrue(activity.findViewById(R.id.buttonUpdate).isEnabled());
    }

    @Test
    public void checkWithoutNewerFirmwareNeedsNoUpdate() {
        // Minor 5 makes the transmitter 1.5, equal to the online version, so no update is offered.
        // splitReplies is set as well, and the check must still reach this verdict.
        device.transmitter.minor = 5;
        device.splitReplies = true;
        UpdateActivity activity = check(false);
        untilToast(activity, R.string.update_no_necessary);
        assertFalse(activity.findViewById(R.id.buttonUpdate).isEnabled());
    }

    @Test
    public void checkWithoutDeviceOrReceiverFails() {
        // With the receiver off, the receiver check ends in this fixed toast text.
        device.receiverOn = false;
        UpdateActivity activity = check(true);
        assertEquals("接收机没打开", ShadowToast.getTextOfLatestToast());

        // Without a stored address no device is chosen, so the check stops with sel_device_prompt
        // and writes no info.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("RemoteBluetoothAddress").commit();
        activity = check(false);
        untilToast(activity, R.string.sel_device_prompt);
        assertEquals("", info(activity));
    }

    @Test
    public void aLocalFileIsOpened() {
        UpdateActivity activity = open(false);
        activity.findViewById(R.id.buttonOpen).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri uri = Uri.parse("content://downloads/files/T12-9.9.bin");
        // The chosen content URI yields 3000 bytes. The button then shows the URI's last path
        // segment, and Update becomes usable.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[3000]));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("T12-9.9.bin", ((Button) activity.findViewById(R.id.buttonOpen)).getText().toString());
        assertTrue(activity.findViewById(R.id.buttonUpdate).isEnabled());
    }

    @Test
    public void transmitterAndReceiverAreFlashed() throws Exception {
        for (boolean receiver : new boolean[]{false, true}) {
            // Reset in each round, so update_ok from the transmitter round cannot satisfy the
            // receiver round.
            ShadowToast.reset();
            UpdateActivity activity = check(receiver);
            activity.findViewById(R.id.buttonUpdate).performClick();
            // The update waits two seconds for the device to restart.
            Thread.sleep(300);
            // Back during a running update only asks for confirmation and leaves the screen open.
            activity.onBackPressed();
            assertEquals(activity.getString(R.string.update_exit_prompt), shadowOf(dialog()).getMessage().toString());
            assertFalse(activity.isFinishing());
            ProgressBar progress = activity.findViewById(R.id.progressBar);
            until(() -> progress.getProgress() > 0);
            untilToast(activity, R.string.update_ok);
            assertEquals(progress.getMax(), progress.getProgress());
            RemoteController.Unit unit = receiver ? device.receiver : device.transmitter;
            // Each unit must end with exactly the served image it was flashed with.
            byte[] file = Files.readAllBytes(new File("stubs/www/download/" + (receiver ? "R12-2.1.bin" : "T12-1.5.bin")).toPath());
            assertArrayEquals(file, unit.image);
        }
    }

    @Test
    public void uiUpdateScreensRefuseAFirmwareNameOutsideTheirFolder() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        new File(www, "download").mkdirs();
        String list = new String(Files.readAllBytes(new File("stubs/www/download/firmware.json").toPath()), StandardCharsets.UTF_8);
        // Prefixes every firmware name in the list with "../", while the images stay in the
        // download folder.
        Files.write(new File(www, "download/firmware.json").toPath(), list.replace("\"T12-", "\"../T12-").replace("\"R12-", "\"../R12-").getBytes(StandardCharsets.UTF_8));
        for (String image : new String[]{"T12-1.5.bin", "R12-2.1.bin"}) {
            Files.copy(new File("stubs/www/download/" + image).toPath(), new File(www, "download/" + image).toPath());
        }
        FileServer.serve(www);
        try {
            // Per screen, the button that starts the check and the view that shows loading.
            int[][] views = {{R.id.btnReset, R.id.progressLoading}, {R.id.btnCheck, R.id.pbLoading}};
            List<Class<? extends Activity>> screens = Arrays.asList(com.galbedex.devicehelper.ui.activity.UpdateActivity.class, UpdateReceiverActivity.class);
            for (int i = 0; i < 2; i++) {
                Activity activity = Robolectric.buildActivity(screens.get(i)).setup().get();
                untilToast(activity, R.string.connected);
                activity.findViewById(views[i][0]).performClick();
                until(() -> activity.findViewById(R.id.btnUpdate).isEnabled());
                activity.findViewById(R.id.btnUpdate).performClick();
                View loading = activity.findViewById(views[i][1]);
                until(() -> loading.getVisibility() == View.GONE);
                // A short pause gives any late file write time to appear before its absence is
                // checked.
                Thread.sleep(300);
                // The file must not appear one folder above the external cache folder, where a
                // "../" name would put it.
                assertFalse(new File(activity.getExternalCacheDir().getParentFile(), i == 0 ? "T12-1.5.bin" : "R12-2.1.bin").exists());
            }
            assertNull(device.transmitter.image);
            assertNull(device.receiver.image);
        } finally {
            FileServer.serve(new File("stubs/www"));
        }
    }
}
