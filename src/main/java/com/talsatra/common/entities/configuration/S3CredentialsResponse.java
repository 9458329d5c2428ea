/*
 * Holds temporary S3 access credentials, signed-cookie values and a user id, parsed by Gson and
 * exposed through getters only.
 */
package com.talsatra.common.entities.configuration;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;

public class S3CredentialsResponse implements Serializable {

    @SerializedName("accessKeyId")
    private String mAccessKeyId;

    @SerializedName("secretAccessKey")
    private String mSecretAccessKey;

    @SerializedName("sessionToken")
    private String mSessionToken;

    @SerializedName("s3_cookie_policy")
    private String mCookiePolicy;

    /**
     * Boxed Long, so a missing key stays null and can be told apart from an explicit zero.
     */
    @SerializedName("s3_cookie_expiration")
    private Long mCookieExpirationDelay;

    @SerializedName("s3_cookie_signature")
    private String mCookieSignature;

    @SerializedName("s3_cookie_key_id")
    private String mCookieKeyId;

    /**
     * Primitive int, so a missing userId reads as 0.
     */
    @SerializedName("userId")
    private int mUserId;

    public String getCookieSignature() {
        return mCookieSignature;
    }
    public String getCookiePolicy() {
        return mCookiePolicy;
    }
    public String getCookieKeyId() {
        return mCookieKeyId;
    }

    // delay is received in seconds, returned in milliseconds
    public Long getCookieExpirationDelay() {
        // A missing expiration yields 0 ms rather than null. For example, a received 3600 returns
        // 3600000.
        if (mCookieExpirationDelay == null) {
            return 0L;
        } else return TimeUnit.SECONDS.toMillis(mCookieExpirationDelay);
    }

    public String getAccessKeyId() {
        return mAccessKeyId;
    }

    public String getSecretAccessKey() {
        return mSecretAccessKey;
    }

    public String getSessionToken() {
        return mSessionToken;
    }

    public int getUserId() {
        return mUserId;
    }
}
