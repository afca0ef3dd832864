/*
 * Holds two clickable views and the mode spinner of activity_hand_options as final fields, set
 * once by ActivityHandOptionsBindingImpl through the constructor.
 */
package databinding;

import android.view.View;
import android.widget.Spinner;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_hand_options. */
public abstract class ActivityHandOptionsBinding extends ViewDataBinding {
    public final View applyButton;
    public final View readButton;
    public final Spinner modeSpinner;

    protected ActivityHandOptionsBinding(View applyButton, View readButton, Spinner modeSpinner) {
        this.applyButton = applyButton;
        this.readButton = readButton;
        this.modeSpinner = modeSpinner;
    }
}
