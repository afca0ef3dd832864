/*
 * Looks up each of the six views by the id of the same name in the inflated root and passes them
 * in constructor order; a missing id yields null and a view of the wrong class a
 * ClassCastException.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityUpdateReceiverBindingImpl extends ActivityUpdateReceiverBinding {
    public ActivityUpdateReceiverBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.btnCheck),
                root.findViewById(R.id.btnUpdate),
                root.findViewById(R.id.pbLoading),
                root.findViewById(R.id.tvInfo),
                root.findViewById(R.id.pbUpgrade),
                root.findViewById(R.id.tvFileName));
    }
}
