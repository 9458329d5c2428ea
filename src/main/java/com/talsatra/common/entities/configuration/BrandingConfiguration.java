/*
 * Holds branding values that Gson parses from the JSON keys named in each @SerializedName. Callers
 * read them through getters. Only color, text color and app name also have setters, so logo, login
 * color and terms of use keep their parsed values.
 */
package com.talsatra.common.entities.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Implements Serializable, so every field must stay a serializable type for instances to be
 * written with Java serialization.
 */
public class BrandingConfiguration implements Serializable {

    // hex color
    @SerializedName("color")
    private String mColor;

    // hex text color
    @SerializedName("textColor")
    private String mTextColor;

    // application name
    @SerializedName("appName")
    private String mAppName;

    // logo url for branding configuration
    @SerializedName("logo")
    private String mLogo;

    // login header color hex
    @SerializedName("loginColor")
    private String mLoginColor;

    // url for branding "terms of use"
    @SerializedName("termsOfUse")
    private String mTermsOfUse;

    public String getLogo() {
        return mLogo;
    }

    public String getColor() {
        return mColor;
    }

    /**
     * Replaces the parsed value as given; nothing here checks that the string is a valid hex
     * color.
     */
    public void setColor(String color) {
        mColor = color;
    }

    public String getTextColor() {
        return mTextColor;
    }

    public void setTextColor(String textColor) {
        mTextColor = textColor;
    }

    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String mAppName) {
        this.mAppName = mAppName;
    }

    public String getLoginColor() {
        return mLoginColor;
    }

    public String getTermsOfUse() {
        return mTermsOfUse;
    }
}
