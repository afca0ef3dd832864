/*
 * Finds the six views by their ids in the inflated root and passes them in the parent's parameter
 * order; each lookup is cast to the parameter's type, so a view of another class fails here with
 * ClassCastException.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityUpdateControlBindingImpl extends ActivityUpdateControlBinding {
    public ActivityUpdateControlBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.progressUpdate),
                root.findViewById(R.id.tvFileName),
                root.findViewById(R.id.btnUpdate),
                root.findViewById(R.id.tvInfo),
                root.findViewById(R.id.btnReset),
                root.findViewById(R.id.progressLoading));
    }
}
