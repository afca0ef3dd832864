/*
 * An activity that carries a firmware upgrade over a device link: every byte array received goes
 * to a FirmwareUpdater, and bytes to send go out through sendData. onCreate builds the updater,
 * attaches a FirmwareUpdateDelegate and only then connects to the device. The select button sets
 * mode 0 and requests firmware info, while a file picked through the options menu sets mode 1 in
 * onActivityResult. onUpgradeClick reads mode to choose either a cached or downloaded file under
 * tempDirPath or the picked path, then gives that path to the updater and starts it.
 * parseVersionInfo turns a version reply into the tip text and localFirmwareInfo.
 */
package com.galbedex.devicehelper.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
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

import com.device.helper.api.FirmwareDownloadApi;
import com.device.helper.base.BaseActivity;
import com.device.helper.network.RetrofitClient;
import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.FirmwareFileUtils;
import com.device.helper.utils.HexUtils;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.utils.LibKit;

import databinding.ActivityDemotionBinding;
import j.device.helper.ui.activity.DownloadCallback;
import j.device.helper.ui.activity.FirmwareUpdateDelegate;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Objects;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Upgrades MCU firmware either from the firmware named in mcuFirmwareInfo (mode 0) or from a
 * locally picked file (mode 1). Bytes from the device are passed on to FirmwareUpdater.
 */
public final class DemotionActivity extends BaseActivity {

    /**
     * Stays null until onCreate runs, which is why every use checks it first.
     */
    public FirmwareUpdater firmwareController;

    public ActivityDemotionBinding binding;
    public String selectedFilePath;
    public String selectedFileName;

    /**
     * Ends with a separator so that a version name can be appended directly to form a file path.
     */
    public String tempDirPath;
    /**
     * Is 0 after the select button and 1 after a file is picked; onUpgradeClick uses it to decide
     * which firmware path to use.
     */
    public int mode;

    /**
     * Supplies the version name and download URL in mode 0; when it is null, both fall back to
     * empty strings.
     */
    public MCUFirmwareInfo mcuFirmwareInfo;
    /**
     * Filled by parseVersionInfo with the hardware text and the version string.
     */
    public LocalMCUFirmwareInfo localFirmwareInfo;

    @Override
    public void onDataReceived(byte[] data) {
        // Builds an uppercase-order hex string, high nibble first; for byte -91 (0xA5), b >> 4
        // gives -6, and masking with 0xf turns it into index 10, while b & 0xf gives 5. An empty
        // array leaves hex null.
        String hex;
        if (data.length == 0) {
            hex = null;
        } else {
            // hex dump of the received bytes
            StringBuilder builder = new StringBuilder();
            for (byte b : data) {
                builder.append(HexUtils.HEX_DIGITS[b >> 4 & 0xf]);
                builder.append(HexUtils.HEX_DIGITS[b & 0xf]);
            }
            hex = builder.toString();
        }
        String msg = "received:" + hex;
        FirmwareUpdater controller = firmwareController;
        // Hands every received array to the updater, whether or not it is empty.
        if (controller != null) {
            controller.handleData(data);
        }
    }

    /**
     * Chooses the cache directory at construction time, so LibKit must already hold a context, or
     * requireNonNull throws.
     */
    public DemotionActivity() {
        Context context = LibKit.INSTANCE.getContext();
        Objects.requireNonNull(context);
        String path;
        // Uses external storage when it is mounted or cannot be removed, but still falls back to
        // the internal cache when getExternalCacheDir returns null.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            // external storage available, fall back to the internal cache if it has no cache dir
            File externalCacheDir = context.getExternalCacheDir();
            path = externalCacheDir == null ? context.getCacheDir().getPath() : externalCacheDir.getPath();
        } else {
            // external storage unavailable
            path = context.getCacheDir().getPath();
        }
        tempDirPath = path + File.separator;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.defaultFlowEnabled = false;
        binding = DataBindingUtil.setContentView(this, R.layout.activity_demotion);
        if (binding != null) {
            Button selectFirmwareBtn = binding.btnSelectFirmware;
            if (selectFirmwareBtn != null) {
                selectFirmwareBtn.setOnClickListener(view -> onSelectFirmwareClick(this, view));
            }
        }

