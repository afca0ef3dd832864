/*
 * Builds the receiver-settings binding by finding five views by id in the inflated root and
 * passing them, in this order, to the parent constructor; a missing id passes null.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityReceiverSettingsBindingImpl extends ActivityReceiverSettingsBinding {
    public ActivityReceiverSettingsBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.queryButton),
                root.findViewById(R.id.sendButton),
                root.findViewById(R.id.renameButton),
                root.findViewById(R.id.spinnerFirst),
                root.findViewById(R.id.spinnerSecond));
    }
}
