package databinding;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_rudder_quantity, which binds no views. */
public abstract class ActivityRudderQuantityBinding extends ViewDataBinding {
}
