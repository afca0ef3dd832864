package databinding;

import androidx.databinding.ViewDataBinding;

/** Binding of layout layout_signseekbar, which binds no views. */
public abstract class LayoutSignseekbarBinding extends ViewDataBinding {
}
