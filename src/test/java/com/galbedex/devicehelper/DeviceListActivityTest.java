/*
 * Runs the same Bluetooth device-list tests against both DeviceListActivity classes, with the
 * Robolectric adapter enabled and holding one bonded device, RC-1. The tests read the
 * ExpandableListView's adapter: group 0 holds bonded devices and group 1 devices found by
 * discovery, each child a map with NAME and MAC. They cover listing, scanning, picking a device
 * and handing it back to MainActivity, closing by the up button, and unpairing.
 */
package com.galbedex.devicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** The Bluetooth device list of both generations. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class DeviceListActivityTest {
    /**
     * Each entry is one constructor argument, and {0} names each run after its class.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[]{DeviceListActivity.class}, new Object[]{com.galbedex.devicehelper.ui.activity.DeviceListActivity.class});
    }

    /**
     * The activity class under test in this run, set by the parameterized runner.
     */
    private final Class<? extends Activity> screen;

    public DeviceListActivityTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    private BluetoothAdapter adapter;
    private BluetoothDevice bonded;

    /**
     * Gives the shadow adapter exactly one bonded device, RC-1 at 00:11:22:33:44:55, which each
     * screen lists as child 0 of group 0.
     */
    @Before
    public void setUp() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        bonded = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(bonded).setName("RC-1");
        shadowOf(bonded).setBondState(BluetoothDevice.BOND_BONDED);
        HashSet<BluetoothDevice> devices = new HashSet<>();
        devices.add(bonded);
        shadowOf(adapter).setBondedDevices(devices);
    }

    /**
     * Returns the value under key for the child at (group, child); children are Maps, and a
     * missing key ends in a NullPointerException from toString.
     */
    private static String child(ExpandableListAdapter list, int group, int child, String key) {
        return ((Map<?, ?>) list.getChild(group, child)).get(key).toString();
    }

    @Test
    public void listsScansAndReturnsThePickedDevice() {
        // setup drives create, start and resume, so the lists are filled before the assertions.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        ExpandableListAdapter items = list.getExpandableListAdapter();
        assertEquals(1, items.getChildrenCount(0));
        assertEquals("RC-1", child(items, 0, 0, "NAME"));
        assertEquals("00:11:22:33:44:55", child(items, 0, 0, "MAC"));

        // The options menu is built on a RoboMenu so the scan item can be selected by its id
        // without an action bar.
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(R.id.dev_scan));
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("RC-2");
        // The broadcast is delivered through the main looper, so idling it runs the screen's
        // receiver, which adds RC-2 as child 0 of group 1.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ShadowLooper.idleMainLooper();
        assertEquals(1, items.getChildrenCount(1));
        assertEquals("RC-2", child(items, 1, 0, "NAME"));
        // ExpandableListView counts flat rows, the groups plus the children of expanded groups;
        // after the second scan tap that comes to 2.
        activity.onOptionsItemSelected(menu.findItem(R.id.dev_scan));
        assertEquals(2, list.getCount());
        // RC-2 is reported found a second time, and child 0 of group 1 must still be RC-2 for the
        // pick below to return its address.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        ShadowLooper.idleMainLooper();

        // The packed position of group 1, child 0 is turned into a flat position, so the click
        // lands on RC-2's row.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0)), 0);
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // Both screen classes answer with DeviceListActivity.EXTRA_DEVICE_ADDRESS, so the key is
        // shared between them.
        assertEquals("66:77:88:99:AA:BB", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertTrue(activity.isFinishing());

        // The result is fed to MainActivity as the answer to the activity its Bluetooth button
        // starts; clearing started activities first makes getNextStartedActivity return that one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.buttonBluetoothSettings).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, result);
        // MainActivity shows the picked name on the button and returns address and name from its
        // static getters, the name read through the application context alone.
        assertEquals("RC-2", ((Button) main.findViewById(R.id.buttonBluetoothSettings)).getText().toString());
        assertEquals("66:77:88:99:AA:BB", MainActivity.getRemoteBluetoothAddress(main));
        assertEquals("RC-2", MainActivity.getRemoteBluetoothName(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void upCloses() {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // android.R.id.home is the item id the up button delivers.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unpairRemovesOnlyADeviceWhoseBondIsRemoved() {
        // The context menu for group 0, child 0 (RC-1) is built by hand, and the unpair entry is
        // item id 1.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ExpandableListView list = activity.findViewById(R.id.expandableListView);
        ExpandableListView.ExpandableListContextMenuInfo info = new ExpandableListView.ExpandableListContextMenuInfo(
                null, ExpandableListView.getPackedPositionForChild(0, 0), 0);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        menu.setCurrentMenuInfo(info);
        activity.onCreateContextMenu(menu, list, info);
        MenuItem unpair = menu.findItem(1);
        assertEquals(activity.getString(R.string.unpair), unpair.getTitle().toString());

        // Before setCreatedBond(true) the shadow device's removeBond reports failure, so RC-1
        // stays listed.
        activity.onContextItemSelected(unpair);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));

        // Now removeBond succeeds and the screen drops RC-1, leaving group 0 empty.
        shadowOf(bonded).setCreatedBond(true);
        activity.onContextItemSelected(unpair);
        assertEquals(0, list.getExpandableListAdapter().getChildrenCount(0));
    }
}
