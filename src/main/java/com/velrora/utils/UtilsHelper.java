/*
 * Identifies specific devices by matching Build brand, manufacturer and model strings, comparing
 * brand and manufacturer ignoring case and checking the model by substring. Some of these checks
 * are combined into one group that SimpleCamera uses to choose a focus mode. isGlassesApp instead
 * compares the running app's package name.
 */
package com.velrora.utils;

import android.content.Context;
import android.os.Build;

import com.talsatra.common.BaseTalsaTraApplication;

public class UtilsHelper {
    public static boolean isLumus() {
        return Build.BRAND.equalsIgnoreCase("qcom") && Build.MODEL.contains("msm8974");
    }

    public static boolean isBT300() {
        return Build.BRAND.equalsIgnoreCase("moverio") && Build.MODEL.contains("EMBT3C");
    }

    public static boolean isBT350() {
        return Build.BRAND.equalsIgnoreCase("moverio") && Build.MODEL.contains("EMBT3S");
    }

    public static boolean isR7Odg() {
        // Unlike the other checks, this one matches on brand instead of model.
        return Build.MANUFACTURER.equalsIgnoreCase("Osterhout_Design_Group") && Build.BRAND.equalsIgnoreCase("R7");
    }

    public static boolean isRealWearHMT() {
        return Build.MANUFACTURER.equalsIgnoreCase("RealWear inc.") && Build.MODEL.contains("T1100");
    }

    public static boolean isLenovoA7600() {
        return Build.MANUFACTURER.equalsIgnoreCase("Lenovo") && Build.MODEL.contains("Lenovo A7600-H");
    }

    public static boolean isSamsungTabletT813() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL.contains("SM-T813");
    }

    public static boolean isSamsungTabletT580() {
        return Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.MODEL.contains("SM-T580");
    }

    public static boolean isVuzixM300() {
        return Build.MANUFACTURER.equalsIgnoreCase("vuzix") && Build.MODEL.contains("M300");
    }

    /**
     * True if any of the device checks above matches, including the Lenovo and Samsung tablet
     * models as well as the head-mounted ones.
     */
    public static boolean isUsingSupported720pGlasses() {
        return isLumus()
                || isR7Odg()
                || isBT300()
                || isBT350()
                || isLenovoA7600()
                || isRealWearHMT()
                || isSamsungTabletT813()
                || isSamsungTabletT580()
                || isVuzixM300();
    }


    public static boolean isGlassesApp() {
        Context context = BaseTalsaTraApplication.getContext().getApplicationContext();
        // Uses exact equality, so any other package name, including one with a suffix, gives
        // false.
        return context.getPackageName().equals("com.talsatra.glasses");
    }

}
