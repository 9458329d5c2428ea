package com.renvevex.lime.zebracamera;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.quavirix.hudservice.Constants;

import java.util.List;

/**
 * Looks up the Six15 HUD service app, which links the ST1 head-up display to this device.
 */
public final class HudUtils {

    private HudUtils() {
    }

    public static boolean isSix15AppInstalled(Context context) {
        return getServicePackage(context) != null;
    }

    /**
     * The package of the installed app that serves {@link Constants#ACTION_HUD_SERVICE}, or null.
     */
    static String getServicePackage(Context context) {
        List<ResolveInfo> services = context.getPackageManager()
                .queryIntentServices(new Intent(Constants.ACTION_HUD_SERVICE), 0);
        return services.isEmpty() ? null : services.get(0).serviceInfo.packageName;
    }
}
