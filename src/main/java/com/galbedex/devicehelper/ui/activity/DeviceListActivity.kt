/*
 * Shows Bluetooth devices in two expandable groups, paired at index 0 and discovered at index 1.
 * onCreate fills the paired list from the bonded devices. The scan menu item clears the discovered
 * list, starts discovery and shows a progress dialog that the user cannot dismiss except through
 * its Cancel button. discoveryReceiver appends each unbonded device it finds and closes that
 * dialog when discovery ends. Both lists are the same objects the adapter reads, so each change is
 * made in place and followed by notifyDataSetChanged.
 */
package com.galbedex.devicehelper.ui.activity

import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.ContextMenu
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ExpandableListView
import android.widget.SimpleExpandableListAdapter

import com.galbedex.devicehelper.R

import androidx.appcompat.app.AppCompatActivity

/**
 * Lists any paired devices and devices detected in the area after
 * discovery. When a device is chosen by the user, the MAC address and
 * name of the device are sent back to the parent Activity in the
 * result Intent.
 */
class DeviceListActivity : AppCompatActivity(), ExpandableListView.OnChildClickListener {
    
    private var deviceListView: ExpandableListView? = null
    private var deviceAdapter: SimpleExpandableListAdapter? = null
    private var bluetoothAdapter: BluetoothAdapter? = null
    
    /**
     * Child rows of group 1; the adapter keeps this exact list, so it is cleared and appended to
     * but never reassigned.
     */
    private val otherDevices = ArrayList<MutableMap<String, String>>()
    private var progressDialog: ProgressDialog? = null
    /**
     * Child rows of group 0, in the same order as shown, so a child position indexes straight into
     * this list.
     */
    private val pairedDevices = ArrayList<MutableMap<String, String>>()
    
    /**
     * Keys used both in every row map and in the adapter's from-arrays that bind them to text
     * views.
     */
    private val NAME = "NAME"
    private val MAC = "MAC"
    /**
     * Item id of the context-menu entry added in onCreateContextMenu and matched in
     * onContextItemSelected.
     */
    private val UNPAIR_DEVICE = 1
    
