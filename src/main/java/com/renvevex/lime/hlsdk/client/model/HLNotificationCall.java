/*
 * Call request built from a notification. It carries the user id, the session and request ids, the
 * session token, and the requester's id, display name and avatar URL. Every value is set once in
 * the constructor and then only read through getters.
 */
package com.renvevex.lime.hlsdk.client.model;

import java.io.Serializable;

public class HLNotificationCall extends HLAbstractCall{
    /**
     * Typed as Serializable, so getUserId hands back whatever object was passed in, and callers
     * must cast it themselves.
     */
    private Serializable UserId;
    private String SessionId;
    private String RequesterId;
    private String RequesterDisplayName;
    private String RequesterAvatarUrl;
    private String SessionToken;
    private String RequestId;

    public HLNotificationCall(Serializable userId, String sessionId, String requesterId,
                              String requesterDisplayName, String requesterAvatarUrl,
                              String sessionToken, String requestId) {
        // Notification calls never start in the mini view.
        super(false);
        this.UserId = userId;
        this.SessionId = sessionId;
        this.RequesterId = requesterId;
        this.RequesterDisplayName = requesterDisplayName;
        this.RequesterAvatarUrl = requesterAvatarUrl;
        this.SessionToken = sessionToken;
        this.RequestId = requestId;
    }

    public Serializable getUserId() {
        return UserId;
    }

    public String getSessionId() {
        return SessionId;
    }

    public String getRequesterId() {
        return RequesterId;
    }

    public String getRequesterDisplayName() {
        return RequesterDisplayName;
    }

    public String getRequesterAvatarUrl() {
        return RequesterAvatarUrl;
    }

    public String getSessionToken() {
        return SessionToken;
    }

    public String getRequestId() {
        return RequestId;
    }

    @Override
    public Type getCallType() {
        return Type.NOTIFICATION;
    }
}
