/*
 * Carries a renewed chat access token, an identifier and an expiration time, which Gson reads from
 * the keys accessToken, twilioIdentifier and expirationTime. Each field also has a setter.
 */
package com.talsatra.common.communication.userServerInterface.responses;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RenewChatTokenResponse implements Serializable {

	@SerializedName("accessToken")
	private String mAccessToken;

	@SerializedName("twilioIdentifier")
	private String mTwilioIdentifier;

    /**
     * A boxed Long, so a missing expirationTime stays null; this class does not fix the unit of
     * the value.
     */
    @SerializedName("expirationTime")
    private Long mExpirationTime;

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;
	}

	public String getTwilioIdentifier() {
		return mTwilioIdentifier;
	}

	public void setTwilioIdentifier(String twilioIdentifier) {
		this.mTwilioIdentifier = twilioIdentifier;
	}

    public Long getExpirationTime() {
        return mExpirationTime;
    }

    public void setExpirationTime(Long expirationTime) {
        this.mExpirationTime = expirationTime;
    }

    /**
     * The access token itself is included in the returned text, so any log of this string contains
     * it.
     */
    @Override
    public String toString() {
        return "RenewChatTokenResponse{" +
                "mAccessToken='" + mAccessToken + '\'' +
                ", mTwilioIdentifier='" + mTwilioIdentifier + '\'' +
                ", mExpirationTime=" + mExpirationTime +
                '}';
    }
}
