package com.galbedex.devicehelper;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.RemoteController;
import standin.UsbCable;

/** Shared steps of the tests: the stand-in device on the app's Bluetooth or USB link, waiting, menus. */
final class TestSupport {
    private TestSupport() {
    }

    /** Bluetooth on, the stand-in device chosen in the app and listening on its socket. */
    static RemoteController device() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ConnectionType", 1).putString("RemoteBluetoothName", "RC-1")
                .putString("RemoteBluetoothAddress", RemoteController.ADDRESS).commit();
        return new RemoteController().attach();
    }

    /** The device plugged in over USB as well, and the USB link chosen, as on the home screen's spinner. */
    static void usb(RemoteController device) {
        UsbCable.plug(device);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("ConnectionType", 0).commit();
    }

    /** Runs the main looper, its clock in step with real time, until the condition holds (five seconds at most). */
    static void until(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not met in time");
    }

    /** Waits until a toast with this text has been shown since the last ShadowToast.reset(). */
    static void untilToast(Activity activity, int resId) {
        String text = activity.getString(resId);
        until(() -> ShadowToast.showedToast(text));
    }

    static <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    /** The activity's options menu, built as AppCompat would, so that its items can be chosen. */
    static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    static void choose(Activity activity, Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        activity.onOptionsItemSelected(item);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Presses a button of the latest dialog; the dialog hands the click on through the looper. */
    static void press(int which) {
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the list item of the latest dialog that reads as given. */
    static void pick(String text) {
        AlertDialog dialog = dialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (text.equals(String.valueOf(dialog.getListView().getItemAtPosition(i)))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        fail("no item " + text);
    }
}
