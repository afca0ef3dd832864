/*
 * Holds library-wide state in static fields: an application Context set by init, and a Handler on
 * the main looper created on first request. init must run before getContext or getStringByRecouse,
 * both of which throw NullPointerException while no context is stored.
 */
package com.galbedex.devicehelper.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.internal.Intrinsics;

public final class LibKit {
    public static final LibKit INSTANCE = new LibKit();
    private static Handler handler;
    private static Context context;

    private LibKit() {
    }

    public final void init(Context context) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Keeping the application context rather than the given one avoids a static field pinning
        // an Activity.
        LibKit.context = context.getApplicationContext();
    }

    public final Handler getHandler() {
        if (null != handler) {
            return handler;
        } else {
            return handler = new Handler(Looper.getMainLooper());
        }
    }

    public final String getStringByRecouse(int res) {
        if (null != context) {
            return context.getString(res);
        } else {
            throw new NullPointerException();
        }
    }

    public final Context getContext() {
        if (null != context) {
            return context;
        } else {
            throw new NullPointerException();
        }
    }
}
