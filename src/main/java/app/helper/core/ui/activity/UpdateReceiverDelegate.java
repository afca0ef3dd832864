/*
 * Passes FirmwareUpdater's delegate calls on to UpdateReceiverActivity. Outgoing bytes go to
 * sendToDevice. Version frames, online firmware info and progress are posted to the main thread
 * before the activity's fields or views change.
 */
package app.helper.core.ui.activity;

import com.device.helper.updater.FirmwareUpdater;
import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.bean.MCUFirmwareInfo;
import com.galbedex.devicehelper.ui.activity.UpdateReceiverActivity;

/** Reports a firmware update to UpdateReceiverActivity. */
public final class UpdateReceiverDelegate implements FirmwareUpdater.Delegate {
    private final UpdateReceiverActivity activity;

    public UpdateReceiverDelegate(UpdateReceiverActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isReceiver() {
        return true;
    }

    @Override
    public void send(byte[] data) {
        UpdateReceiverActivity.sendToDevice(activity, data);
    }

    @Override
    public void onVersion(byte[] frame) {
        activity.runOnUiThread(() -> UpdateReceiverActivity.showDeviceInfo(activity, frame));
    }

    @Override
    public void onOnlineInfo(MCUFirmwareInfo info) {
        // The field is written on the main thread in the same step that shows the status, so both
        // change together.
        activity.runOnUiThread(() -> {
            activity.onlineFirmwareInfo = info;
            UpdateReceiverActivity.showUpdateStatus(activity, info);
        });
    }

    @Override
    public void setBusy(boolean busy) {
        UpdateReceiverActivity.setBusy(activity, busy);
    }

    @Override
    public void onProgress(int sectors, int total) {
        activity.runOnUiThread(() -> {
            // Max is set first because setProgress clamps to the current max; e.g. 30 of 120
            // sectors fills a quarter of the bar.
            activity.binding.pbUpgrade.setMax(total);
            activity.binding.pbUpgrade.setProgress(sectors);
        });
    }

    @Override
    public void onFinished(String message) {
        activity.showProgress(false);
        Logger.INSTANCE.log(message);
    }
}