    private val discoveryReceiver = object : BroadcastReceiver() {
        
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (BluetoothDevice.ACTION_FOUND == action) {
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)!!
                // Bonded devices are skipped because they already appear in the paired group.
                if (device.bondState != BluetoothDevice.BOND_BONDED) {
                    val hm = HashMap<String, String>()
                    hm[NAME] = device.name
                    hm[MAC] = device.address
                    otherDevices.add(hm)
                    deviceAdapter!!.notifyDataSetChanged()
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED == action) {
                // Replaces the "scanning" title set when the scan started.
                setTitle(R.string.select_device)
                // The dialog exists only after a scan begun from the menu; it is dismissed once
                // and then cleared.
                if (progressDialog != null) {
                    progressDialog!!.dismiss()
                    progressDialog = null
                }
            }
        }
    }
    
    /**
     * Returns whatever removeBond reports; any exception thrown along the way, including a
     * rejected MAC, gives false.
     */
    fun unpairDevice(mac: String?): Boolean {
        return try {
            val device = bluetoothAdapter!!.getRemoteDevice(mac)
            // removeBond is hidden API, so it is called by reflection
            device::class.java.getMethod("removeBond").invoke(device) as Boolean
        } catch (e: Exception) {
            false
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! makes an action bar a precondition of this screen.
        val actionBar = supportActionBar!!
        
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeButtonEnabled(true)
        
        // Setup the window
        this.setContentView(R.layout.device_list)
        
        // Find and set up the ListView for paired devices
        deviceListView = this.findViewById<View>(R.id.expandableListView) as ExpandableListView
        
        // Group index and childData index must match: 0 is paired and 1 is other, as onChildClick
        // and the context-menu code assume.
        val groupData = ArrayList<Map<String, String>>()
        val childData = ArrayList<List<Map<String, String>>>()
        
        // Create the paired devices group.
        val pairedGroup = HashMap<String, String>()
        pairedGroup[NAME] = resources.getString(R.string.title_paired_devices)
        
        // Create the newly discovered devices group
        val otherGroup = HashMap<String, String>()
        otherGroup[NAME] = resources.getString(R.string.title_other_devices)
        
        groupData.add(pairedGroup)
        groupData.add(otherGroup)
        
        // Register for discovery broadcasts
        val filter = IntentFilter()
        filter.addAction(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        // Registered before any scan can start; onDestroy unregisters it.
        this.registerReceiver(discoveryReceiver, filter)
        
        // Get a set of currently paired devices
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        // The !! means this screen requires a Bluetooth adapter; an empty bonded set just leaves
        // group 0 empty.
        val pairedDevicesSet = bluetoothAdapter!!.bondedDevices
        if (pairedDevicesSet.size > 0) {
            for (d in pairedDevicesSet) {
                val hm = HashMap<String, String>()
                hm[NAME] = d.name
                hm[MAC] = d.address
                pairedDevices.add(hm)
            }
        }
        
        // The live lists are added, not copies, so later edits plus notifyDataSetChanged update
        // the view.
        childData.add(pairedDevices)
        childData.add(otherDevices)
        
        // Group rows show NAME in text1; child rows show NAME in text1 and MAC in text2.
        deviceAdapter = SimpleExpandableListAdapter(this, groupData, android.R.layout.simple_expandable_list_item_1, arrayOf(NAME), intArrayOf(android.R.id.text1)
                , childData, android.R.layout.simple_expandable_list_item_2, arrayOf(NAME, MAC), intArrayOf(android.R.id.text1, android.R.id.text2))
        
        deviceListView!!.setAdapter(deviceAdapter)
        deviceListView!!.setOnChildClickListener(this)
        deviceListView!!.expandGroup(0)
        this.registerForContextMenu(deviceListView)
    }
    
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.devicelist_menu, menu)
        // Forces the first inflated item into the action bar.
        menu.getItem(0).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }
    
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            R.id.dev_scan -> {
                setTitle(R.string.scanning)
                // A running discovery is cancelled first so startDiscovery begins a fresh scan.
                if (bluetoothAdapter!!.isDiscovering) {
                    bluetoothAdapter!!.cancelDiscovery()
                }
                
                // Collapses paired and expands other so new results are visible as they arrive.
                deviceListView!!.collapseGroup(0)
                deviceListView!!.expandGroup(1)
                
                otherDevices.clear()
                deviceAdapter!!.notifyDataSetChanged()
                bluetoothAdapter!!.startDiscovery()
                
                progressDialog = null
                progressDialog = ProgressDialog(this)
                progressDialog!!.setTitle(R.string.app_name)
                progressDialog!!.setMessage(getString(R.string.scanning))
                // The dialog is not cancelable, so the Cancel button is the only way out. It stops
                // discovery, and the receiver's finished branch then restores the title and clears
                // the field.
                progressDialog!!.setCancelable(false)
                progressDialog!!.setButton(getString(android.R.string.cancel)) { _, _ ->
                    if (bluetoothAdapter!!.isDiscovering) {
                        bluetoothAdapter!!.cancelDiscovery()
                    }
                }
                progressDialog!!.show()
                
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }
    
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Scan is disabled while discovery runs, so a second scan cannot be started on top of it.
        val enabled = !bluetoothAdapter!!.isDiscovering
        val mi = menu.findItem(R.id.dev_scan)
        
        if (mi != null) {
            mi.isEnabled = enabled
        }
        return super.onPrepareOptionsMenu(menu)
    }
    
    /**
     * Tapping row 1 of group 1 picks otherDevices[1]. Its MAC and name go back as "device_address"
     * and "device_name" with RESULT_OK, and the activity finishes. Any other group yields an empty
     * address, so nothing is returned. The click is always consumed.
     */
    override fun onChildClick(parent: ExpandableListView?, v: View?, groupPosition: Int, childPosition: Int, id: Long): Boolean {
        // Cancel discovery because it's costly and we're about to connect
        bluetoothAdapter!!.cancelDiscovery()
        
        val address: String
        val name: String?
        
        val hm = when (groupPosition) {
            0, 1 -> {
                val arr = if (groupPosition == 0) pairedDevices else otherDevices
                arr[childPosition]
            }
            else -> null
        }
        if (hm == null) {
            address = ""
            name = ""
        } else {
            // Every row built in this class sets MAC, so the !! holds.
            address = hm[MAC]!!
            name = hm[NAME]
        }
        
        // Create the result Intent and include the MAC address
        if (address != "") {
            val intent = Intent()
            intent.putExtra("device_address", address)
            intent.putExtra("device_name", name)
            
            // Set result and finish this Activity
            this.setResult(Activity.RESULT_OK, intent)
            finish()
        }
        return true
    }
    
    /**
     * A child position of -1 means a group row was long-pressed. Only paired rows get the unpair
     * item, so the position indexes pairedDevices. The row is removed only if removeBond reports
     * success. An out-of-range index falls through to the default handling.
     */
    override fun onContextItemSelected(item: MenuItem): Boolean {
        try {
            val info = item.menuInfo as ExpandableListView.ExpandableListContextMenuInfo?
            val childPos = ExpandableListView.getPackedPositionChild(info!!.packedPosition)
            if (childPos != -1 && item.itemId == UNPAIR_DEVICE) {
                val mac = pairedDevices[childPos][MAC]
                if (unpairDevice(mac)) {
                    pairedDevices.removeAt(childPos)
                    deviceAdapter!!.notifyDataSetChanged()
                }
                return true
            }
        } catch (e: IndexOutOfBoundsException) {
        }
        return super.onContextItemSelected(item)
    }
    
    /**
     * Only child rows of the paired group get a header and the unpair item; other long-presses
     * produce an empty menu.
     */
    override fun onCreateContextMenu(menu: ContextMenu, v: View?, menuInfo: ContextMenu.ContextMenuInfo) {
        try {
            val info = menuInfo as ExpandableListView.ExpandableListContextMenuInfo
            val pos = info.packedPosition
            val groupPos = ExpandableListView.getPackedPositionGroup(pos)
            val childPos = ExpandableListView.getPackedPositionChild(pos)
            
            if (groupPos == 0 && childPos != -1) {
                menu.setHeaderTitle(pairedDevices[childPos][NAME])
                menu.add(0, UNPAIR_DEVICE, 0, R.string.unpair)
            }
        } catch (e: IndexOutOfBoundsException) {
        }
    }
    
    /**
     * Stops any scan and closes a dialog still showing. It then unregisters the receiver that
     * onCreate registered.
     */
    public override fun onDestroy() {
        super.onDestroy()
        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter!!.cancelDiscovery()
        }
        progressDialog?.dismiss()
        // Unregister broadcast listeners
        this.unregisterReceiver(discoveryReceiver)
    }
}
