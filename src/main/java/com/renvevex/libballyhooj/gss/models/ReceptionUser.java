package com.renvevex.libballyhooj.gss.models;

/**
 * A user waiting in a session's reception room for the host to let them in.
 */
public class ReceptionUser {
    private final String userId;
    private final String displayName;
    private final String avatarUrl;
    private final String requestId;

    public ReceptionUser(String userId, String displayName, String avatarUrl, String requestId) {
        this.userId = userId;
        this.displayName = displayName;
        this.avatarUrl = avatarUrl;
        this.requestId = requestId;
    }

    public String getUserId() {
        return userId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
