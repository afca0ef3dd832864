/*
 * Drives the start screen. A spinner picks the connection type, saved as ConnectionType with
 * position 1 meaning Bluetooth, and buttons open the parameter, hand, other-options, update and
 * device-list screens. In Bluetooth mode, onClick first requires an enabled adapter and, for every
 * button except the device picker, a saved remote address. The picker's result is written to
 * default preferences, which onStart and the public static getters read back. On creation the
 * screen also checks permissions and compares remote version entries against c.c.a.a.a.a.a.
 */
package com.galbedex.devicehelper;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import com.galbedex.devicehelper.bean.AppVersionInfo;
import com.galbedex.devicehelper.utils.BusinessUtils;
import com.galbedex.devicehelper.utils.CommonCallBack;

import java.util.List;

import update.c_2;

public class MainActivity extends BaseAppActivity implements View.OnClickListener {


    /**
     * Request code for DeviceListActivity; onActivityResult ignores results under any other code.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;

    private Spinner spinnerConnection;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result carrying an address is stored, so a cancelled picker leaves the saved
        // device unchanged. Name and address are written in one commit so the two keys stay in
        // step.
        switch (resultCode) {
            case Activity.RESULT_OK:
                if (requestCode == REQUEST_CONNECT_DEVICE && data != null && data.hasExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS)) {
                    ((Button) findViewById(R.id.buttonBluetoothSettings)).setText(data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                    editor.putString("RemoteBluetoothName", data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_NAME));
                    editor.putString("RemoteBluetoothAddress", data.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
                    editor.commit();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Position 1 is Bluetooth; other connection types skip both checks.
        if (spinnerConnection.getSelectedItemPosition() == 1) {
            if (!checkBluetoothIsEnabled()) {
                return;
            }

            // The device-list button is exempt because it is how a device gets chosen.
            // getRemoteBluetoothAddress returns null until the picker has succeeded once.
            if (v.getId() != R.id.buttonBluetoothSettings && getRemoteBluetoothAddress(this) == null) {
                Toast.makeText(this, R.string.sel_device_prompt, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        switch (v.getId()) {
            case R.id.buttonParams:
                startActivity(new Intent(this, ParamsActivity.class));
                break;
            case R.id.buttonHands:
                startActivity(new Intent(this, HandOptionsActivity.class));
                break;
            case R.id.buttonOtherOptions:
                startActivity(new Intent(this, OtherOptionsActivity.class));
                break;
            case R.id.buttonUpdate:
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
                adapter.add("1. " + getString(R.string.update_transmitter));
                adapter.add("2. " + getString(R.string.update_receiver));
                new AlertDialog.Builder(this).setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
                        // Row 0 opens the transmitter update with the extra set to false; any
                        // other row, here only row 1, sets it to true for the receiver.
                        intent.putExtra("_extra_update_receiver", which != 0);
                        startActivity(intent);
                    }
                }).create().show();
                break;
            case R.id.buttonBluetoothSettings:
                if (checkBluetoothIsEnabled())
                    startActivityForResult(new Intent(this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.buttonParams).setOnClickListener(this);
        findViewById(R.id.buttonHands).setOnClickListener(this);
        findViewById(R.id.buttonOtherOptions).setOnClickListener(this);
        findViewById(R.id.buttonUpdate).setOnClickListener(this);
        findViewById(R.id.buttonBluetoothSettings).setOnClickListener(this);

        spinnerConnection = (Spinner) findViewById(R.id.spinnerConnection);
        // The listener is set before setSelection, so the restored position also toggles the
        // device button and writes ConnectionType again.
        spinnerConnection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                findViewById(R.id.buttonBluetoothSettings).setVisibility(position == 1 ? View.VISIBLE : View.INVISIBLE);

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                editor.putInt("ConnectionType", position);
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinnerConnection.setSelection(getConnectionType(this));

        String remoteDeviceName = getRemoteBluetoothName(this);
        if (remoteDeviceName != null) {
            ((Button) findViewById(R.id.buttonBluetoothSettings)).setText(remoteDeviceName);
        }

        //检测权限
        checkPermissions();

        //检查版本更新
        checkUpdateVersion();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Reads the saved name again each time the screen comes back, e.g. after the picker, and falls
     * back to sel_device when none is stored.
     */
    @Override
    public void onStart() {
        super.onStart();

        ((Button) findViewById(R.id.buttonBluetoothSettings)).setText(PreferenceManager.getDefaultSharedPreferences(this).getString("RemoteBluetoothName", getString(R.string.sel_device)));
    }


    /**
     * Returns true only when an adapter exists and is on. When it is off, the system enable
     * request is started and false is returned, so the user must tap again after enabling.
     */
    private boolean checkBluetoothIsEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            Toast.makeText(this, R.string.bt_unavailable, Toast.LENGTH_LONG).show();
            return false;
        } else if (!adapter.isEnabled()) {
            startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            return false;
        }
        return true;
    }


    /**
     * 检查版本更新
     */
    private void checkUpdateVersion() {
        // The callback shows only the first entry named devicehelper whose versionCode exceeds
        // c.c.a.a.a.a.a(getApplicationContext()). A null or empty list does nothing.
        BusinessUtils.INSTANCE.checkUpdateVersion(new CommonCallBack() {
            @Override
            public void call(Object object) {
                List<AppVersionInfo> versionList = (List<AppVersionInfo>) object;
                if (versionList != null && !versionList.isEmpty()) {
                    for (AppVersionInfo versionInfo : versionList) {
                        if (versionInfo.getAppName().equals("devicehelper") && versionInfo.getVersionCode() > c.c.a.a.a.a.a(getApplicationContext())) {
                            showUpdate(versionInfo);
                            break;
                        }
                    }

                }
            }
        });
    }


    /**
     * 提示版本更新
     *
     * @param versionInfo 版本信息
     */
    private void showUpdate(AppVersionInfo versionInfo) {
        c_2 updateAppUtil = c_2.h();
        updateAppUtil.a(versionInfo.getUpdateApkUrl());
        updateAppUtil.b(versionInfo.getUpdateTitle());
        // The cast gives the argument the static type CharSequence, which decides which overload
        // of a is chosen.
        updateAppUtil.a((CharSequence) versionInfo.getBrief());
        updateAppUtil.g();

    }


    /**
     * 用于获取遥控的通信方式
     *
     * @param context 上下文
     * @return 通信方式，1：蓝牙
     */
    public static int getConnectionType(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Returns 1 (Bluetooth) when nothing has been saved yet.
        return prefs.getInt("ConnectionType", 1);
    }

    /**
     * 获取遥控蓝牙地址
     *
     * @param context 上下文
     * @return 返回地址
     */
    public static String getRemoteBluetoothAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("RemoteBluetoothAddress", null);
    }

    /**
     * 获取遥控蓝牙名称
     *
     * @param context 上下文
     * @return 蓝牙名称
     */
    public static String getRemoteBluetoothName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("RemoteBluetoothName", null);
    }
}
