/*
 * Drives a firmware update screen for a connected device. The constructor picks a cache directory
 * for downloads. onCreate binds the layout, wires the reset and update buttons, attaches a
 * FirmwareUpdater with its delegate, and connects to the device. Bytes from the device are passed
 * to the updater, and static helpers that take the activity parse the reported version, compare it
 * with the remote firmware info and enable or disable the update button. The update button
 * installs either the remote image, downloading it first when it is not already stored, or a local
 * bin file chosen from the menu, and selectStatus picks between the two.
 */
package com.galbedex.devicehelper.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingUtil;

import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.LocalMCUFirmwareInfo;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;

import com.device.helper.base.BaseActivity;
import com.device.helper.network.RetrofitClient;
import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.FirmwareFileUtils;
import com.device.helper.utils.HexUtils;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.utils.LibKit;

import databinding.ActivityUpdateControlBinding;
import lib.device.core.ui.listener.DownloadCallback;
import lib.device.core.ui.listener.FirmwareUpdateDelegate;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 固件更新页面
 */
public final class UpdateActivity extends BaseActivity {

    //固件更新页面binding
    public ActivityUpdateControlBinding binding;

    //当前选中固件存储路径
    public String selectedFilePath;
    //当前选中固件名称
    public String selectedFileName;
    //远程固件下载目录 path
    public String downloadDir;
    //远程固件版本info
    public MCUFirmwareInfo remoteFirmwareInfo;
    //接收机固件版本
    public LocalMCUFirmwareInfo localFirmwareInfo;
    //固件更新工具类实现
    public FirmwareUpdater firmwareUpdater;
    //选中固件 0=远程固件 || 1=选中本地固件
    public int selectStatus;

    /**
     * Computes downloadDir once, when the activity is built, so every later download and lookup
     * uses the same folder.
     */
    public UpdateActivity() {
        //固件远程下载目录
        Context context = LibKit.INSTANCE.getContext();
        Intrinsics.checkNotNull(context);
        String path;
        // The internal cache is used only when external storage is both not mounted and removable.
        // In every other case the external cache directory is tried first, and a null result from
        // getExternalCacheDir also falls back to the internal cache.
        if (!Intrinsics.areEqual("mounted", Environment.getExternalStorageState()) && Environment.isExternalStorageRemovable()) {
            //外部存储不能使用时 使用内部缓存目录
            path = context.getCacheDir().getPath();
        } else {
            //优先使用外部缓存目录
            File externalCacheDir = context.getExternalCacheDir();
            if (externalCacheDir == null) {
                path = context.getCacheDir().getPath();
            } else {
                path = externalCacheDir.getPath();
            }
        }
        // The trailing separator lets later code build a file path by plain concatenation: a cache
        // path of /x/cache and a version name fw.bin give /x/cache/fw.bin in onUpdateClick.
        downloadDir = Intrinsics.stringPlus(path, File.separator);
    }

    //接收数据
    @Override
    public void onDataReceived(byte[] data) {
        //接收数据的十六进制文本 仅用于调试
        String hex;
        // Empty input gives null. Otherwise each byte becomes two hex digits, high nibble first,
        // so the byte 0x3A takes the digits at indices 3 and 10.
        if(data.length == 0){
            hex = null;
        }else{
            StringBuilder stringBuilder = new StringBuilder();
            int length = data.length;
            for (int i = 0; i < length; i++) {
                byte b = data[i];
                // The & 0x0f after the shift removes the sign bits that >> copies in for negative
                // bytes, which keeps the index within 0..15.
                stringBuilder.append(HexUtils.HEX_DIGITS[(b >> 4) & 0x0f]).append(HexUtils.HEX_DIGITS[b & 0x0f]);
            }
            hex = stringBuilder.toString();
        }

        // The updater is created in onCreate, and incoming bytes are only forwarded once it
        // exists.
        if (firmwareUpdater != null){
            firmwareUpdater.handleData(data);
        }
    }

