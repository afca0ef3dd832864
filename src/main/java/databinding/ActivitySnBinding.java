/*
 * Holds the SN layout's six views as public final fields, assigned once in the constructor from
 * the subclass's lookups. Three are typed for text access (two TextViews and the EditText input),
 * and the other three stay plain Views, so only View methods reach them.
 */
package databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

/** Binding of layout activity_sn. */
public abstract class ActivitySnBinding extends ViewDataBinding {
    public final View queryButton;
    public final TextView snHexView;
    public final TextView snTextView;
    public final View writeButton;
    public final View debugView;
    public final EditText snInput;

    protected ActivitySnBinding(View queryButton, TextView snHexView, TextView snTextView, View writeButton, View debugView, EditText snInput) {
        this.queryButton = queryButton;
        this.snHexView = snHexView;
        this.snTextView = snTextView;
        this.writeButton = writeButton;
        this.debugView = debugView;
        this.snInput = snInput;
    }
}
