package com.talsatra.common.views.customtypeface;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded from assets, each loaded once per process.
 */
public class Typefaces {

    private static final Map<String, Typeface> sCache = new HashMap<>();

    private Typefaces() {
    }

    /**
     * Throws when the asset is missing or not a font.
     */
    public static Typeface get(Context context, String asset) {
        synchronized (sCache) {
            Typeface typeface = sCache.get(asset);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), asset);
                sCache.put(asset, typeface);
            }
            return typeface;
        }
    }
}
