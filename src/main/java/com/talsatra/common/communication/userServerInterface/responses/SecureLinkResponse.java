/*
 * Receives one URL from the JSON key url through Gson; it is read-only and null when the key is
 * missing.
 */
package com.talsatra.common.communication.userServerInterface.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SecureLinkResponse implements Serializable {

    @SerializedName("url")
    private String mUrl;

    public String getUrl() {
        return mUrl;
    }
}
