/*
 * Extends the login payload with a network name, a password and a user id. The no-argument
 * constructor sets the login type to NAMED_USER. The other constructor takes the type from the
 * caller.
 */
package com.talsatra.common.entities.login;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class NetworkAndLoginData extends LoginData {

    private static final String DEFAULT_TYPE = LoginType.NAMED_USER;

    @SerializedName("network_name")
    private String mNetworkName;

    /**
     * Defaults to an empty string instead of null for instances built by the constructors.
     */
    @SerializedName("password")
    private String mNetworkPassword = "";

    @SerializedName("user_id")
    private int mUserId;

    public NetworkAndLoginData() {
        super(DEFAULT_TYPE);
    }

    public NetworkAndLoginData(String type) {
        super(type);
    }

    public void setNetworkName(String networkName) {
        this.mNetworkName = networkName;
    }

    public String getNetworkName() {
        return mNetworkName;
    }

    public String getNetworkPassword() {
        return mNetworkPassword;
    }

    public void setNetworkPassword(String networkPassword) {
        this.mNetworkPassword = networkPassword;
    }

    public void setUserId(int userId) {
        this.mUserId = userId;
    }

    public int getUserId() {
        return mUserId;
    }

    /**
     * True only when the network name is neither null nor empty. For example, both null and ""
     * give false.
     */
    public boolean hasNetworkConnectionData() {
        return !TextUtils.isEmpty(mNetworkName);
    }
}
