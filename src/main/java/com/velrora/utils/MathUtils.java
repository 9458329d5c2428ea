package com.velrora.utils;

public class MathUtils {
    /**
     * Rounds half up to the given number of decimals. Example: 2.0736 with 2 gives 207.36, then
     * 207, then 2.07. The float result is only the nearest float to that decimal.
     */
    public static float formatFloat(float val, int decimalPlaces) {
        float order = (float)Math.pow(10.0D, decimalPlaces);
        val *= order;
        val = Math.round(val);
        return val / order;
    }

    public static boolean isInteger(float val) {
        // Math.round(float) returns an int, which is widened back to float for the comparison.
        return val == Math.round(val);
    }
}
