/*
 * Runs once per process before any activity: LibKit gets the application context and its handler
 * is requested, then c_2.a receives the same context.
 */
package com.galbedex.devicehelper;

import android.app.Application;

import com.galbedex.devicehelper.utils.LibKit;

import update.c_2;

public class MyAPP extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        LibKit.INSTANCE.init(getApplicationContext());
        LibKit.INSTANCE.getHandler();
        c_2.a(getApplicationContext());
    }

}
