package com.talsatra.common.entities.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Security settings from the server. The password rule is a regex string with a readable
 * description, and two-way auth stays false when its key is absent.
 */
public class SecurityConfig implements Serializable {

    // bucket security level
    @SerializedName("bucketSecurityLevel")
    private String mBucketSecurityLevel;

    // regex used to validate password
    @SerializedName("regexPattern")
    private String mRegexPattern;

    // description of the validation regex
    @SerializedName("passwordDescription")
    private String mPasswordDescription;

    // is active two way authentication
    @SerializedName("activeTwoWayAuth")
    private boolean mActiveTwoWayAuth;

    public String getBucketSecurityLevel() {
        return mBucketSecurityLevel;
    }

    public String getRegexPattern() {
        return mRegexPattern;
    }

    public String getPasswordDescription() {
        return mPasswordDescription;
    }

    public boolean isActiveTwoWayAuth() {
        return mActiveTwoWayAuth;
    }
}
