/*
 * Gson model with one text field bound to the JSON key "term"; the field stays null until it is
 * set or deserialized.
 */
package com.quavirix.hudservice;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class DebugMessage {
    private static final String TAG = "DebugMessage";
    @Expose
    @SerializedName("term")
    private  String term = null;

    public void setterm(String term) {
        this.term = term;
    }


    public String getterm()
    {
        return this.term;
    }

}
