/*
 * Carries a login type and a temporary token, which Gson maps to the type and token keys.
 */
package com.talsatra.common.entities.login;

import com.google.gson.annotations.SerializedName;

public class LoginData {

    @SerializedName("type")
    private String mType;

    /**
     * Starts as an empty string, so instances built by the constructors return "" rather than null
     * until a setter changes it.
     */
    @SerializedName("token")
    private String mTempAuthToken = "";

    public LoginData() {}

    public LoginData(String type) {
        this.mType = type;
    }

    public String getTempAuthToken() {
        return mTempAuthToken;
    }

    public void setTempAuthToken(String tempAuthToken) {
        this.mTempAuthToken = tempAuthToken;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        this.mType = type;
    }
}
