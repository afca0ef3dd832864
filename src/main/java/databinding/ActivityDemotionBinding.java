/*
 * Holds the six views of activity_demotion as final fields, each set once by the constructor: two
 * buttons, two text views and two progress bars. The two progress bars and the two text views
 * share a type. Swapping either pair in a caller's argument list would still compile and bind the
 * wrong view, so callers must keep this parameter order.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_demotion. */
public abstract class ActivityDemotionBinding extends ViewDataBinding {
    public final Button btnSelectFirmware;
    public final Button btnUpgrade;
    public final TextView tvTipMsg;
    public final ProgressBar progressUpgrade;
    public final TextView tvFileName;
    public final ProgressBar progressLoading;

    protected ActivityDemotionBinding(Button btnSelectFirmware, Button btnUpgrade, TextView tvTipMsg, ProgressBar progressUpgrade, TextView tvFileName, ProgressBar progressLoading) {
        this.btnSelectFirmware = btnSelectFirmware;
        this.btnUpgrade = btnUpgrade;
        this.tvTipMsg = tvTipMsg;
        this.progressUpgrade = progressUpgrade;
        this.tvFileName = tvFileName;
        this.progressLoading = progressLoading;
    }
}
