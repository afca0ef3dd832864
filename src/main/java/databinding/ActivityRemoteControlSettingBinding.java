/*
 * Holds the one RecyclerView of the remote-control settings layout as a public final field, set
 * once by the subclass that finds it in the inflated root.
 */
package databinding;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_remote_control_setting. */
public abstract class ActivityRemoteControlSettingBinding extends ViewDataBinding {
    public final RecyclerView recyclerView;

    protected ActivityRemoteControlSettingBinding(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }
}
