/*
 * Connects FirmwareUpdater to DemotionReceiverActivity on the receiver side. Frames go out through
 * the activity's static forwardResponse, and busy state goes through its static setBusy. The
 * version frame, the online firmware and the progress become changes to the activity's views, each
 * posted with runOnUiThread because flash calls onProgress from its own "firmware-update" thread.
 * The online info is also stored in activity.firmwareInfo, and it decides whether the update
 * button is enabled.
 */
package com.device.helper.ui.activity;

import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;
import com.galbedex.devicehelper.ui.activity.DemotionReceiverActivity;

/** Reports a firmware update to DemotionReceiverActivity. */
public final class UpdaterDelegate implements FirmwareUpdater.Delegate {
    private final DemotionReceiverActivity activity;

    public UpdaterDelegate(DemotionReceiverActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isReceiver() {
        // Always true, so FirmwareUpdater picks the receiver commands: 0xC1 to query the version
        // and 0xC2 AB CD to enter update mode.
        return true;
    }

    @Override
    public void send(byte[] data) {
        DemotionReceiverActivity.forwardResponse(activity, data);
    }

    @Override
    public void onVersion(byte[] frame) {
        activity.runOnUiThread(() -> DemotionReceiverActivity.showDeviceInfo(activity, frame));
    }

    @Override
    public void onOnlineInfo(MCUFirmwareInfo info) {
        activity.runOnUiThread(() -> {
            activity.firmwareInfo = info;
            // isNewer treats a null local info or version as version 0, so any online version code
            // makes this true.
            boolean newer = FirmwareUpdater.isNewer(activity.localFirmwareInfo, info);
            activity.binding.infoView.append(FirmwareUpdater.describe(activity, info, newer));
            activity.binding.updateButton.setEnabled(newer);
        });
    }

    @Override
    public void setBusy(boolean busy) {
        DemotionReceiverActivity.setBusy(activity, busy);
    }

    @Override
    public void onProgress(int sectors, int total) {
        activity.runOnUiThread(() -> {
            // The max is set before the progress so the new count is not clamped to an older,
            // smaller max.
            activity.binding.progressBar.setMax(total);
            activity.binding.progressBar.setProgress(sectors);
        });
    }

    @Override
    public void onFinished(String message) {
        activity.showProgress(false);
        Logger.INSTANCE.log(message);
    }
}
