/*
 * Stand-in for the file-picker library (obfuscated name kept): the request builder.
 */
package j.h.a;

import android.app.Activity;
import android.content.Intent;

public final class f_2 {
    private final Activity activity;
    public final PickerOptions b = new PickerOptions();

    f_2(Activity activity) {
        this.activity = activity;
    }

    /** Files only: folders are walked, not offered. */
    public f_2 a() {
        b.filesOnly = true;
        return this;
    }

    /** The sort order: 0 by name, otherwise newest first. */
    public f_2 b(int order) {
        b.order = order;
        return this;
    }

    /** Opens the picking screen; its result comes to onActivityResult under the request code b.g. */
    public void c() {
        activity.startActivityForResult(new Intent(activity, PickerActivity.class).putExtra(PickerActivity.OPTIONS, b), b.g);
    }
}
