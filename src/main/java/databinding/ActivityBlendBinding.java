/*
 * Holds the activity_blend layout's switch and two plain views as final fields. The fields are set
 * once by the constructor, which ActivityBlendBindingImpl calls with views found in the root.
 */
package databinding;

import android.view.View;
import android.widget.CompoundButton;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_blend. */
public abstract class ActivityBlendBinding extends ViewDataBinding {
    public final CompoundButton switchView;
    public final View primaryView;
    public final View secondaryView;

    protected ActivityBlendBinding(CompoundButton switchView, View primaryView, View secondaryView) {
        this.switchView = switchView;
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
    }
}
