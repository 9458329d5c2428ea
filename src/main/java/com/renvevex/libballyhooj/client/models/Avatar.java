/*
 * Describes an avatar image by URL, timestamp and a default flag, filled from JSON through the
 * serialized names or by its constructors. equals and hashCode treat two URLs carrying an S3
 * signature query as the same image when the part before '?' matches. Two avatars whose URLs are
 * both null or empty are equal whenever their default flags agree, whatever their timestamps.
 */
package com.renvevex.libballyhooj.client.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class Avatar implements Serializable {

    @SerializedName("url")
    private String mUrl;
    @SerializedName("timestamp")
    private Date mTimestamp;
    @SerializedName("default")
    private final boolean isDefault;

    /**
     * Produces the placeholder used elsewhere: default flag true, empty URL, no timestamp.
     */
    public Avatar() {
        this(true, "", null);
    }

    /**
     * This constructor also sets the default flag to true; only the three-argument constructor can
     * set it to false.
     */
    public Avatar(final String url,
                  final Date timestamp) {
        this(true, url, timestamp);
    }

    public Avatar(final boolean isDefault,
                  final String url,
                  final Date timestamp) {
        this.mUrl = url;
        this.mTimestamp = timestamp;
        this.isDefault = isDefault;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public Date getTimestamp() {
        return mTimestamp;
    }

    public void setTimestamp(Date mTimestamp) {
        this.mTimestamp = mTimestamp;
    }

    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Avatar avatar = (Avatar) o;
        // When both URLs are null or empty, timestamps are ignored and only the default flag
        // decides equality.
        if (TextUtils.isEmpty(mUrl) && TextUtils.isEmpty(avatar.mUrl)) {
            return isDefault == avatar.isDefault;
        }
        // Signed S3 URLs differ only in their query string, so compare the part before '?'
        boolean basicCheck = (mUrl != null
                && mUrl.contains("X-Amz-")
                && (mUrl.split("\\?").length == 2)
                && (avatar.mUrl != null)
                && avatar.mUrl.contains("X-Amz-")
                && (avatar.mUrl.split("\\?").length == 2));
        // Example: "a.png?X-Amz-Signature=1" and "a.png?X-Amz-Signature=2" both split into two
        // parts and compare as "a.png". A URL with a second '?' splits into three parts, so it
        // falls back to full-string comparison.
        return basicCheck
                ? (isDefault == avatar.isDefault
                    && Objects.equals(mUrl.split("\\?")[0], avatar.mUrl.split("\\?")[0])
                    && Objects.equals(mTimestamp, avatar.mTimestamp))
                :
                (isDefault == avatar.isDefault
                    && Objects.equals(mUrl, avatar.mUrl)
                    && Objects.equals(mTimestamp, avatar.mTimestamp));
    }

    @Override
    public int hashCode() {
        // Follows the same cases as equals. Empty URLs hash only the flag, and signed two-part
        // URLs hash only their part before '?', so avatars that equals treats as the same get the
        // same hash.
        if (TextUtils.isEmpty(mUrl)) {
            return Objects.hash(isDefault);
        }
        String url = (mUrl.contains("X-Amz-") && (mUrl.split("\\?").length == 2))
                ? mUrl.split("\\?")[0]
                : mUrl;
        return Objects.hash(url, mTimestamp, isDefault);
    }
}
