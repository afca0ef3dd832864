/*
 * Stand-in, under the obfuscated name the app calls, for the version helper of an unnamed
 * library: this app's versionCode.
 */
package c.c.a.a.a;

import android.content.Context;
import android.content.pm.PackageManager;

public final class a {
    public static int a(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
