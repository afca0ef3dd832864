/*
 * Connects FirmwareUpdater to DemotionActivity. Outgoing bytes go through
 * DemotionActivity.forwardData, while version frames, online firmware info and progress are
 * applied to the activity inside runOnUiThread, which runs at once when already on the UI thread
 * and posts otherwise. setBusy and onFinished call into the activity directly on the caller's
 * thread.
 */
package j.device.helper.ui.activity;

import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;
import com.galbedex.devicehelper.ui.activity.DemotionActivity;

/** Reports a firmware update to DemotionActivity. */
public final class FirmwareUpdateDelegate implements FirmwareUpdater.Delegate {
    private final DemotionActivity activity;

    public FirmwareUpdateDelegate(DemotionActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isReceiver() {
        return false;
    }

    @Override
    public void send(byte[] data) {
        DemotionActivity.forwardData(activity, data);
    }

    @Override
    public void onVersion(byte[] frame) {
        activity.runOnUiThread(() -> DemotionActivity.parseVersionInfo(activity, frame));
    }

    @Override
    public void onOnlineInfo(MCUFirmwareInfo info) {
        activity.runOnUiThread(() -> {
            activity.mcuFirmwareInfo = info;
            // The upgrade button is enabled only when isNewer finds the online info newer than
            // localFirmwareInfo; the description is appended to tvTipMsg, so earlier tip text
            // stays above it.
            boolean newer = FirmwareUpdater.isNewer(activity.localFirmwareInfo, info);
            activity.binding.tvTipMsg.append(FirmwareUpdater.describe(activity, info, newer));
            activity.binding.btnUpgrade.setEnabled(newer);
        });
    }

    @Override
    public void setBusy(boolean busy) {
        DemotionActivity.setBusy(activity, busy);
    }

    @Override
    public void onProgress(int sectors, int total) {
        activity.runOnUiThread(() -> {
            // Max is set before progress because ProgressBar clamps progress to its current max:
            // with an old max of 100, total 512 and 300 sectors, setting progress first would
            // leave it at 100.
            activity.binding.progressUpgrade.setMax(total);
            activity.binding.progressUpgrade.setProgress(sectors);
        });
    }

    @Override
    public void onFinished(String message) {
        activity.showProgress(false);
        Logger.INSTANCE.log(message);
    }
}
