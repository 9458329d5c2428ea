/*
 * Wraps Android resource lookups in static methods that read from one Resources object, taken from
 * the application context when the class loads. It also turns drawable resources into bitmaps.
 * Drawables are loaded through ContextCompat with the application context on each call. Vector
 * drawables from both getDrawableAsBitmap and the resource-id form of getVectorDrawableBitmap end
 * in the varargs getVectorDrawableBitmap, which paints them onto a fresh bitmap.
 */
package com.talsatra.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import com.talsatra.common.BaseTalsaTraApplication;

import java.util.Locale;

public class ResourcesManager {

    private static final String LOG_TAG = "ResourcesManager";

    /**
     * Captured once at class load, so BaseTalsaTraApplication.getContext() must already return a
     * context when any member here is first touched.
     */
    private static final Resources RESOURCES = BaseTalsaTraApplication.getContext().getResources();

    public static int currentOrientation() {
        return RESOURCES.getConfiguration().orientation;
    }

    public static String getString(final int textKey) {
        return RESOURCES.getString(textKey);
    }

    public static String getString(final int textKey, final Object... args) {
        return RESOURCES.getString(textKey, args);
    }

    /**
     * Formats with the device's default locale rather than a resource, so "%.1f" with 2.5 gives
     * "2.5" or "2,5" depending on that locale.
     */
    public static String getString(final String format, final Object... args) {
        return String.format(Locale.getDefault(), format, args);
    }

    public static String[] getStringArr(final int arrayKey) {
        return RESOURCES.getStringArray(arrayKey);
    }

    public static int getColor(final int colorKey) {
        return RESOURCES.getColor(colorKey);
    }

    /**
     * Converts the dimension to whole pixels by rounding, and a non-zero size never rounds down to
     * 0.
     */
    public static int getDimensionPixelSize(final int key) {
        return RESOURCES.getDimensionPixelSize(key);
    }

    public static float getDisplayMetricsDensity() {
        return RESOURCES.getDisplayMetrics().density;
    }

    public static String getQuantityString(int id, int quantity, Object... formatArgs) {
        return RESOURCES.getQuantityString(id, quantity, formatArgs);
    }

    public static int getIntResource(final int key) {
        return RESOURCES.getInteger(key);
    }

    /**
     * Passing true resolves resource references first. getFloat then reads the raw data as a
     * float, so the resource must be declared as a float value.
     */
    public static float getFloatResource(final int resId) {
        final TypedValue value = new TypedValue();
        RESOURCES.getValue(resId, value, true);
        return value.getFloat();
    }

    public static Bitmap getDrawableAsBitmap(int drawableResId) {
        Context context = BaseTalsaTraApplication.getContext();
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);

        return getBitmapFromDrawable(drawable);
    }

    /**
     * A BitmapDrawable yields the bitmap it already holds. A VectorDrawable is rendered at its
     * intrinsic size into a new bitmap. Any other type, and null, is logged and gives null.
     */
    public static Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap map = null;

        if(drawable instanceof BitmapDrawable) {
            map = ((BitmapDrawable) drawable).getBitmap();

        } else if(drawable instanceof VectorDrawable) {
            map = getVectorDrawableBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), drawable);

        } else {
            Log.e(LOG_TAG, "Unsupported drawable type: " + drawable);
        }

        return map;
    }

    /**
     * Each drawable is stretched to the full canvas and drawn in argument order, so later ones
     * paint over earlier ones, and each keeps the new bounds afterwards. ARGB_8888 takes 4 bytes
     * per pixel, so 100 by 100 takes 40,000 bytes. Width and height must be positive for
     * createBitmap.
     */
    public static Bitmap getVectorDrawableBitmap(int width, int height, Drawable... drawables) {
        Bitmap drawableResBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);

        Canvas iconCanvas = new Canvas(drawableResBitmap);

        for(Drawable drawable : drawables) {
            drawable.setBounds(0, 0, iconCanvas.getWidth(), iconCanvas.getHeight());
            drawable.draw(iconCanvas);
        }

        return drawableResBitmap;
    }

    public static Bitmap getVectorDrawableBitmap(int drawableResId, int width, int height, int tintColor) {
        Bitmap drawableResBitmap = null;
        Context context = BaseTalsaTraApplication.getContext();
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);

        if(drawable instanceof VectorDrawable) {
            // A tint of 0 means no tint is applied, so fully transparent black can't be used as a
            // tint.
            if(tintColor != 0) {
                drawable.setTint(tintColor);
            }

            drawableResBitmap = getVectorDrawableBitmap(width, height, drawable);

        } else {
            Log.e(LOG_TAG, "getVectorDrawableBitmap. Not a vector drawable: " + drawable);
        }

        return drawableResBitmap;
    }

    public static Drawable getResourceDrawable(final int drawableRes) {
        final Context context = BaseTalsaTraApplication.getContext();
        return ContextCompat.getDrawable(context, drawableRes);
    }

    public static Resources getResources() {
        return RESOURCES;
    }

    /**
     * Looks the name up among the framework's own view ids. A result of 0 means no such id exists.
     */
    public static int getAndroidIdentifier(String androidId) {
        return RESOURCES.getIdentifier(androidId, "id", "android");
    }
}
