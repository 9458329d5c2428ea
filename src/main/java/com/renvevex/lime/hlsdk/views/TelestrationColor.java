/*
 * Defines four fixed telestration colors. Each pairs a hex RGB string with an Android color
 * resource and a display name, and the three getters return these.
 */
package com.renvevex.lime.hlsdk.views;

import com.renvevex.lime.hlsdk.R;

public enum TelestrationColor {

    RED("#FF0000", R.color.telestration_red, "RedColor"),
    GREEN("#00FF00", R.color.telestration_green, "GreenColor"),
    YELLOW("#FFFF00", R.color.telestration_yellow, "YellowColor"),
    BLUE("#0000FF", R.color.telestration_blue, "BlueColor");

    final String colorString;
    final String colorName;
    final int colorResource;

    /**
     * Arguments arrive as hex string, resource id, then name, matching the order in the constant
     * declarations above.
     */
    TelestrationColor(String colorValue, int colorResource, String colorName) {
        this.colorString = colorValue;
        this.colorResource = colorResource;
        this.colorName = colorName;
    }

    public String getColorString() {
        return this.colorString;
    }

    public String getColorName() {
        return this.colorName;
    }

    public int getColorResource() {
        return this.colorResource;
    }
}