    //文件选择返回结果
    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);

        // Only a RESULT_OK with request code 0 changes state. Cancelled or other results leave the
        // current selection as it was.
        switch (resultCode) {
            case RESULT_OK:
                switch (requestCode) {
                    //文件选择结果
                    case 0:
                        // Setting selectStatus to 1 makes onUpdateClick flash the chosen local
                        // file instead of the remote image, and this happens before the list below
                        // is checked.
                        selectStatus = 1;
                        ProgressBar progressBar;
                        if (binding == null) {
                            progressBar = null;
                        } else {
                            progressBar = binding.progressUpdate;
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        Intrinsics.checkNotNull(data);
                        ArrayList list = data.getStringArrayListExtra("extra_result_selection");
                        if(null == list){
                            list = null;
                        }else{
                            // An empty selection list is treated like a missing one, so no name is
                            // shown and the button is left as it was. Only the first selected
                            // entry is used.
                            if(list.isEmpty()){
                                list = null;
                            }
                            if (list != null) {
                                selectedFilePath = ((j.h.a.i.b) list.get(0)).e;
                                selectedFileName = ((j.h.a.i.b) list.get(0)).b();
                                Logger.INSTANCE.log(Intrinsics.stringPlus(getString(R.string.selected), ((j.h.a.i.b) list.get(0)).b()));
                                if (binding != null) {
                                    TextView textView = binding.tvFileName;
                                    if (textView != null) {
                                        textView.setText(selectedFileName);
                                    }
                                }
                                // Enables the update button and whitens its text, the same look
                                // showUpdateInfo gives when an update is available.
                                Button button;
                                if (binding == null) {
                                    button = null;
                                } else {
                                    button = binding.btnUpdate;
                                }
                                if (button != null) {
                                    button.setEnabled(true);
                                }
                                //更新按钮打开
                                if (binding != null) {
                                    Button updateButton = binding.btnUpdate;
                                    if (updateButton != null) {
                                        updateButton.setTextColor(getResources().getColor(R.color.text_color_white));
                                    }
                                }
                            }
                        }
                        break;
                }
                break;
            case RESULT_CANCELED:
                break;
        }
    }

    //解析接收机返回的版本信息
    public static final void onVersionReceived(UpdateActivity activity, byte[] data) {
        byte[] fwVersionBytes = new byte[2];
        //设备硬件信息数据
        byte[] otherBytes = new byte[data[header.length + 1] - 2];
        System.arraycopy(data, header.length + 2, fwVersionBytes, 0, fwVersionBytes.length);
        System.arraycopy(data, header.length + 2 + 2, otherBytes, 0, otherBytes.length);
        //固件版本号
        String fwVersion = fwVersionBytes[0] + "." + fwVersionBytes[1];
        String productName = new String(otherBytes, Charset.forName("utf-8"));

        StringBuilder version = new StringBuilder();
        version.append(activity.getString(R.string.device_hardware_information)).append(":").append(productName).append("\n").append(activity.getString(R.string.current_firmware_version)).append(":")
                .append(fwVersion).append("\n");
        if (activity.binding != null) {
            TextView textView = activity.binding.tvInfo;
            if (textView != null) {
                textView.setText(version.toString());
            }
        }
        // Stored so that showUpdateInfo can compare it with the remote info. The text set just
        // above is what showUpdateInfo later appends to.
        activity.localFirmwareInfo = new LocalMCUFirmwareInfo(productName, fwVersion);
    }

    //发送数据
    public static final void send(UpdateActivity activity, byte[] data) {
        activity.sendData(data);
    }

    //设置是否为准备状态
    public static final void setReady(UpdateActivity instance, boolean ready) {
        // Copies the flag directly into the inherited busy field.
        instance.busy = ready;
    }

    //显示更新信息
    public static final void showUpdateInfo(UpdateActivity instance, MCUFirmwareInfo remoteFirmwareInfo) {
        StringBuilder debugInfo = new StringBuilder();
        Button button;
        debugInfo.append(instance.getString(R.string.need_update)).append(":");

        // When isNewer reports the remote firmware as newer than the stored local info, the button
        // is enabled and whitened. Otherwise it is disabled and its text color is left unchanged.
        if (FirmwareUpdater.isNewer(instance.localFirmwareInfo, remoteFirmwareInfo)) {
            debugInfo.append(instance.getString(R.string.yes)).append("\n");

            if (instance.binding == null) {
                button = null;
            } else {
                button = instance.binding.btnUpdate;
            }
            //更新按钮打开
            if (button != null) {
                button.setEnabled(true);
            }

            if (instance.binding != null) {
                Button updateButton = instance.binding.btnUpdate;
                if (updateButton != null) {
                    //更新按钮文字颜色
                    updateButton.setTextColor(instance.getResources().getColor(R.color.text_color_white));
                }
            }
        } else {
            debugInfo.append(instance.getString(R.string.no)).append("\n");

            if (instance.binding == null) {
                button = null;
            } else {
                button = instance.binding.btnUpdate;
            }

            //更新按钮关闭
            if (button != null) {
                button.setEnabled(false);
            }
        }
        //新版本固件信息
        debugInfo.append(instance.getString(R.string.online_firmware_version))
                .append(":")
                .append(remoteFirmwareInfo.getVersionCode())
                .append("\n")
                .append(instance.getString(R.string.online_firmware_information))
                .append(":")
                .append("\n")
                .append(remoteFirmwareInfo.getBrief());

        if (instance.binding != null) {
            TextView textView = instance.binding.tvInfo;
            if (textView != null) {
                //显示版本信息
                textView.append(debugInfo.toString());
            }
        }
    }


    /**
     * Returns the screen to remote-firmware mode: the updater state is reset, the progress bar is
     * cleared, selectStatus is set to 0, and a fresh firmware info request is sent.
     */
    public static final void onResetClick(UpdateActivity activity, View view) {
        if (activity.firmwareUpdater != null) {
            //重置状态
            activity.firmwareUpdater.reset();
        }
        ProgressBar progressBar;
        if (activity.binding == null) {
            progressBar = null;
        } else {
            progressBar = activity.binding.progressUpdate;
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }

        activity.selectStatus = 0;
        if (activity.firmwareUpdater != null) {
            //重新查询版本
            activity.firmwareUpdater.requestFirmwareInfo();
        }
    }

    /**
     * The loading indicator is shown first. This method hides it only when the remote name fails
     * the directory check.
     */
    public static final void onUpdateClick(UpdateActivity activity, View view) {
        String url;
        activity.showProgress(true);
        // With selectStatus 0, the remote version name is also used as the stored file name. Null
        // info and a null name both become an empty string.
        if (activity.selectStatus == 0) {
            MCUFirmwareInfo remoteFirmwareInfo = activity.remoteFirmwareInfo;
            if (remoteFirmwareInfo == null) {
                url = "";
            } else {
                String versionName = remoteFirmwareInfo.getVersionName();
                if (versionName == null) {
                    url = "";
                } else {
                    url = versionName;
                }
            }
            // A non-empty name that would resolve outside downloadDir, for example one containing
            // "../", stops the update before any file lookup or download. An empty name skips this
            // check.
            if (!url.isEmpty() && !isInDownloadDir(activity.downloadDir, url)) {
                activity.showProgress(false);
                return;
            }
            Context applicationContext = LibKit.INSTANCE.getContext();
            Intrinsics.checkNotNull(applicationContext);
            // If the firmware file is already present, the update runs from downloadDir plus the
            // version name. Otherwise the file is fetched from the download URL, and
            // DownloadCallback receives the response together with the remote info.
            if (FirmwareFileUtils.hasFirmwareFile(url, applicationContext)) {
                String versionName;
                if (remoteFirmwareInfo == null) {
                    versionName = "";
                } else {
                    versionName = remoteFirmwareInfo.getVersionName();
                    if (versionName == null) {
                        versionName = "";
                    }
                }
                activity.selectedFileName = versionName;
                // Joined to the downloadDir that already ends in a separator, which gives the
                // stored file's full path.
                String filePath = Intrinsics.stringPlus(activity.downloadDir, activity.remoteFirmwareInfo == null ? null : activity.remoteFirmwareInfo.getVersionName());
                if (filePath == null) {
                    filePath = "";
                }
                activity.selectedFilePath = filePath;
                if (activity.firmwareUpdater != null) {
                    //设置固件存储路径
                    activity.firmwareUpdater.setFirmwarePath(filePath);
                }
                if (activity.firmwareUpdater != null) {
                    //开始固件更新
                    activity.firmwareUpdater.startUpgrade();
                }
            } else {
                if (remoteFirmwareInfo == null) {
                    url = "";
                } else {
                    url = remoteFirmwareInfo.getDownloadUrl();
                    if (url == null) {
                        url = "";
                    }
                }
                activity.showProgress(true);
                Call<ResponseBody> call = RetrofitClient.INSTANCE
                        .getApi()
                        .download(url);
                // enqueue runs the request asynchronously, so this method returns while the
                // download is still in progress.
                if (call != null) {
                    call.enqueue(new DownloadCallback(activity, activity.remoteFirmwareInfo));
                }
            }
        } else {
            // With selectStatus 1, the path picked in onActivityResult is used as it is. A null
            // path leaves the updater untouched.
            String filePath = activity.selectedFilePath;
            if (filePath != null) {
                if (activity.firmwareUpdater != null) {
                    //设置固件存储路径
                    activity.firmwareUpdater.setFirmwarePath(filePath);
                }
                if (activity.firmwareUpdater != null) {
                    //开始固件更新
                    activity.firmwareUpdater.startUpgrade();
                }
            }
        }
    }

    //固件文件是否位于下载目录内
    private static boolean isInDownloadDir(String dir, String name) {
        // Both paths are made canonical so that ".." and symbolic links are resolved before the
        // comparison. For example, dir /c/ with name fw.bin gives /c/fw.bin, which starts with
        // "/c/" and passes, while ../fw.bin gives /fw.bin and fails.
        try {
            File base = new File(dir).getCanonicalFile();
            File target = new File(dir, name).getCanonicalFile();
            // Adding the separator makes a name that resolves to the directory itself, or to a
            // sibling such as /c2, fail the prefix test.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the directory.
            return false;
        }
    }

    //固件更新页面初始化事件
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The connection flag is cleared before connectDevice is called further down.
        isConnected = false;

        //当前setContentView()页面布局
        binding = DataBindingUtil.setContentView(this, R.layout.activity_update_control);
        if (binding != null) {
            Button button = binding.btnReset;
            if (button != null) {
                //重置固件更新 点击事件监听
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onResetClick(UpdateActivity.this,v);
                    }
                });
            }
        }
        if (binding != null) {
            Button button = binding.btnUpdate;
            if (button != null) {
                //开始固件更新 点击事件监听
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUpdateClick(UpdateActivity.this,v);
                    }
                });
            }
        }
        //为固件更新赋值
        firmwareUpdater = new FirmwareUpdater();
        //固件更新回调
        FirmwareUpdateDelegate firmwareUpdateDelegate = new FirmwareUpdateDelegate(this);
        //固件更新工具类 监听设置
        firmwareUpdater.delegate = firmwareUpdateDelegate;
        //连接设备
        connectDevice();
        //在主线程显示检查接收机版本提示
        String text = getString(R.string.check_receiver_version);
        Handler handler;
        Runnable runnable;
        // Both branches post the same logging task to the shared handler. With no handler, the
        // message is simply not logged, and since this is the last step nothing else is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            handler = LibKit.INSTANCE.getHandler();
            if (handler == null) {
                return;
            }
            runnable = () -> Logger.INSTANCE.log(text);
        } else {
            handler = LibKit.INSTANCE.getHandler();
            if (handler == null) {
                return;
            }
            runnable = () -> Logger.INSTANCE.log(text);
        }
        handler.post(runnable);
    }

    //选择本地固件
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than the local-firmware entry go to the base class. That entry opens a file
        // picker limited to the bin suffix and always counts as handled.
        int id = item.getItemId();
        boolean handled = true;
        if (id != R.id.item_local_firmware) {
            handled = super.onOptionsItemSelected(item);
        } else {
            //打开文件选择器
            j.h.a.f_2 picker = j.h.a.a.a(this);
            picker.a();
            //设置可选文件后缀
            picker.b.a_4 = new String[]{"bin"};
            picker.b(0);
            picker.b.g = 0;
            picker.c();
        }
        return handled;
    }

    @Override
    public void onDeviceDisconnected() { }

    public final void showProgress(boolean visible) {
        // The work is posted with runOnUiThread, so this method can be called from any thread.
        // true shows the loading indicator, and false removes it from the layout with GONE.
        runOnUiThread(() -> {
            ProgressBar progressBar;
            if (visible) {
                if (binding == null) {
                    progressBar = null;
                } else {
                    progressBar = binding.progressLoading;
                }
                if (progressBar == null) {
                    return;
                }
                progressBar.setVisibility(View.VISIBLE);
                return;
            }
            if (binding == null) {
                progressBar = null;
            } else {
                progressBar = binding.progressLoading;
            }
            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.GONE);
        });
    }

    //加载菜单 menu_update
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_update, menu);
        // Returning true makes the inflated menu appear.
        return true;
    }
}
