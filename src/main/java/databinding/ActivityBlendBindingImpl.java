/*
 * Looks up the three views of activity_blend by id in the root and passes them to
 * ActivityBlendBinding; an id not found gives a null field.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityBlendBindingImpl extends ActivityBlendBinding {
    public ActivityBlendBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.switchView),
                root.findViewById(R.id.primaryView),
                root.findViewById(R.id.secondaryView));
    }
}
