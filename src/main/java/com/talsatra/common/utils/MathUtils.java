/*
 * Decimal rounding helpers: floatCompare subtracts two values, each rounded to two decimals by
 * floatRound.
 */
package com.talsatra.common.utils;

public class MathUtils {

    public static float floatCompare(float value1, float value2) {
        return floatRound(value1) - floatRound(value2);
    }

    public static float floatRound(float value) {
        return (float) (Math.round(value * 100) / 100f);
    }

    public static double roundWithPrecision(double precision, int numberOfDecimalPlaces) {
        double power_of_ten = (int) Math.pow(10, numberOfDecimalPlaces);

        double d_val = precision;
        double d_power_of_ten = power_of_ten;
        // For (3.14159, 2): 314.159 rounds to 314, giving 3.14.
        return Math.round(d_val * d_power_of_ten) / d_power_of_ten;
    }
}
