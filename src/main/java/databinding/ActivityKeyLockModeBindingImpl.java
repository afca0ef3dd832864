/*
 * Finds the six views of activity_key_lock_mode by ids matching the field names, in the order
 * ActivityKeyLockModeBinding expects. A missing id gives a null field.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityKeyLockModeBindingImpl extends ActivityKeyLockModeBinding {
    public ActivityKeyLockModeBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.firstSpinner),
                root.findViewById(R.id.secondSpinner),
                root.findViewById(R.id.thirdSpinner),
                root.findViewById(R.id.fourthSpinner),
                root.findViewById(R.id.applyButton),
                root.findViewById(R.id.readButton));
    }
}
