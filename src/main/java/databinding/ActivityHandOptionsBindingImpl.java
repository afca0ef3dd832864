/*
 * The ids differ from the field names: buttonSave fills applyButton, buttonRead fills readButton,
 * and spinnerHands fills modeSpinner.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityHandOptionsBindingImpl extends ActivityHandOptionsBinding {
    public ActivityHandOptionsBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.buttonSave),
                root.findViewById(R.id.buttonRead),
                root.findViewById(R.id.spinnerHands));
    }
}
