/*
 * Looks up R.id.recyclerView in the inflated root and passes it up; findViewById gives null if the
 * layout lacks that id.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityRemoteControlSettingBindingImpl extends ActivityRemoteControlSettingBinding {
    public ActivityRemoteControlSettingBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.recyclerView));
    }
}
