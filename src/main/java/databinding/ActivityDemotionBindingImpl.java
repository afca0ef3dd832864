/*
 * Finds the six views of activity_demotion in the root by id and passes them in
 * ActivityDemotionBinding's parameter order. An id that is not in the layout leaves that field
 * null.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityDemotionBindingImpl extends ActivityDemotionBinding {
    public ActivityDemotionBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.btnSelectFirmware),
                root.findViewById(R.id.btnUpgrade),
                root.findViewById(R.id.tvTipMsg),
                root.findViewById(R.id.progressUpgrade),
                root.findViewById(R.id.tvFileName),
                root.findViewById(R.id.progressLoading));
    }
}
