/*
 * Drives a firmware update for a connected device: onCreate builds the views, creates a
 * FirmwareUpdater with an UpdateReceiverDelegate and connects, and each received byte array is
 * handed to that updater. The static methods take the activity as a parameter and update its
 * fields and views: parsed device info fills localFirmwareInfo, and the online info is compared
 * with it to enable the update button. The mode field picks the update source: 0 after a check (a
 * cached or downloaded online file) and 1 after a local file is picked through the menu. cacheDir,
 * selectedPath and selectedName link those steps together.
 */
package com.galbedex.devicehelper.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.databinding.DataBindingUtil;

import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.LocalMCUFirmwareInfo;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;

import com.device.helper.base.BaseActivity;
import com.device.helper.network.RetrofitClient;
import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.FirmwareFileUtils;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.utils.LibKit;

import databinding.ActivityUpdateReceiverBinding;
import app.helper.core.ui.activity.FirmwareDownloadCallback;
import app.helper.core.ui.activity.UpdateReceiverDelegate;

import j.h.a.a;
import j.h.a.f_2;
import j.h.a.i.b;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Most state is public so the static helpers can read and write it through the activity argument.
 */
public final class UpdateReceiverActivity extends BaseActivity {
    public ActivityUpdateReceiverBinding binding;

    /**
     * 固件存储目录
     */
    public String cacheDir;

    public FirmwareUpdater firmwareUpdater;

