/*
 * Receives one string from the JSON key glassesToken through Gson; it stays null when the key is
 * absent.
 */
package com.talsatra.common.communication.userServerInterface.responses;

import com.google.gson.annotations.SerializedName;

public class GetGlassesTokenResponse {

    @SerializedName("glassesToken")
    private String mGlassesToken;

    public String getGlassesToken() {
        return mGlassesToken;
    }
}
