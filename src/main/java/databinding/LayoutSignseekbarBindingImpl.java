/*
 * Binding for a layout with no bound views; the constructor stores nothing it receives.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class LayoutSignseekbarBindingImpl extends LayoutSignseekbarBinding {
    public LayoutSignseekbarBindingImpl(DataBindingComponent component, View root) {
    }
}
