/*
 * Fills the SN binding from the inflated root by id, in the parent's parameter order.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivitySnBindingImpl extends ActivitySnBinding {
    public ActivitySnBindingImpl(DataBindingComponent component, View root) {
        // Field names differ from the ids: queryButton is buttonRead, snHexView is tvRead,
        // writeButton is buttonSave, debugView is viewSave and snInput is etSn.
        super(root.findViewById(R.id.buttonRead),
                root.findViewById(R.id.tvRead),
                root.findViewById(R.id.snTextView),
                root.findViewById(R.id.buttonSave),
                root.findViewById(R.id.viewSave),
                root.findViewById(R.id.etSn));
    }
}
