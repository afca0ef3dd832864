/*
 * Stand-in for the AndroidX data-binding runtime, which is served only with the Android Gradle
 * plugin's code generator: the component that bindings may be given.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
