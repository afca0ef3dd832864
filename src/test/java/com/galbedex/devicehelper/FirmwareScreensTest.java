/*
 * Runs one set of firmware-screen scenarios against four activities, one parameter row each. The
 * runner passes each row to the constructor, and the fields replace view ids, so each test body
 * serves every screen. setUp takes a fresh RemoteController from TestSupport and starts
 * FileServer. A typical test opens the screen, waits for the connected toast, presses check and
 * then flashes an online or picked local image. It then compares the bytes against the image
 * stored on the unit that `receiver` selects. tearDown points FileServer back at stubs/www because
 * one test serves a temporary folder instead.
 */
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
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.device.helper.base.BaseActivity;
import com.galbedex.devicehelper.ui.activity.DemotionActivity;
import com.galbedex.devicehelper.ui.activity.DemotionReceiverActivity;
import com.galbedex.devicehelper.ui.activity.UpdateActivity;
import com.galbedex.devicehelper.ui.activity.UpdateReceiverActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import j.h.a.PickerActivity;
import standin.FileServer;
import standin.RemoteController;

/** The four ui.activity firmware screens against the stand-in device and file server. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FirmwareScreensTest {
    /**
     * The "{0}" pattern names each run after the activity class in the first column.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Column order must match the constructor: screen, receiver flag, then the check, update,
        // info, progress, loading and file-name view ids. The ids differ by screen because each
        // layout names its views differently.
        return Arrays.asList(
                new Object[]{DemotionActivity.class, false, R.id.btnSelectFirmware, R.id.btnUpgrade, R.id.tvTipMsg, R.id.progressUpgrade, R.id.progressLoading, R.id.tvFileName},
                new Object[]{DemotionReceiverActivity.class, true, R.id.onlineButton, R.id.updateButton, R.id.infoView, R.id.progressBar, R.id.loadingBar, R.id.selectedNameView},
                new Object[]{UpdateActivity.class, false, R.id.btnReset, R.id.btnUpdate, R.id.tvInfo, R.id.progressUpdate, R.id.progressLoading, R.id.tvFileName},
                new Object[]{UpdateReceiverActivity.class, true, R.id.btnCheck, R.id.btnUpdate, R.id.tvInfo, R.id.pbUpgrade, R.id.pbLoading, R.id.tvFileName});
    }

    /**
     * Activity class opened by TestSupport.open for this run.
     */
    private final Class<? extends Activity> screen;
    /**
     * True for the two receiver screens, so unit() reads and changes device.receiver instead of
     * device.transmitter.
     */
    private final boolean receiver;
    /**
     * View ids taken from the parameter row, so the test code never names a screen's own ids.
     */
    private final int check, update, info, progress, loading, fileName;
    /**
     * Replaced in every setUp, so minor and image changes made by one test do not reach the next.
     */
    private RemoteController device;

    /**
     * Called by the parameterized runner once per row of screens().
     */
    public FirmwareScreensTest(Class<? extends Activity> screen, boolean receiver, int check, int update, int info, int progress, int loading, int fileName) {
        this.screen = screen;
        this.receiver = receiver;
        this.check = check;
        this.update = update;
        this.info = info;
        this.progress = progress;
        this.loading = loading;
        this.fileName = fileName;
    }

    /**
     * Toasts left over from an earlier run are cleared, so toast waits only see this run's
     * messages.
     */
    @Before
    public void setUp() throws Exception {
        device = TestSupport.device();
        FileServer.start();
        ShadowToast.reset();
    }

    @After
    public void tearDown() {
        // Restores the stub web root after aFailedDownloadHidesTheProgressAndSaysSo switched
        // FileServer to a temporary folder.
        FileServer.serve(new File("stubs/www"));
    }

    /**
     * Tests change minor and read back image on this unit, so the screen and the assertions look
     * at the same side of the device.
     */
    private RemoteController.Unit unit() {
        return receiver ? device.receiver : device.transmitter;
    }

    /**
     * Each call builds a new activity, so a reopened screen reads the unit's current state. The
     * final wait ends only once the info view holds the online firmware section, which shows the
     * online list was fetched and parsed.
     */
    private Activity openAndCheck() {
        Activity activity = TestSupport.open(screen);
        untilToast(activity, R.string.connected);
        activity.findViewById(check).performClick();
        until(() -> text(activity, info).contains("在线固件说明"));
        return activity;
    }

    /**
     * Reads a TextView's current text as a plain String so it can be compared with assertEquals or
     * contains.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Starts flashing and waits for the busy flag, so the back press lands while the work is still
     * running. The exit prompt must then appear and the activity must stay alive. The flash
     * continues to the update_ok toast, after which the unit's image must equal the file byte for
     * byte. The progress bar must sit at its max, and the loading bar must be gone.
     */
    private void flashAndVerify(Activity activity, byte[] file) {
        activity.findViewById(update).performClick();
        until(() -> ((BaseActivity) activity).busy);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.update_exit_prompt), shadowOf(dialog()).getMessage().toString());
        assertFalse(activity.isFinishing());
        untilToast(activity, R.string.update_ok);
        assertArrayEquals(file, unit().image);
        ProgressBar bar = activity.findViewById(progress);
        assertEquals(bar.getMax(), bar.getProgress());
        assertEquals(View.GONE, activity.findViewById(loading).getVisibility());
    }

    @Test
    public void checkShowsTheDeviceAndTheOnlineFirmware() {
        Activity activity = openAndCheck();
        String model = receiver ? "R12" : "T12";
        String online = receiver ? "2.1\n在线固件说明:\n接收机固件 2.1：提高抗干扰能力。" : "1.5\n在线固件说明:\n遥控器固件 1.5：改进摇杆校准。";
        assertEquals("设备硬件信息:" + model + "\n当前固件版本:" + (receiver ? "2.0" : "1.2") + "\n需要升级:是\n在线固件版本:" + online, text(activity, info));
        assertTrue(activity.findViewById(update).isEnabled());

        // With minor set to 9, a fresh check reports that no upgrade is needed and the update
        // button is disabled.
        unit().minor = 9;
        activity = openAndCheck();
        assertTrue(text(activity, info).contains("需要升级:否"));
        assertFalse(activity.findViewById(update).isEnabled());

        // Raising minor to 10 must keep the same no-upgrade answer.
        unit().minor = 10;
        activity = openAndCheck();
        assertTrue(text(activity, info).contains("需要升级:否"));
    }

    @Test
    public void onlineFirmwareIsDownloadedThenFlashed() throws Exception {
        Activity activity = openAndCheck();
        // The cache file is named after the model and the online version, for example R12-2.1.bin
        // for the receiver.
        String name = receiver ? "R12-2.1.bin" : "T12-1.5.bin";
        File cached = new File(activity.getExternalCacheDir(), name);
        // The file must not exist before flashing, so the later isFile check proves the download
        // wrote it into the external cache folder.
        assertFalse(cached.exists());
        flashAndVerify(activity, Files.readAllBytes(new File("stubs/www/download/" + name).toPath()));
        assertTrue(cached.isFile());
    }

    @Test
    public void aLocalFileIsPickedAndFlashed() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "firmware");
        folder.mkdirs();
        // Seed 7 makes the 4500 random bytes the same on every run, so the flashed image can be
        // compared exactly.
        byte[] image = new byte[4500];
        new Random(7).nextBytes(image);
        Files.write(new File(folder, "local-3.0.bin").toPath(), image);
        // The text file sits beside the .bin file. Since the picker list below must hold exactly
        // one entry, the picker leaves it out.
        Files.write(new File(folder, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));

        Activity activity = TestSupport.open(screen);
        untilToast(activity, R.string.connected);
        // The menu item fires an intent to PickerActivity. That intent is built into a real
        // picker, its first row is clicked, and the picker's result is handed back through
        // receiveResult, as the system would do.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.item_local_firmware));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        PickerActivity picker = Robolectric.buildActivity(PickerActivity.class, pick).setup().get();
        assertEquals(1, picker.getListView().getCount());
        shadowOf(picker.getListView()).performItemClick(0);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // After the pick, the screen shows the picked file's name and enables update even though
        // no online check was run.
        assertEquals("local-3.0.bin", text(activity, fileName));
        assertTrue(activity.findViewById(update).isEnabled());
        flashAndVerify(activity, image);
    }

    @Test
    public void aFailedDownloadHidesTheProgressAndSaysSo() throws Exception {
        File www = Files.createTempDirectory("www").toFile();
        new File(www, "download").mkdirs();
        // The copied firmware list has every "download/" path rewritten to "download/missing-",
        // which points it at files the temporary folder does not hold. The check still succeeds,
        // but the download that update starts cannot find its file.
        String list = new String(Files.readAllBytes(new File("stubs/www/download/firmware.json").toPath()), StandardCharsets.UTF_8);
        Files.write(new File(www, "download/firmware.json").toPath(), list.replace("download/", "download/missing-").getBytes(StandardCharsets.UTF_8));
        FileServer.serve(www);
        Activity activity = openAndCheck();
        activity.findViewById(update).performClick();
        untilToast(activity, R.string.update_e_online_firmware);
        // Waiting for the loading bar to hide, together with the null image, shows the failure
        // stopped before anything reached the unit.
        until(() -> activity.findViewById(loading).getVisibility() == View.GONE);
        assertNull(unit().image);
    }
}
