/*
 * Connects FirmwareUpdater to UpdateActivity. Outgoing bytes go through UpdateActivity.send,
 * version frames and online info reach the activity's static handlers inside runOnUiThread, and
 * progress moves binding.progressUpdate. setBusy passes its flag unchanged to setReady, and
 * onFinished hides progress and logs the message without posting to the UI thread.
 */
package lib.device.core.ui.listener;

import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;
import com.galbedex.devicehelper.ui.activity.UpdateActivity;

/** Reports a firmware update to UpdateActivity. */
public final class FirmwareUpdateDelegate implements FirmwareUpdater.Delegate {
    private final UpdateActivity activity;

    public FirmwareUpdateDelegate(UpdateActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isReceiver() {
        return false;
    }

    @Override
    public void send(byte[] data) {
        UpdateActivity.send(activity, data);
    }

    @Override
    public void onVersion(byte[] frame) {
        activity.runOnUiThread(() -> UpdateActivity.onVersionReceived(activity, frame));
    }

    @Override
    public void onOnlineInfo(MCUFirmwareInfo info) {
        activity.runOnUiThread(() -> {
            // The info is stored before showUpdateInfo runs, so anything reading
            // remoteFirmwareInfo during display already sees it.
            activity.remoteFirmwareInfo = info;
            UpdateActivity.showUpdateInfo(activity, info);
        });
    }

    @Override
    public void setBusy(boolean busy) {
        UpdateActivity.setReady(activity, busy);
    }

    @Override
    public void onProgress(int sectors, int total) {
        activity.runOnUiThread(() -> {
            // Max goes first because ProgressBar clamps progress to the current max; setting 300
            // sectors against an old max of 100 would stick at 100.
            activity.binding.progressUpdate.setMax(total);
            activity.binding.progressUpdate.setProgress(sectors);
        });
    }

    @Override
    public void onFinished(String message) {
        activity.showProgress(false);
        Logger.INSTANCE.log(message);
    }
}
