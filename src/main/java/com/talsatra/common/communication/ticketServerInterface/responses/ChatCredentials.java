/*
 * Holds a chat access token and its expiry, read by Gson from a response; both stay strings and
 * are null if their keys are missing.
 */
package com.talsatra.common.communication.ticketServerInterface.responses;

import com.google.gson.annotations.SerializedName;

public class ChatCredentials {

    @SerializedName("accessToken")
    private String mAccessToken;

    /**
     * Kept as raw text; nothing here parses it into a time.
     */
    @SerializedName("expirationTime")
    private String mExpirationTime;

    public String getExpirationTime() {
        return mExpirationTime;
    }

    public void setExpirationTime(String expirationTime) {
        mExpirationTime = expirationTime;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }
}