    /**
     * 记录选中的文件
     */
    public String selectedPath;
    public String selectedName;
    public int mode;
    {
        // The instance initializer runs before the constructor body, so cacheDir is set before
        // onCreate. It uses the LibKit context, not the activity.
        String dir;
        Context context = LibKit.INSTANCE.getContext();
        // The external cache is tried when media is mounted or the storage is not removable. Its
        // null return falls back to the internal cache directory.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File cacheFile = context.getExternalCacheDir();
            if (cacheFile == null) {
                dir = context.getCacheDir().getPath();
            } else {
                dir = cacheFile.getPath();
            }
        } else {
            //外部存储不可用
            dir = context.getCacheDir().getPath();
        }
        // The trailing separator lets a bare file name be appended directly, e.g. "/x/cache/" +
        // "1.2".
        cacheDir = dir + File.separator;

    }
    public MCUFirmwareInfo onlineFirmwareInfo;
    public LocalMCUFirmwareInfo localFirmwareInfo;

    public UpdateReceiverActivity() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The click listeners pass this activity into the static handlers. Each view is
        // null-checked because the binding fields are read without further checks.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_update_receiver);
        if (null != binding && null != binding.btnCheck) {
            binding.btnCheck.setOnClickListener(view -> onCheckClicked(this, view));
        }
        if (null != binding && null != binding.btnUpdate) {
            binding.btnUpdate.setOnClickListener(view -> onUpdateClicked(this, view));
        }
        // The updater and its delegate are assigned before connectDevice(), so the handler exists
        // before the connection is requested.
        firmwareUpdater = new FirmwareUpdater();
        firmwareUpdater.delegate = new UpdateReceiverDelegate(this);
        connectDevice();
    }

    @Override
    public void onDeviceReady() {

    }


    /**
     * 接收数据
     */
    @Override
    public void onDataReceived(byte[] bytes) {
        // While firmwareUpdater is unset, incoming bytes are dropped.
        if (null != firmwareUpdater) {
            firmwareUpdater.handleData(bytes);
        }


    }


    public final void showProgress(boolean visible) {
        // runOnUiThread runs the lambda at once on the UI thread and posts it otherwise, so this
        // can be called from any thread.
        runOnUiThread(() -> updateProgressVisibility(visible, this));

    }

    /**
     * VISIBLE shows the loading bar. GONE hides it without keeping its layout space.
     */
    public static final void updateProgressVisibility(boolean visible, UpdateReceiverActivity activity) {
        if (visible) {
            if (null != activity.binding && null != activity.binding.pbLoading) {
                activity.binding.pbLoading.setVisibility(View.VISIBLE);
            }
        } else {
            if (null != activity.binding && null != activity.binding.pbLoading) {
                activity.binding.pbLoading.setVisibility(View.GONE);
            }
        }
    }


    public static final void onUpdateClicked(UpdateReceiverActivity activity, View view) {
        activity.showProgress(true);
        // Mode 0 (the default, and set again by onCheckClicked) uses the online firmware. Any
        // other mode flashes selectedPath.
        if (0 == activity.mode) {
            MCUFirmwareInfo onlineFirmwareInfo = activity.onlineFirmwareInfo;
            // A missing info object or version name becomes "", so the later string checks never
            // see null.
            String versionName = "";
            if (null != onlineFirmwareInfo && null != onlineFirmwareInfo.getVersionName()) {
                versionName = onlineFirmwareInfo.getVersionName();
            }

            // A non-empty version name is used as a file name under cacheDir, so it must resolve
            // inside that directory. Otherwise the spinner is hidden and nothing happens.
            if (!versionName.isEmpty() && !isInsideDir(activity.cacheDir, versionName)) {
                activity.showProgress(false);
                return;
            }

            // If a file for this version already exists, it is flashed directly. Otherwise it is
            // downloaded, and FirmwareDownloadCallback receives the result.
            if (FirmwareFileUtils.hasFirmwareFile(versionName, LibKit.INSTANCE.getContext())) {
                activity.selectedName = null == onlineFirmwareInfo || null == onlineFirmwareInfo.getVersionName() ? "" : onlineFirmwareInfo.getVersionName();
                activity.selectedPath = activity.cacheDir + (null == onlineFirmwareInfo ? null : onlineFirmwareInfo.getVersionName());
                if (null == activity.selectedPath) {
                    activity.selectedPath = "";
                }

                if (null != activity.firmwareUpdater) {
                    activity.firmwareUpdater.setFirmwarePath(activity.selectedPath);
                }

                if (null != activity.firmwareUpdater) {
                    activity.firmwareUpdater.startUpgrade();
                }

            } else {
                activity.showProgress(true);
                // A missing URL is passed as "". The call is enqueued only if the API returned
                // one.
                Call<ResponseBody> call = RetrofitClient.INSTANCE.getApi().download(null == onlineFirmwareInfo || null == onlineFirmwareInfo.getDownloadUrl() ? "" : onlineFirmwareInfo.getDownloadUrl());
                if (null != call) {
                    call.enqueue(new FirmwareDownloadCallback(activity, onlineFirmwareInfo));
                }

            }
        } else {

            // Without a selected local file, nothing starts, and the spinner stays visible.
            if (null != activity.selectedPath) {
                if (null != activity.firmwareUpdater) {
                    activity.firmwareUpdater.setFirmwarePath(activity.selectedPath);
                }

                if (null != activity.firmwareUpdater) {
                    activity.firmwareUpdater.startUpgrade();
                }
            }

        }

    }

    /**
     * Canonical paths resolve ".." and links. For example, with dir "/x/cache/", "1.2" gives
     * "/x/cache/1.2" (inside), "../a" gives "/x/a" (outside), and "" gives "/x/cache", which lacks
     * the trailing separator and is rejected. Any IOException counts as outside.
     */
    private static boolean isInsideDir(String dir, String name) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(dir, name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static final void onCheckClicked(UpdateReceiverActivity activity, View view) {
        // Resetting to mode 0 makes a later update click use online firmware, even after a local
        // file was chosen.
        activity.mode = 0;
        if (null != activity.firmwareUpdater) {
            activity.firmwareUpdater.requestFirmwareInfo();
        }

    }


    /**
     * localFirmwareInfo should already be filled by showDeviceInfo, since it is compared here.
     * onlineFirmwareInfo must be non-null because its version and brief are read without a check.
     */
    public static final void showUpdateStatus(UpdateReceiverActivity activity, MCUFirmwareInfo onlineFirmwareInfo) {
        StringBuilder sb = new StringBuilder();

        sb.append(activity.getString(R.string.need_update)).append(":");

        // Only a newer online version enables the button and sets its text color. Otherwise the
        // button is disabled.
        if (FirmwareUpdater.isNewer(activity.localFirmwareInfo, onlineFirmwareInfo)) {
            sb.append(activity.getString(R.string.yes)).append("\n");
            if (null != activity.binding && null != activity.binding.btnUpdate) {
                activity.binding.btnUpdate.setEnabled(true);
            }

            if (null != activity.binding && null != activity.binding.btnUpdate) {
                activity.binding.btnUpdate.setTextColor(activity.getResources().getColor(R.color.text_color_white));
            }
        } else {
            sb.append(activity.getString(R.string.no)).append("\n");
            if (null != activity.binding && null != activity.binding.btnUpdate) {
                activity.binding.btnUpdate.setEnabled(false);
            }

        }
        sb.append(activity.getString(R.string.online_firmware_version)).append(":").append(onlineFirmwareInfo.getVersionCode()).append("\n");
        sb.append(activity.getString(R.string.online_firmware_information)).append(":").append("\n");
        sb.append(onlineFirmwareInfo.getBrief());
        if (null != activity.binding && null != activity.binding.tvInfo) {
            // The text is appended, so it follows the device info that showDeviceInfo last set.
            activity.binding.tvInfo.append(sb.toString());
        }

    }

    public static final void showDeviceInfo(UpdateReceiverActivity activity, byte[] updateInfo) {
        byte[] versionBytes = new byte[2];
        // 帧头之后第二个字节为版本号与硬件型号的总长度
        int hardwareModeLength = updateInfo[header.length + 1];
        byte[] hardwareMode = new byte[hardwareModeLength - 2];
        System.arraycopy(updateInfo, header.length + 2, versionBytes, 0, 2);
        System.arraycopy(updateInfo, header.length + 2 + 2, hardwareMode, 0, hardwareModeLength - 2);
        // Each version byte is widened as a signed value. Bytes 1 and 2 give "1.2".
        int firstNumber = versionBytes[0];
        int remainingNumber = versionBytes[1];
        String currentVersion = firstNumber + "." + remainingNumber;
        String pName=new String(hardwareMode, Charset.forName("utf-8"));


        StringBuilder sb = new StringBuilder();
        sb.append(activity.getString(R.string.device_hardware_information)).append(":").append(pName).append("\n");
        sb.append(activity.getString(R.string.current_firmware_version)).append(":").append(currentVersion).append("\n");
        if (null != activity.binding && null != activity.binding.tvInfo) {
            // setText replaces the earlier content, and showUpdateStatus appends after it.
            activity.binding.tvInfo.setText(sb.toString());
        }
        // The stored info is what isNewer later compares against the online version.
        activity.localFirmwareInfo = new LocalMCUFirmwareInfo(pName,currentVersion);
    }

    public static final void setBusy(UpdateReceiverActivity activity, boolean isBusy) {
        // busy is inherited from BaseActivity. This static method lets holders of the activity set
        // it.
        activity.busy=isBusy;
    }

    public static final void sendToDevice(UpdateReceiverActivity activity, byte[] bytes) {
        activity.sendData(bytes);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so mode and the selection stay unchanged.
        if (RESULT_OK != resultCode) {
            return;
        }

        switch (requestCode) {
            case 0:
                // Request code 0 switches to local mode and resets the upgrade progress bar before
                // the selection is read.
                mode = 1;
                if (null != binding && null != binding.pbUpgrade) {
                    binding.pbUpgrade.setProgress(0);
                }

                Object pathsObj = data.getStringArrayListExtra("extra_result_selection");
                // Any extra that is not an ArrayList is treated as missing.
                if (pathsObj instanceof ArrayList) {
                } else {
                    pathsObj = null;
                }

                ArrayList<b> paths = (ArrayList<b>) pathsObj;
                if (!(null == paths)) {
                    // An empty list is treated like a missing one, so the selection is left
                    // unchanged.
                    if (paths.isEmpty()) {
                        paths = null;
                    }
                    if (!(null == paths)) {
                        // Only the first entry is used. Its path feeds onUpdateClicked in mode 1,
                        // and its name is logged and shown.
                        selectedPath = paths.get(0).e;
                        selectedName = paths.get(0).b();
                        Logger.INSTANCE.log(getString(R.string.selected) + paths.get(0).b());
                        if (null != binding && null != binding.tvFileName) {
                            binding.tvFileName.setText(selectedName);
                        }

                        if (null != binding && null != binding.btnUpdate) {
                            binding.btnUpdate.setEnabled(true);
                        }

                        if (null != binding && null != binding.btnUpdate) {
                            binding.btnUpdate.setTextColor(getResources().getColor(R.color.text_color_white));
                        }

                    }
                }
                break;
            default:
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the local-firmware item is handled here. Other items go to the superclass.
        if (R.id.item_local_firmware == item.getItemId()) {
            // The selector built for this activity is configured in this order, including a string
            // array holding "bin" and the value 0, before c() is called. Returning true consumes
            // the menu event.
            final f_2 selector = a.a(this);
            selector.a();
            selector.b.a_4 = new String[]{"bin"};
            selector.b(0);
            selector.b.g = 0;
            selector.c();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
