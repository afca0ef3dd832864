package databinding;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_main, which binds no views. */
public abstract class ActivityMainBinding extends ViewDataBinding {
}
