/*
 * Runs a device firmware upgrade screen that can take the image either from the network (reusing a
 * cached file when one exists) or from a local file the user picks. onCreate creates a
 * FirmwareUpdater, gives it an UpdaterDelegate bound to this activity, then connects to the
 * device. Bytes from the device go straight to the updater, and forwardResponse sends bytes back
 * out. updateMode is set to 0 by the online button and to 1 by a local selection result, and it
 * decides where onUpdateClick gets the firmware path before it calls setFirmwarePath and then
 * startUpgrade.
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
import com.device.helper.ui.activity.DownloadCallback;
import com.device.helper.ui.activity.UpdaterDelegate;
import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.FirmwareFileUtils;
import com.device.helper.utils.Logger;
import com.device.helper.network.RetrofitClient;
import com.device.helper.api.FirmwareDownloadApi;
import com.galbedex.devicehelper.utils.LibKit;

import databinding.ActivityDemotionReceiverBinding;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.ResponseBody;

public final class DemotionReceiverActivity extends BaseActivity {

    /**
     * Created in onCreate. Every use in this class checks it for null first.
     */
    public FirmwareUpdater updater;
    public ActivityDemotionReceiverBinding binding;
    public MCUFirmwareInfo firmwareInfo;
    public LocalMCUFirmwareInfo localFirmwareInfo;
    /**
     * Set from cacheDir plus the version name in online mode, or from the first picked entry in
     * onActivityResult. Local mode upgrades from it only when it is non-null.
     */
    public String selectedPath;
    public String selectedName;
    /**
     * Always ends with File.separator, so a version name can be appended directly as the file
     * name.
     */
    public String cacheDir;
    /** 0为在线更新 1为本地更新 */
    public int updateMode;

    {
        // This runs before onCreate, so LibKit.INSTANCE.getContext() must already be set when the
        // activity is constructed.
        Context context = LibKit.INSTANCE.getContext();
        // The internal cache is chosen only when external storage is both not mounted and
        // removable. In every other case the external cache directory is tried first.
        String path;
        //无外部存储时使用内部缓存目录
        if (!"mounted".equals(Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            path = context.getCacheDir().getPath();
        } else {
            File externalCacheDir = context.getExternalCacheDir();
            // getExternalCacheDir can return null, for example when storage is unavailable, and
            // then the internal cache is used instead.
            path = null == externalCacheDir ? context.getCacheDir().getPath() : externalCacheDir.getPath();
        }
        cacheDir = path + File.separator;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_demotion_receiver);
        if (null != binding) {
            if (null != binding.onlineButton) {
                binding.onlineButton.setOnClickListener(view -> onOnlineClick(this, view));
            }
        }

        if (null != binding) {
            if (null != binding.updateButton) {
                binding.updateButton.setOnClickListener(view -> onUpdateClick(this, view));
            }
        }

        updater = new FirmwareUpdater();
        // The delegate is attached before connectDevice, so the updater is tied to this activity
        // before any device traffic starts.
        updater.delegate = new UpdaterDelegate(this);
        connectDevice();
    }


    @Override
    public void onDeviceReady() {
    }

    @Override
    public void onDataReceived(byte[] data) {
        if (updater != null) {
            // Device bytes are passed on unchanged; this activity does no frame parsing here.
            updater.handleData(data);
        }
    }


    /**
     * Selects online mode and asks the updater for firmware info. onUpdateClick reads
     * activity.firmwareInfo, which stays null until something assigns it.
     */
    public static void onOnlineClick(DemotionReceiverActivity activity, View view) {
        activity.updateMode = 0;

        if (null != activity.updater) {
            activity.updater.requestFirmwareInfo();
        }
    }


    public static void onUpdateClick(DemotionReceiverActivity activity, View view) {
        activity.showProgress(true);

        // Mode 0 (the default int value) takes the online path; any other value reads
        // selectedPath.
        if (activity.updateMode == 0) {
            //在线更新
            MCUFirmwareInfo firmwareInfo = activity.firmwareInfo;

            //如果之前选择的是在线模式，那么先直接取缓存目录，有缓存文件就直接更新，没有就去请求下载
            String name = firmwareInfo == null || firmwareInfo.getVersionName() == null ? "" : firmwareInfo.getVersionName();
            // An empty name is checked when there is no info or no version name. requireNonNull
            // throws if the LibKit context is not set.
            if (FirmwareFileUtils.hasFirmwareFile(name, Objects.requireNonNull(LibKit.INSTANCE.getContext()))) {
                //存在文件，直接更新
                activity.selectedName = firmwareInfo == null || firmwareInfo.getVersionName() == null ? "" : firmwareInfo.getVersionName();
                // The path is cacheDir followed by the version name, so "/x/cache/" and "1.2" give
                // "/x/cache/1.2".
                String path = activity.cacheDir + (firmwareInfo == null ? null : firmwareInfo.getVersionName());
                activity.selectedPath = path == null ? "" : path;

                if (null != activity.updater) {
                    // The path must be set before startUpgrade, which comes next.
                    activity.updater.setFirmwarePath(activity.selectedPath);
                }

                if (null != activity.updater) {
                    activity.updater.startUpgrade();
                }
            } else {
                //请求下载
                activity.showProgress(true);
                FirmwareDownloadApi api = RetrofitClient.INSTANCE.getApi();
                // The download URL falls back to "" when it is missing. enqueue runs the request
                // asynchronously and hands the result to DownloadCallback together with
                // firmwareInfo.
                retrofit2.Call<ResponseBody> downloadCall = api.download(firmwareInfo == null || firmwareInfo.getDownloadUrl() == null ? "" : firmwareInfo.getDownloadUrl());
                if (null != downloadCall) {
                    downloadCall.enqueue(new DownloadCallback(activity, firmwareInfo));
                }
            }

        } else {
            //直接读取本地文件
            String path = activity.selectedPath;
            // When nothing was picked, selectedPath is still null and the updater is not called.
            if (path != null) {

                if (null != activity.updater) {
                    activity.updater.setFirmwarePath(path);
                }

                if (null != activity.updater) {
                    activity.updater.startUpgrade();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_update, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the local-firmware item is handled here, and returning true consumes it. Every
        // other item goes to the superclass.
        if (item.getItemId() == R.id.item_local_firmware) {
            j.h.a.f_2 picker = j.h.a.a.a(this);
            picker.a();
            picker.b.a_4 = new String[]{"bin"};
            picker.b(0);
            picker.b.g = 0;
            picker.c();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Cancelled or failed results change nothing, including updateMode.
        if (resultCode != RESULT_OK) {
            return;
        }

        // Request code 0 switches to local mode and clears the progress bar before the new
        // selection is applied.
        if (requestCode == 0) {
            updateMode = 1;

            //重置进度条
            if (null != binding) {
                if (null != binding.progressBar) {
                    binding.progressBar.setProgress(0);
                }
            }

            // Throws if a RESULT_OK result comes with no intent.
            Objects.requireNonNull(intent);
            ArrayList result = intent.getStringArrayListExtra("extra_result_selection");
            if (null != result) {
                // An empty list counts as no selection. Only the first element is used.
                result = !result.isEmpty() ? result : null;
                if (null != result) {
                    // The path and display name both come from the first entry. After that the
                    // update button is enabled and its text turned white.
                    selectedPath = ((j.h.a.i.b) result.get(0)).e;
                    selectedName = ((j.h.a.i.b) result.get(0)).b();
                    Logger.INSTANCE.log(getString(R.string.selected) + ((j.h.a.i.b) result.get(0)).b());
                    if (null != binding) {
                        if (null != binding.selectedNameView) {
                            binding.selectedNameView.setText(selectedName);
                        }
                    }
                    if (null != binding) {
                        if (null != binding.updateButton) {
                            binding.updateButton.setEnabled(true);
                        }
                    }

                    if (null != binding) {
                        if (null != binding.updateButton) {
                            binding.updateButton.setTextColor(getResources().getColor(R.color.text_color_white));
                        }
                    }
                }
            }
        }
    }

    public static void setBusy(DemotionReceiverActivity activity, boolean busy) {
        // Writes the busy flag inherited from BaseActivity.
        activity.busy = busy;
    }


    public static void setProgressVisible(boolean visible, DemotionReceiverActivity activity) {
        // Visible shows the bar and returns. Hidden, or visible with no bar, falls through to the
        // GONE branch.
        if (visible) {
            if (null != activity.binding) {
                if (null != activity.binding.loadingBar) {
                    activity.binding.loadingBar.setVisibility(View.VISIBLE);
                    return;
                }
            }
        }
        if (null != activity.binding) {
            if (null != activity.binding.loadingBar) {
                activity.binding.loadingBar.setVisibility(View.GONE);
            }
        }
    }

    public final void showProgress(boolean visible) {
        // The work is posted to the UI thread, so callers on any thread may use this.
        runOnUiThread(() -> setProgressVisible(visible, this));
    }


    public static void forwardResponse(DemotionReceiverActivity activity, byte[] data) {
        activity.sendData(data);
    }

    public static void showDeviceInfo(DemotionReceiverActivity activity, byte[] data) {
        // A reply has the header, one byte at header.length, a length byte, two version bytes,
        // then the name. Anything shorter than the header plus 4 bytes is ignored.
        if (data == null || data.length < header.length + 4) {
            return;
        }
        // The length byte counts the two version bytes plus the name. With 7, nameLength is 5 and
        // at least header.length+9 bytes are needed. A signed negative byte makes nameLength
        // negative, and the method returns.
        int nameLength = data[header.length + 1] - 2;
        if (nameLength < 0 || header.length + 4 + nameLength > data.length) {
            return;
        }
        byte[] version = new byte[2];
        byte[] name = new byte[nameLength];
        System.arraycopy(data, header.length + 2, version, 0, 2);
        System.arraycopy(data, header.length + 2 + 2, name, 0, name.length);

        // Each version byte is printed as a signed decimal, so bytes 1 and 3 give "1.3".
        String versionName = version[0] + "." + version[1];
        Charset charset = Charset.forName("utf-8");
        // The name bytes are decoded as UTF-8.
        String productName = new String(name, charset);
        StringBuilder info = new StringBuilder();
        info.append(activity.getString(R.string.device_hardware_information)).append(":").append(productName).append("\n").append(activity.getString(R.string.current_firmware_version)).append(":").append(versionName).append("\n");
        if (null != activity.binding) {
            if (null != activity.binding.infoView) {
                activity.binding.infoView.setText(info.toString());
            }
        }
        // Stores the parsed product name and version after the text view has been updated.
        activity.localFirmwareInfo = new LocalMCUFirmwareInfo(productName, versionName);
    }

}
