/*
 * Converts between density-independent pixels and pixels with the application's display metrics,
 * and rescales byte or gigabyte amounts into other binary units. The size conversions use switch
 * fall-through to divide or multiply by 1024 once per step between units.
 */
package com.talsatra.common.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.talsatra.common.BaseTalsaTraApplication;

public class UnitConvertor {

    public static int dpToPx(int dp) {
        // Delegates so both names give the same TypedValue-based, rounded result.
        return notBuggyDpToPx(dp);
    }

    public static int notBuggyDpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
            dp, BaseTalsaTraApplication.getContext().getResources().getDisplayMetrics()));
    }

    public int pxToDp(int px) {
        // Divides by the density relative to the 160 dpi baseline; at 480 dpi, 300 px gives 100
        // dp.
        return Math.round(px /
            (BaseTalsaTraApplication.getContext().getResources().getDisplayMetrics().densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
    }

    public static double convertBytesIntoSize(double value, String unit) {
        // Falls through from the requested unit down to bytes, so "GB" divides three times and
        // 3,221,225,472 bytes gives 3.0. An unknown unit returns the value unchanged, and a null
        // unit throws NullPointerException.
        switch (unit) {
            case "TB":
                value /= 1024;
            case "GB":
                value /= 1024;
            case "MB":
                value /= 1024;
            case "KB":
                value /= 1024;
            case "B":
                break;
        }
        return value;
    }

    public static double convertGBIntoSize(double value, String unit) {
        // "TB" divides once and stops; "B" falls through all three multiplications, so 2 GB gives
        // 2,147,483,648. "GB" or an unknown unit returns the value unchanged.
        switch (unit) {
            case "TB":
                value /= 1024;
                break;
            case "B":
                value *= 1024;
            case "KB":
                value *= 1024;
            case "MB":
                value *= 1024;
        }
        return value;
    }


}
