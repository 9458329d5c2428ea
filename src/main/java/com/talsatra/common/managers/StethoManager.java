package com.talsatra.common.managers;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import timber.log.Timber;

/**
 * Debug inspection of the app (Stetho) in debuggable builds. No registry here serves Stetho, so
 * this build starts no inspector and only says so.
 */
public class StethoManager {

    private StethoManager() {
    }

    public static void initStetho(Application application) {
        if ((application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            Timber.d("Stetho is not part of this build; no inspector started");
        }
    }
}
