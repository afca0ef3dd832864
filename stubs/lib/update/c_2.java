/*
 * Stand-in, under the obfuscated name the app calls, for an app-update dialog library that no
 * registry serves: it offers a newer APK (title, text, address) in a dialog on the current screen.
 * Downloading and installing the APK is the outside library's business and is not rebuilt.
 */
package update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();
    private static Activity current;

    private String apkUrl;
    private String title;
    private CharSequence text;

    /** Set up once with the application context; follows which screen is in front. */
    public static void a(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityResumed(Activity activity) { current = activity; }
            public void onActivityPaused(Activity activity) { if (current == activity) current = null; }
            public void onActivityCreated(Activity activity, Bundle bundle) { current = activity; }
            public void onActivityStarted(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
            public void onActivityDestroyed(Activity activity) { if (current == activity) current = null; }
        });
    }

    public static c_2 h() {
        return INSTANCE;
    }

    /** The APK address. */
    public c_2 a(String url) {
        apkUrl = url;
        return this;
    }

    /** The title. */
    public c_2 b(String title) {
        this.title = title;
        return this;
    }

    /** The text. */
    public c_2 a(CharSequence text) {
        this.text = text;
        return this;
    }

    /** Shows the offer on the current screen. */
    public void g() {
        if (current == null) {
            return;
        }
        new AlertDialog.Builder(current).setTitle(title).setMessage(text + "\n\n" + apkUrl)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
