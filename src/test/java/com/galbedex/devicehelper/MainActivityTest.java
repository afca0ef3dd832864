/*
 * Tests MainActivity's home screen: setup work, permission requests, the saved connection type,
 * and the rules for when a button opens its screen or only prompts. It also covers the app-update
 * offer downloaded from FileServer. setUp turns the shadow Bluetooth adapter on, so by default
 * clicks go past the enable request. start() drops intents launched while the activity was being
 * set up, so getNextStartedActivity returns only what a click started. saveDevice() must run
 * before start() for the activity to see a chosen Bluetooth device.
 */
package com.galbedex.devicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import com.galbedex.devicehelper.utils.LibKit;

import standin.FileServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Default adapter, switched on in setUp. bluetoothOffAsksToEnableIt turns it off again.
     */
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /**
     * Without clearing, an intent fired during setup would be returned first and break the checks
     * that follow a click.
     */
    private MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clearNextStartedActivities();
        return activity;
    }

    /**
     * commit() writes at once, so the activity built right after reads this name and address. The
     * device button then shows "RC" instead of the sel_device text.
     */
    private void saveDevice() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("RemoteBluetoothName", "RC").putString("RemoteBluetoothAddress", "00:11:22:33:44:55").commit();
    }

    @Test
    public void startSetsUpTheAppAndShowsTheHomeScreen() {
        MainActivity activity = start();
        // Starting the activity hands the application context to LibKit.
        assertSame(RuntimeEnvironment.getApplication(), LibKit.INSTANCE.getContext());
        for (int id : new int[]{R.id.buttonParams, R.id.buttonHands, R.id.buttonOtherOptions, R.id.buttonUpdate, R.id.buttonBluetoothSettings}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        Spinner spinner = activity.findViewById(R.id.spinnerConnection);
        // Position 1 is selected on a fresh start, and in that mode the device button is visible.
        assertEquals(1, spinner.getSelectedItemPosition());
        assertEquals(activity.getString(R.string.sel_device), ((Button) activity.findViewById(R.id.buttonBluetoothSettings)).getText().toString());
        // With nothing granted, the single request covers both coarse location and external
        // storage write.
        List<String> requested = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(requested.contains(Manifest.permission.ACCESS_COARSE_LOCATION));
        assertTrue(requested.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }

    @Test
    public void grantedPermissionsAreNotRequestedAgain() {
        // Once all four permissions are granted beforehand, the activity asks for none, so no
        // request is recorded.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertNull(shadowOf(start()).getLastRequestedPermission());
    }

    @Test
    public void connectionTypeIsSavedAndRestored() {
        MainActivity activity = start();
        Spinner spinner = activity.findViewById(R.id.spinnerConnection);
        spinner.setSelection(0);
        // The spinner's selection callback is posted to the main looper. Idling runs it, which
        // hides the device button and stores the choice.
        ShadowLooper.idleMainLooper();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonBluetoothSettings).getVisibility());
        assertEquals(0, MainActivity.getConnectionType(activity));

        // A second activity must restore position 0 and the hidden button from the stored value.
        MainActivity again = start();
        assertEquals(0, ((Spinner) again.findViewById(R.id.spinnerConnection)).getSelectedItemPosition());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.buttonBluetoothSettings).getVisibility());
    }

    @Test
    public void bluetoothWithoutDeviceOnlyPrompts() {
        MainActivity activity = start();
        // With no device saved, the click shows the sel_device_prompt toast and starts nothing.
        activity.findViewById(R.id.buttonParams).performClick();
        assertEquals(activity.getString(R.string.sel_device_prompt), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void bluetoothOffAsksToEnableIt() {
        shadowOf(adapter).setEnabled(false);
        saveDevice();
        MainActivity activity = start();
        activity.findViewById(R.id.buttonHands).performClick();
        // The enable request is the only intent started. The second getNextStartedActivity
        // returning null shows the hands screen was not opened as well.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void usbSerialNeedsNoBluetoothDevice() {
        MainActivity activity = start();
        ((Spinner) activity.findViewById(R.id.spinnerConnection)).setSelection(0);
        ShadowLooper.idleMainLooper();
        // In mode 0 no device is saved, yet the click still opens OtherOptionsActivity.
        activity.findViewById(R.id.buttonOtherOptions).performClick();
        assertEquals(OtherOptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        saveDevice();
        MainActivity activity = start();
        assertEquals("RC", ((Button) activity.findViewById(R.id.buttonBluetoothSettings)).getText().toString());
        activity.findViewById(R.id.buttonParams).performClick();
        assertEquals(ParamsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonHands).performClick();
        assertEquals(HandOptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonOtherOptions).performClick();
        assertEquals(OtherOptionsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.buttonBluetoothSettings).performClick();
        assertEquals(DeviceListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each pass reopens the update chooser and clicks row 0 and then row 1. Both rows open
        // UpdateActivity, and only row 1 sets Extra_UPDATE_RECEIVER to true.
        for (int item = 0; item < 2; item++) {
            activity.findViewById(R.id.buttonUpdate).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ListView list = dialog.getListView();
            shadowOf(list).performItemClick(item);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(UpdateActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(item == 1, intent.getBooleanExtra(UpdateActivity.Extra_UPDATE_RECEIVER, false));
        }
    }

    /**
     * The cached list is deleted first, so its reappearance proves a fresh download. The file
     * shows up before the activity reacts to it, so the main looper is idled 20 times with 20 ms
     * pauses, about 400 ms, to let the offer dialog get posted.
     */
    private MainActivity startWithServer() throws Exception {
        FileServer.start();
        File list = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cache/app-update.json");
        list.delete();
        MainActivity activity = start();
        TestSupport.until(list::isFile);
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        return activity;
    }

    @Test
    public void aNewerAppIsOffered() throws Exception {
        startWithServer();
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // The offer's title joins the app name and the listed version. The message starts with the
        // release notes and ends with the download address of the apk.
        assertEquals("设备助手 6.2.3", shadowOf(offer).getTitle().toString());
        assertTrue(shadowOf(offer).getMessage().toString().startsWith("修复蓝牙连接问题。"));
        assertTrue(shadowOf(offer).getMessage().toString().endsWith("https://downloads.example/download/app/devicehelper-6.2.3.apk"));
    }

    @Test
    public void anAppThatIsNotNewerIsNotOffered() throws Exception {
        // The installed versionCode is set to 44 before start, and the same downloaded list then
        // produces no dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 44;
        startWithServer();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
