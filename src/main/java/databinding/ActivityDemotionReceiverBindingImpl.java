/*
 * Looks up each view of activity_demotion_receiver by an id named like its field and passes them
 * in the superclass's parameter order. A missing id leaves that field null.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

import com.galbedex.devicehelper.R;

public class ActivityDemotionReceiverBindingImpl extends ActivityDemotionReceiverBinding {
    public ActivityDemotionReceiverBindingImpl(DataBindingComponent component, View root) {
        super(root.findViewById(R.id.onlineButton),
                root.findViewById(R.id.updateButton),
                root.findViewById(R.id.progressBar),
                root.findViewById(R.id.selectedNameView),
                root.findViewById(R.id.loadingBar),
                root.findViewById(R.id.infoView));
    }
}
