/*
 * Retrofit callback that ends an online firmware download on UpdateReceiverActivity. A saved body
 * becomes the activity's selected firmware and starts firmwareUpdater. A missing info or a failed
 * save goes through onFailure, which hides the progress and logs the online-firmware error.
 */
package app.helper.core.ui.activity;

import com.device.helper.utils.FirmwareFileUtils;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;
import com.galbedex.devicehelper.ui.activity.UpdateReceiverActivity;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Saves the downloaded firmware as the cache folder's file of its version name, then flashes it. */
public final class FirmwareDownloadCallback implements Callback<ResponseBody> {
    private final UpdateReceiverActivity activity;
    private final MCUFirmwareInfo info;

    public FirmwareDownloadCallback(UpdateReceiverActivity activity, MCUFirmwareInfo info) {
        this.activity = activity;
        this.info = info;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // No separator is added here, so a cacheDir of "/c/" and a version of "v2" give "/c/v2".
        // When info is null the path is never used, because the next check rejects it first.
        String path = activity.cacheDir + (info == null ? null : info.getVersionName());
        if (info == null || !FirmwareFileUtils.save(response, path)) {
            onFailure(call, null);
            return;
        }
        activity.selectedName = info.getVersionName();
        activity.selectedPath = path;
        activity.firmwareUpdater.setFirmwarePath(path);
        activity.firmwareUpdater.startUpgrade();
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        activity.showProgress(false);
        Logger.INSTANCE.log(activity.getString(R.string.update_e_online_firmware));
    }
}
