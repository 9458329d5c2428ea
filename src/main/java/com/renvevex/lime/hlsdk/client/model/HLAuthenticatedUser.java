/*
 * Immutable record of a signed-in user, holding an id, a refresh token and enterprise, anonymous
 * and instant flags. The values are set once by one of four constructors and read through getters.
 */
package com.renvevex.lime.hlsdk.client.model;

public class HLAuthenticatedUser {
    private final String mUserId;
    private final String mRefreshToken;
    private final boolean mInEnterprise;
    private final boolean mIsAnonymous;
    private final boolean mIsInstant;

    /**
     * Builds a user that is neither anonymous nor instant.
     */
    public HLAuthenticatedUser(String userId, String refreshToken, boolean inEnterprise) {
        this(userId, refreshToken, inEnterprise, false, false);
    }

    public HLAuthenticatedUser(String userId, String refreshToken, boolean inEnterprise,
                               boolean isAnonymous, boolean isInstant) {
        this.mUserId = userId;
        this.mRefreshToken = refreshToken;
        this.mInEnterprise = inEnterprise;
        this.mIsAnonymous = isAnonymous;
        this.mIsInstant = isInstant;
    }

    /**
     * Builds an anonymous user with a null id and token, not in an enterprise and not instant.
     */
    public HLAuthenticatedUser() {
        this(null, null, false, true, false);
    }

    /**
     * Builds a user from a token alone: the id is null and every flag is false.
     */
    public HLAuthenticatedUser(String refreshToken) {
        this(null, refreshToken, false, false, false);
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public boolean inEnterprise() {
        return mInEnterprise;
    }

    public boolean isAnonymous() {
        return mIsAnonymous;
    }

    public boolean isInstant() {
        return mIsInstant;
    }

    public String getUserId() {
        return mUserId;
    }
}
