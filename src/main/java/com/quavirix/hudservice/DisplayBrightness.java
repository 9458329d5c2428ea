/*
 * Gson model with one public brightness level, bright_lvl, which toString prints as
 * DisplayBrightness{bright_lvl=N}.
 */
package com.quavirix.hudservice;

import com.google.gson.annotations.Expose;

public class DisplayBrightness {

    private static final String TAG = "[Six15]DisplayBrightness";

    @Expose
    public int bright_lvl;

    @Override
    public String toString()
    {
        return "DisplayBrightness{" +
                "bright_lvl=" + bright_lvl +
                '}';
    }
}
