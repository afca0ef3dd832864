/*
 * Holds the update-receiver layout's six views as public final fields set once by the constructor.
 * Only btnUpdate, pbUpgrade and the two text views carry widget types; btnCheck and pbLoading are
 * plain Views, so callers reach only View methods such as visibility and clicks on them.
 */
package databinding;

import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_update_receiver. */
public abstract class ActivityUpdateReceiverBinding extends ViewDataBinding {
    public final View btnCheck;
    public final Button btnUpdate;
    public final View pbLoading;
    public final TextView tvInfo;
    public final ProgressBar pbUpgrade;
    public final TextView tvFileName;

    protected ActivityUpdateReceiverBinding(View btnCheck, Button btnUpdate, View pbLoading, TextView tvInfo, ProgressBar pbUpgrade, TextView tvFileName) {
        this.btnCheck = btnCheck;
        this.btnUpdate = btnUpdate;
        this.pbLoading = pbLoading;
        this.tvInfo = tvInfo;
        this.pbUpgrade = pbUpgrade;
        this.tvFileName = tvFileName;
    }
}
