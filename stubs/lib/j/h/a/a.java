/*
 * Stand-in, under the obfuscated names the app calls, for a file-picker library that no registry
 * serves: a screen listing the files under external storage with the allowed extensions. The pick
 * comes back as a list of i.b under "extra_result_selection".
 */
package j.h.a;

import android.app.Activity;

public final class a {
    private a() {
    }

    /** A picker request for this activity. */
    public static f_2 a(Activity activity) {
        return new f_2(activity);
    }
}
