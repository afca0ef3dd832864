/*
 * Holds the update-control layout's six views as public final fields, set once in the constructor:
 * two ProgressBars (progressUpdate and progressLoading), two Buttons and two TextViews. The
 * subclass supplies them in constructor order, so swapping two arguments of the same type would
 * still compile and bind the wrong view.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_update_control. */
public abstract class ActivityUpdateControlBinding extends ViewDataBinding {
    public final ProgressBar progressUpdate;
    public final TextView tvFileName;
    public final Button btnUpdate;
    public final TextView tvInfo;
    public final Button btnReset;
    public final ProgressBar progressLoading;

    protected ActivityUpdateControlBinding(ProgressBar progressUpdate, TextView tvFileName, Button btnUpdate, TextView tvInfo, Button btnReset, ProgressBar progressLoading) {
        this.progressUpdate = progressUpdate;
        this.tvFileName = tvFileName;
        this.btnUpdate = btnUpdate;
        this.tvInfo = tvInfo;
        this.btnReset = btnReset;
        this.progressLoading = progressLoading;
    }
}
