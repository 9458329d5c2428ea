/*
 * Offers only the static initStetho entry point; the private constructor keeps the class from
 * being instantiated.
 */
package com.talsatra.common.managers;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.facebook.stetho.Stetho;

/**
 * Debug inspection of the app (Stetho) in debuggable builds.
 */
public class StethoManager {

    private StethoManager() {
    }

    public static void initStetho(Application application) {
        // FLAG_DEBUGGABLE is a single bit in flags, so the AND isolates it, and builds without it
        // never reach Stetho.
        if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Stetho.initializeWithDefaults(application);
        }
    }
}
