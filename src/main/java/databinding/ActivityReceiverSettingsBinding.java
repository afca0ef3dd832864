/*
 * Holds three plain views and two spinners of activity_receiver_settings as final fields, set once
 * by the constructor. The three views and the two spinners can each be reordered without a compile
 * error, so the argument order alone decides which field holds which view.
 */
package databinding;

import android.view.View;
import android.widget.Spinner;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_receiver_settings. */
public abstract class ActivityReceiverSettingsBinding extends ViewDataBinding {
    public final View queryButton;
    public final View sendButton;
    public final View renameButton;
    public final Spinner spinnerFirst;
    public final Spinner spinnerSecond;

    protected ActivityReceiverSettingsBinding(View queryButton, View sendButton, View renameButton, Spinner spinnerFirst, Spinner spinnerSecond) {
        this.queryButton = queryButton;
        this.sendButton = sendButton;
        this.renameButton = renameButton;
        this.spinnerFirst = spinnerFirst;
        this.spinnerSecond = spinnerSecond;
    }
}
