/*
 * Holds four spinners and two plain views of activity_key_lock_mode as final fields, set once by
 * the constructor. All four spinners share a type, so only the argument order, first through
 * fourth, decides which field gets which spinner. ActivityKeyLockModeBindingImpl must keep that
 * order.
 */
package databinding;

import android.view.View;
import android.widget.Spinner;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_key_lock_mode. */
public abstract class ActivityKeyLockModeBinding extends ViewDataBinding {
    public final Spinner firstSpinner;
    public final Spinner secondSpinner;
    public final Spinner thirdSpinner;
    public final Spinner fourthSpinner;
    public final View applyButton;
    public final View readButton;

    protected ActivityKeyLockModeBinding(Spinner firstSpinner, Spinner secondSpinner, Spinner thirdSpinner, Spinner fourthSpinner, View applyButton, View readButton) {
        this.firstSpinner = firstSpinner;
        this.secondSpinner = secondSpinner;
        this.thirdSpinner = thirdSpinner;
        this.fourthSpinner = fourthSpinner;
        this.applyButton = applyButton;
        this.readButton = readButton;
    }
}
