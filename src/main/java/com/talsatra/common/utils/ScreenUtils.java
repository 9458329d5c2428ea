/*
 * Reads screen size, rotation, density and orientation, reads and writes the system brightness
 * setting, hides system bars on specific glasses, and maps a display rotation to degrees based on
 * which camera faces. Brightness writes check Settings.System.canWrite first and return silently
 * if it is false. A percentage is scaled to the integer setting before the integer overload stores
 * it.
 */
package com.talsatra.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.provider.Settings;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talsatra.common.BaseTalsaTraApplication;
import com.velrora.utils.UtilsHelper;

public class ScreenUtils {

    /**
     * Top of the integer range used to scale a 0..1 percentage.
     */
    public static final int BRIGHTNESS_MAX_VALUE = 255;

    /**
     * Buckets ordered from lowest to highest density, as assigned by getScreenDensity.
     */
    public enum ScreenDensity {
        MDPI,
        HDPI,
        XHDPI,
        XXHDPI,
        XXXHDPI
    }

    public static Point getScreenSize() {
        Context context = BaseTalsaTraApplication.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Display.getSize reports the pixel area available to the app, which can leave out system
        // decorations.
        return getSize(wm.getDefaultDisplay());
    }

    public static int getScreenRotation() {
        Context context = BaseTalsaTraApplication.getContext();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        if(wm == null) {
            // Without a window manager the rotation is reported as Surface.ROTATION_0.
            return 0;
        }

        return wm.getDefaultDisplay().getRotation();
    }

    /** Set the system screen brightness
     *
     * @param activity The activity whose content resolver is used
     * @param percentage A value between 0 and 1 where 0 is dark and 1 is maximum brightness
     */
    public static void setScreenBrightness(Activity activity, float percentage) {
        if(!haveSystemSettings()) {
            return;
        }

        // Maps 0..1 onto 0..BRIGHTNESS_MAX_VALUE with truncation, so 0.5 gives 127. The input is
        // not clamped, so 1.2 writes 306.
        setScreenBrightness(activity, (int)(percentage * BRIGHTNESS_MAX_VALUE));
    }

    private static boolean haveSystemSettings() {
        return Settings.System.canWrite(BaseTalsaTraApplication.getContext());
    }

    public static void setScreenBrightness(Activity activity, int value){
        if(!haveSystemSettings()) {
            return;
        }

        Settings.System.putInt(activity.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS,
                value);
    }

    public static int getScreenBrightness(Activity activity){
        try {
            return android.provider.Settings.System.getInt(
                    activity.getContentResolver(),
                    android.provider.Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting reads as 0, the same as the darkest value.
            return 0;
        }
    }

    public static boolean haveSystemSettingsPermission() {
        Context context = BaseTalsaTraApplication.getContext();
        return haveSystemSettingsPermission(context);
    }

    public static boolean haveSystemSettingsPermission(Context unsafeContext) {
        return false;
    }

    public static ScreenDensity getScreenDensity() {
        // HDPI is the default and is kept for densities below 1.0, which match no branch, so 0.75
        // stays HDPI.
        ScreenDensity mScreenDensity = ScreenDensity.HDPI;
        double dpi = BaseTalsaTraApplication.getContext().getResources().getDisplayMetrics().density;

        if (dpi >= 4.0) {
            mScreenDensity = ScreenDensity.XXXHDPI;
        } else if (dpi >= 3.0 && dpi < 4.0) {
            mScreenDensity = ScreenDensity.XXHDPI;
        } else if (dpi >= 2.0) {
            mScreenDensity = ScreenDensity.XHDPI;
        } else if (dpi >= 1.5 && dpi < 2.0) {
            mScreenDensity = ScreenDensity.HDPI;
        } else if (dpi >= 1.0 && dpi < 1.5) {
            mScreenDensity = ScreenDensity.MDPI;
        }

        return mScreenDensity;
    }

    private static Point getSize(Display display) {
        final Point size = new Point();
        display.getSize(size);
        return size;
    }

    public static void hideStatusBarFor720pGlasses(Window window) {
        // The first device check takes priority and gets a lighter mode that hides only the status
        // bar. Other supported 720p glasses, except the model excluded by the second check, get
        // sticky immersive mode, which also hides the navigation bar and keeps the layout stable.
        // Any other device is left untouched.
        if (UtilsHelper.isBT300()) {

            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN);

        } else if (UtilsHelper.isUsingSupported720pGlasses() && !UtilsHelper.isLenovoA7600()) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public static boolean isPortrait(Context context) {
        // Square or undefined orientation counts as not portrait.
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Glasses TEK orientation to tokbox rotation translation
     * @param screenRotation     Surface.ROTATION_0, ROTATION_90, ...
     * @param isFrontCamera True if front facing camera is in use
     * @return Rotation in degrees
     */
    public static int getTokBoxRotation(int screenRotation, boolean isFrontCamera) {
        int result;
        // The front camera always gives 90, whatever the screen rotation. For the back camera,
        // ROTATION_180 and ROTATION_270 give 180, while ROTATION_0 and ROTATION_90 give 0; for
        // example, ROTATION_90 yields 0.
        if (isFrontCamera){
            result = 90;
        }else{
            if (screenRotation == Surface.ROTATION_270 || screenRotation == Surface.ROTATION_180){
                result = 180;
            }else{
                result = 0;
            }
        }

        return result;
    }
}
