/*
 * Holds the six views of activity_demotion_receiver as final fields, set once by the constructor.
 * These are two buttons, two progress bars and two text views. Parameters of the same type, such
 * as progressBar and loadingBar, can be swapped without a compile error, so the order used by
 * ActivityDemotionReceiverBindingImpl must match this signature.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_demotion_receiver. */
public abstract class ActivityDemotionReceiverBinding extends ViewDataBinding {
    public final Button onlineButton;
    public final Button updateButton;
    public final ProgressBar progressBar;
    public final TextView selectedNameView;
    public final ProgressBar loadingBar;
    public final TextView infoView;

    protected ActivityDemotionReceiverBinding(Button onlineButton, Button updateButton, ProgressBar progressBar, TextView selectedNameView, ProgressBar loadingBar, TextView infoView) {
        this.onlineButton = onlineButton;
        this.updateButton = updateButton;
        this.progressBar = progressBar;
        this.selectedNameView = selectedNameView;
        this.loadingBar = loadingBar;
        this.infoView = infoView;
    }
}
