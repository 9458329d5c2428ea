package com.renvevex.lime.hlsdk.misc.theme;

import android.content.Context;

/**
 * The app name as the theme holds it: a branded product name when one was set, else the app's
 * label.
 */
public class AppNameRepositoryImplementation implements AppNameRepository {
    private final Context context;

    public AppNameRepositoryImplementation(Context context) {
        this.context = context;
    }

    @Override
    public String getAppName() {
        return ThemeManager.getInstance().getAppName(context);
    }
}
