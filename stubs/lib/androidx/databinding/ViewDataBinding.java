/*
 * Stand-in for the AndroidX data-binding runtime: the base of every binding.
 */
package androidx.databinding;

public abstract class ViewDataBinding {
}
