/*
 * Keeps RemoteControlSettingActivity.settings in step with the adapter's row edits by storing each
 * changed record at its position.
 */
package app.shared.core.ui.activity;

import com.galbedex.devicehelper.bean.RemoteControlSettingItem;
import com.galbedex.devicehelper.ui.activity.RemoteControlSettingActivity;

import app.shared.core.ui.adapter.RemoteControlSettingAdapter;

/** Puts a row's edit into the screen's list, which the write command sends. */
public final class RemoteControlAdapterListener implements RemoteControlSettingAdapter.Listener {
    private final RemoteControlSettingActivity activity;

    public RemoteControlAdapterListener(RemoteControlSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemChanged(int position, RemoteControlSettingItem item) {
        // A position at or past the end of the list is ignored rather than added; e.g. position 12
        // of a 12-item list.
        if (position < activity.settings.size()) {
            activity.settings.set(position, item);
        }
    }
}
