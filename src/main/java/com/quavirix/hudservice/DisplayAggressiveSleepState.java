/*
 * Gson model with two public flags, disp_aggressive_sleep and hw_enabled. toString prints them as,
 * for example, "disp_aggressive_sleep:true hw_enabled:false".
 */
package com.quavirix.hudservice;

import com.google.gson.annotations.Expose;

public class DisplayAggressiveSleepState {

    private static final String TAG = "[Six15]DisplayAggressiveSleepState";

    @Expose
    public boolean disp_aggressive_sleep;

    @Expose
    public boolean hw_enabled;

    @Override
    public String toString() {
        return String.format(
                "disp_aggressive_sleep:" + disp_aggressive_sleep
                        + " hw_enabled:" + hw_enabled
        );
    }
}