        if (binding != null) {
            Button upgradeBtn = binding.btnUpgrade;
            if (upgradeBtn != null) {
                upgradeBtn.setOnClickListener(view -> onUpgradeClick(this, view));
            }
        }

        // The delegate is attached before connectDevice, so the updater can call back into this
        // activity as soon as data arrives.
        firmwareController = new FirmwareUpdater();
        firmwareController.delegate = new FirmwareUpdateDelegate(this);
        connectDevice();
    }

    /**
     * Expects, after the header bytes, one skipped byte, a length byte, two version bytes and then
     * length - 2 text bytes. For example, with a 2-byte header and data
     * [h0,h1,x,5,1,3,'A','B','C'], the length is 5, 2 + 2 + 5 = 9 fits, the version is "1.3" and
     * the text is "ABC".
     */
    public static final void parseVersionInfo(DemotionActivity activity, byte[] data) {
        if (data == null || data.length < header.length + 2) {
            return;
        }
        byte length = data[header.length + 1];
        // Rejects lengths under 2 so that the text array size is never negative; a length byte of
        // 128 or more reads as negative and is rejected too, and a length that runs past the data
        // is dropped.
        if (length < 2 || header.length + 2 + length > data.length) {
            return;
        }
        byte[] version = new byte[2];
        byte[] ascii = new byte[length - 2];
        System.arraycopy(data, header.length + 2, version, 0, version.length);
        System.arraycopy(data, header.length + 2 + version.length, ascii, 0, ascii.length);
        // Version bytes are signed, so 0xFF prints as -1.
        String versionStr = version[0] + "." + version[1];
        String asciiStr = new String(ascii, Charset.forName("utf-8"));

        StringBuilder builder = new StringBuilder();
        builder.append(activity.getString(R.string.device_hardware_information))
                .append(":")
                .append(asciiStr)
                .append("\n")
                .append(activity.getString(R.string.current_firmware_version))
                .append(":")
                .append(versionStr)
                .append("\n");

        if (activity.binding != null) {
            TextView tvTipMsg = activity.binding.tvTipMsg;
            if (tvTipMsg != null) {
                tvTipMsg.setText(builder.toString());
            }
        }
        activity.localFirmwareInfo = new LocalMCUFirmwareInfo(asciiStr, versionStr);
    }

    /**
     * Passes the bytes unchanged to the inherited sendData.
     */
    public static final void forwardData(DemotionActivity activity, byte[] data) {
        activity.sendData(data);
    }

    /**
     * Writes the inherited busy flag.
     */
    public static final void setBusy(DemotionActivity activity, boolean busy) {
        activity.busy = busy;
    }

    /**
     * Only resets mode and asks the updater for firmware info; it does not pick a file itself.
     */
    public static final void onSelectFirmwareClick(DemotionActivity activity, View v) {
        activity.mode = 0;
        FirmwareUpdater controller = activity.firmwareController;
        if (controller != null) {
            controller.requestFirmwareInfo();
        }
    }

    /**
     * Shows the loading bar first and does not hide it on any path here.
     */
    public static final void onUpgradeClick(final DemotionActivity activity, View v) {
        activity.showProgress(true);
        if (activity.mode == 0) {
            String versionName = "";
            MCUFirmwareInfo remoteFirmwareInfo = activity.mcuFirmwareInfo;
            // The assignment inside the condition leaves versionName empty when the info is null,
            // and turns a null name into an empty one.
            if (remoteFirmwareInfo != null && (versionName = remoteFirmwareInfo.getVersionName()) == null) {
                versionName = "";
            }
            Context context = LibKit.INSTANCE.getContext();
            Objects.requireNonNull(context);
            // When a file for this version already exists, the upgrade starts at once from
            // tempDirPath plus the version name; otherwise the file is downloaded first.
            if (FirmwareFileUtils.hasFirmwareFile(versionName, context)) {
                String downFilePath = "";
                if (remoteFirmwareInfo == null || (downFilePath = remoteFirmwareInfo.getVersionName()) == null) {
                    downFilePath = "";
                }
                activity.selectedFileName = downFilePath;
                downFilePath = activity.tempDirPath + (remoteFirmwareInfo == null ? null : remoteFirmwareInfo.getVersionName());
                if (downFilePath != null) {
                    activity.selectedFilePath = downFilePath;
                }
                FirmwareUpdater controller = activity.firmwareController;
                if (controller != null) {
                    controller.setFirmwarePath(downFilePath);
                }
                FirmwareUpdater controller2 = activity.firmwareController;
                if (controller2 != null) {
                    controller2.startUpgrade();
                }
            } else {
                activity.showProgress(true);
                FirmwareDownloadApi firmwareDownloadApi = RetrofitClient.INSTANCE.getApi();
                String downloadUrl = "";
                if (remoteFirmwareInfo != null && (downloadUrl = remoteFirmwareInfo.getDownloadUrl()) == null) {
                    downloadUrl = "";
                }
                // Downloads asynchronously; DownloadCallback receives the activity and the info,
                // so the result is handled there rather than here.
                Call<ResponseBody> call = firmwareDownloadApi.download(downloadUrl);
                if (call != null) {
                    call.enqueue(new DownloadCallback(activity, remoteFirmwareInfo));
                }
            }
        } else {
            // With no picked file, mode 1 does nothing beyond showing the progress bar.
            String filePath = activity.selectedFilePath;
            if (filePath != null) {
                FirmwareUpdater controller = activity.firmwareController;
                if (controller != null) {
                    controller.setFirmwarePath(filePath);
                }
                FirmwareUpdater controller2 = activity.firmwareController;
                if (controller2 != null) {
                    controller2.startUpgrade();
                }
            }
        }

    }


    /**
     * Handles only a successful result for request code 0; it switches to mode 1, resets the
     * upgrade bar, stores the first selected entry, shows its name and enables the upgrade button.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode != 0) {
            return;
        }

        mode = 1;
        if (binding != null) {
            ProgressBar progressBar = binding.progressUpgrade;
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
        }

        // Throws if a successful result carries no intent.
        Objects.requireNonNull(data);
        ArrayList result = data.getStringArrayListExtra("extra_result_selection");
        if (!(result instanceof ArrayList)) {
            return;
        }
        if (result == null) {
            return;
        }
        if (result.isEmpty()) {
            return;
        }

        // Only the first selection is used; any further entries are ignored.
        selectedFilePath = ((j.h.a.i.b) result.get(0)).e;
        selectedFileName = ((j.h.a.i.b) result.get(0)).b();

        Logger.INSTANCE.log(getString(R.string.selected) + ((j.h.a.i.b) result.get(0)).b());
        if (binding != null) {
            TextView tvFileName = binding.tvFileName;
            if (tvFileName != null) {
                tvFileName.setText(selectedFileName);
            }
        }

        if (binding != null) {
            Button btnUpgrade = binding.btnUpgrade;
            if (btnUpgrade != null) {
                btnUpgrade.setEnabled(true);
            }
        }

        // The white text goes with the enabled state set just above.
        if (binding != null) {
            Button btnUpgrade = binding.btnUpgrade;
            if (btnUpgrade != null) {
                btnUpgrade.setTextColor(getResources().getColor(R.color.text_color_white));
            }
        }


    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_update, menu);
        return true;
    }

    /**
     * For item_local_firmware, this sets up the object from j.h.a.a with the one-entry array
     * {"bin"} and two zero values, calls c(), and returns true; every other item goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.item_local_firmware) {
            j.h.a.f_2 picker = j.h.a.a.a(this);
            picker.a();
            picker.b.a_4 = new String[]{"bin"};
            picker.b(0);
            picker.b.g = 0;
            picker.c();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A disconnect triggers no action on this screen.
     */
    @Override
    public void onDeviceDisconnected() {

    }

    /**
     * Runs the change through runOnUiThread so it works from any thread; hiding uses GONE, so the
     * bar also gives up its layout space.
     */
    public final void showProgress(final boolean show) {
        runOnUiThread(() -> {
            if (show) {
                if (binding != null) {
                    ProgressBar progressBar = binding.progressLoading;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (binding != null) {
                    ProgressBar progressBar = binding.progressLoading;
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        });
    }
}
