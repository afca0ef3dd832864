/*
 * Lets the user pick a Bluetooth device and returns its address and name to the calling activity
 * as the result Intent. An expandable list shows bonded devices in group 0 (mDevices) and devices
 * found by a scan in group 1 (mNewDevices). The adapter reads both lists directly, so code adds to
 * or removes from them and then calls notifyDataSetChanged. A broadcast receiver registered in
 * onCreate and unregistered in onDestroy adds scan results and closes the scanning dialog when
 * discovery ends. A long press on a bonded device offers to unpair it.
 */
package com.galbedex.devicehelper;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.ExpandableListContextMenuInfo;
import android.widget.SimpleExpandableListAdapter;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.view.MenuItemCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceListActivity extends AppCompatActivity implements ExpandableListView.OnChildClickListener {
    /**
     * Result extra keys; the caller reads the chosen device's address and name under these names.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";
    private static final String NAME = "NAME";
    private static final String MAC = "MAC";
    private static final int MENU_DEL_DEV = 1;
    private BluetoothAdapter mBtAdapter;
    private SimpleExpandableListAdapter mAdapter;
    private ExpandableListView expandableListView;
    /**
     * Devices reported by discovery that are not bonded. This is group 1's child list and is
     * cleared at the start of each scan.
     */
    private List<Map<String, String>> mNewDevices = new ArrayList<>();
    /**
     * Bonded devices, filled once in onCreate. This is group 0's child list, and unpairing removes
     * entries from it.
     */
    private List<Map<String, String>> mDevices = new ArrayList<>();
    private ProgressDialog mProgressDialog;

    /**
     * Restarts discovery from a clean state and shows a progress dialog that stays up until the
     * finish broadcast or onDestroy closes it.
     */
    private void doDiscovery() {
        // Indicate scanning in the title
        setTitle(R.string.scanning);
        // If we're already discovering, stop it
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        // Collapsing the bonded group and expanding the scan group keeps new results in view while
        // they arrive.
        this.getExpandableListView().collapseGroup(0); // 收起已配对的蓝牙
        this.getExpandableListView().expandGroup(1); // 展开未配对的蓝牙
        // Old scan results are dropped before the new scan starts, so the list shows only devices
        // found this time.
        this.mNewDevices.clear();
        mAdapter.notifyDataSetChanged();

        // Request discover from BluetoothAdapter
        mBtAdapter.startDiscovery();
        mProgressDialog = null;
        // Always builds a fresh dialog; the receiver clears the field to null once it has
        // dismissed the dialog.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.app_name);
        mProgressDialog.setMessage(getString(R.string.scanning));
        // The back key cannot close the dialog, so only the Cancel button or the end of discovery
        // does.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Cancelling discovery makes the adapter send ACTION_DISCOVERY_FINISHED,
                        // so the receiver then resets the title.
                        if (mBtAdapter.isDiscovering())
                            mBtAdapter.cancelDiscovery();
                    }
                });
        mProgressDialog.show();
    }

    /**
     * Does nothing when the menu lacks the item, so it can be called before the item exists.
     */
    public static void enableMenuItem(Menu menu, int labelId, boolean enabled) {
        MenuItem item = menu.findItem(labelId);
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    private ExpandableListView getExpandableListView() {
        return expandableListView;
    }

    /**
     * Looks up a public no-argument removeBond method on the device's class by reflection and
     * unboxes its Boolean result. A missing method or a failure inside the call is thrown to the
     * caller.
     */
    public static boolean removeBond(Class<?> btClass, BluetoothDevice btDevice)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method removeBondMethod = btClass.getMethod("removeBond");
        Boolean returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        return returnValue.booleanValue();
    }

    /**
     * Any exception from the lookup or the reflective call is swallowed, so the result is simply
     * false and the caller leaves the list unchanged.
     */
    public boolean doRemoveDevice(String address) {
        boolean success = false;
        // Yes, called the Hidden method in android.bluetooth.BluetoothDevice
        try {
            BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
            success = removeBond(device.getClass(), device);
        } catch (Exception e) {
        }
        return success;
    }

    // The on-click listener for first group of paired devices,
    // and for second group of new devices
    public boolean onChildClick(ExpandableListView parent, View v,
                                int groupPosition, int childPosition, long id) {
        String address, deviceName;

        // Cancel discovery because it's costly and we're about to connect
        mBtAdapter.cancelDiscovery();

        // The group position chooses which backing list the child index refers to.
        switch (groupPosition) {
            case 0: { // Paired Devices
                Map<String, String> item = mDevices.get(childPosition);
                address = item.get(MAC); // Holds MAC
                deviceName = item.get(NAME);
            }
            break;
            case 1: { // New devices
                Map<String, String> item = mNewDevices.get(childPosition);
                address = item.get(MAC); // Holds MAC
                deviceName = item.get(NAME);
            }
            break;
            default:
                // Only reached for a group other than 0 or 1. The empty address makes the check
                // below skip returning a result.
                deviceName = address = "";
        }

        // Only children has MAC addresses
        if (!address.equals("")) {
            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            ExpandableListContextMenuInfo info =
                    (ExpandableListContextMenuInfo) item.getMenuInfo();
            // getPackedPositionChild returns -1 when the long press was on a group header.
            int childPos = ExpandableListView.getPackedPositionChild(info.packedPosition);
            // Here's the magic of unpairing a bonded device!!
            if (childPos != -1 && item.getItemId() == MENU_DEL_DEV) {
                String address;
                // The unpair item is only added for group 0 children, so the index always refers
                // to mDevices. If the list has shrunk since the menu opened, the exception is
                // caught below.
                address = mDevices.get(childPos).get(MAC);
                // The row is removed only if unpairing reports success, so a failed unpair leaves
                // the device listed.
                if (doRemoveDevice(address)) {
                    mDevices.remove(childPos);
                    mAdapter.notifyDataSetChanged();
                }
                return true; // Has processed the menu-item
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
        return super.onContextItemSelected(item);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Up button is handled in onOptionsItemSelected through android.R.id.home, which
        // finishes the activity.
        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        setContentView(R.layout.device_list);

        expandableListView = (ExpandableListView) this.findViewById(R.id.expandableListView);

        List<Map<String, String>> groupData = new ArrayList<>();
        List<List<Map<String, String>>> childData = new ArrayList<>();

        // group name of paired devices
        Map<String, String> groupPairedDevices = new HashMap<>();
        groupPairedDevices.put(NAME, getResources().getString(
                R.string.title_paired_devices));

        // group name of another devices
        Map<String, String> groupOtherDevices = new HashMap<>();
        groupOtherDevices.put(NAME, getResources().getString(
                R.string.title_other_devices));

        // The group indices fixed here (0 for bonded, 1 for scanned) are the ones used by
        // onChildClick, doDiscovery and onCreateContextMenu.
        groupData.add(groupPairedDevices); // index = 0
        groupData.add(groupOtherDevices); // index = 1

        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver must be unregistered again in onDestroy.
        this.registerReceiver(mReceiver, filter);

        // Get the local Bluetooth adapter
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // Get a set of currently paired devices
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        // If there are paired devices, add each one to the list
        if (pairedDevices.size() > 0) {
            // Only bonded devices are listed here. The receiver skips bonded devices during a
            // scan, so they are not listed twice.
            for (BluetoothDevice device : pairedDevices) {
                Map<String, String> deviceData = new HashMap<>();
                deviceData.put(NAME, device.getName());
                deviceData.put(MAC, device.getAddress());
                mDevices.add(deviceData);
            }
        }

        // The lists are passed by reference, so later changes to mDevices and mNewDevices show up
        // after notifyDataSetChanged.
        childData.add(mDevices); // 0.隶属于第1组
        childData.add(mNewDevices); // 1.隶属于第2组
        // Groups show NAME in text1; children show NAME in text1 and MAC in text2.
        mAdapter = new SimpleExpandableListAdapter(this, // context
                groupData, // the group name
                android.R.layout.simple_expandable_list_item_1, // for group
                new String[]{NAME},
                new int[]{android.R.id.text1},
                childData, // child: device lists
                android.R.layout.simple_expandable_list_item_2,
                new String[]{NAME, MAC},
                new int[]{android.R.id.text1, android.R.id.text2});

        expandableListView.setAdapter(mAdapter);
        expandableListView.setOnChildClickListener(this);
        this.getExpandableListView().expandGroup(0); // 展开已配对的蓝牙
        // Long presses on list rows go to onCreateContextMenu.
        this.registerForContextMenu(this.getExpandableListView()); // 注册长按菜单
    }

    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        try {
            long packedPostion = ((ExpandableListContextMenuInfo) menuInfo).packedPosition;
            int groupPos = ExpandableListView.getPackedPositionGroup(packedPostion);
            int childPos = ExpandableListView.getPackedPositionChild(packedPostion);

            // Only a child of the bonded group gets a menu. Group headers and scanned devices get
            // none.
            if (groupPos == 0 && childPos != -1) {
                Map<String, String> item = mDevices.get(childPos);
                menu.setHeaderTitle(item.get(NAME)); // the device name

                menu.add(Menu.NONE, MENU_DEL_DEV, Menu.NONE,
                        R.string.unpair); // The menu prompt
            }
        } catch (IndexOutOfBoundsException ignored) {
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.devicelist_menu, menu);
        // The first item of the inflated menu is kept in the action bar rather than in the
        // overflow.
        MenuItemCompat.setShowAsAction(menu.getItem(0), MenuItem.SHOW_AS_ACTION_ALWAYS); // 总是显示在操作栏
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (mBtAdapter != null) {
            // Stops a scan that is still running, because it would otherwise go on after the
            // activity is gone.
            mBtAdapter.cancelDiscovery();
        }
        // Unregister broadcast listeners
        this.unregisterReceiver(mReceiver);
        // The finish broadcast that would close the scan dialog no longer arrives.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // dev_scan starts a new scan. onPrepareOptionsMenu disables it while discovery is running.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                return true;
            case R.id.dev_scan:
                doDiscovery();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    // Disable scanning while discovery is in progress
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu item's enabled state follows isDiscovering each time the menu is prepared.
        DeviceListActivity.enableMenuItem(menu, R.id.dev_scan,
                !mBtAdapter.isDiscovering());
        return super.onPrepareOptionsMenu(menu);
    }

    // The BroadcastReceiver that listens for discovered devices and
    // changes the title when discovery is finished
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // If it's already paired, skip it, because it's been listed
                // already
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // Each found device that is not bonded becomes a NAME/MAC map, matching the
                    // keys the child rows display.
                    Map<String, String> map = new HashMap<>();
                    map.put(NAME, device.getName());
                    map.put(MAC, device.getAddress());
                    mNewDevices.add(map);
                    mAdapter.notifyDataSetChanged();
                }
                // When discovery is finished, change the Activity title
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setTitle(R.string.select_device);
                // After dismissing, the field is set to null so onDestroy will not dismiss the
                // same dialog again.
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        }
    };
}
