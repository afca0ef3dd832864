/*
 * Binding for a layout with no bound views; its constructor keeps neither the component nor the
 * root.
 */
package databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;

public class ActivityRudderQuantityBindingImpl extends ActivityRudderQuantityBinding {
    public ActivityRudderQuantityBindingImpl(DataBindingComponent component, View root) {
    }
}
