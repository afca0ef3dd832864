/*
 * Retrofit callback for the remote-control settings list. It keeps the entries whose model matches
 * the screen (T10 or T12) and that carry a config, and lists their names in a single-choice
 * dialog. A pick copies that config into activity.settings and shows it in the adapter.
 */
package app.shared.core.ui.activity;

import android.app.AlertDialog;

import com.device.helper.utils.Logger;
import com.galbedex.devicehelper.R;
import com.galbedex.devicehelper.bean.RemoteControlSetting;
import com.galbedex.devicehelper.bean.RemoteControlSettingItem;
import com.galbedex.devicehelper.ui.activity.RemoteControlSettingActivity;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Offers the online configurations of the current model; the one chosen fills the rows. */
public final class OnlineConfigCallback implements Callback<List<RemoteControlSetting>> {
    private final RemoteControlSettingActivity activity;
    private final String title;

    public OnlineConfigCallback(RemoteControlSettingActivity activity, String title) {
        this.activity = activity;
        this.title = title;
    }

    @Override
    public void onResponse(Call<List<RemoteControlSetting>> call, Response<List<RemoteControlSetting>> response) {
        // An error status or an empty body is handled as a failure, which logs the online-config
        // error.
        if (!response.isSuccessful() || response.body() == null) {
            onFailure(call, null);
            return;
        }
        String model = activity.isT10 ? "T10" : "T12";
        List<RemoteControlSetting> offered = new ArrayList<>();
        for (RemoteControlSetting setting : response.body()) {
            // The model match ignores case, so "t10" counts. Entries without a config are dropped,
            // so getConfig is non-null later.
            if (model.equalsIgnoreCase(setting.getRemote_control_model()) && setting.getConfig() != null) {
                offered.add(setting);
            }
        }
        if (offered.isEmpty()) {
            Logger.INSTANCE.log(activity.getString(R.string.config_no_found));
            return;
        }
        // names runs parallel to offered, so which picks both the label and the setting.
        CharSequence[] names = new CharSequence[offered.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = offered.get(i).getName();
        }
        activity.runOnUiThread(() -> new AlertDialog.Builder(activity).setTitle(title)
                .setPositiveButton(android.R.string.cancel, null)
                .setSingleChoiceItems(names, -1, (dialog, which) -> {
                    // A new list is built, so row edits replace entries in it and not in the
                    // downloaded setting's list. The item objects themselves are shared.
                    activity.settings = new ArrayList<RemoteControlSettingItem>(offered.get(which).getConfig());
                    activity.adapter.setItems(activity.settings);
                    Logger.INSTANCE.log(activity.getString(R.string.load_config_ok) + " " + names[which]);
                    dialog.dismiss();
                })
                .create()
                .show());
    }

    @Override
    public void onFailure(Call<List<RemoteControlSetting>> call, Throwable t) {
        Logger.INSTANCE.log(activity.getString(R.string.online_config_failed));
    }
}
