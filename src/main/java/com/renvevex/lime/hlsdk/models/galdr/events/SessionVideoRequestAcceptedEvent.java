/*
 * Immutable record of an accepted video request: a user id, the session id and the acceptor's id,
 * all fixed at construction.
 */
package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

public class SessionVideoRequestAcceptedEvent {
    /**
     * Typed as Serializable, so the user id may be any serializable value, such as a String or an
     * Integer.
     */
    private final Serializable userId;
    private final String galdrSessionId;
    private final String acceptorId;

    public SessionVideoRequestAcceptedEvent(
            Serializable userId, String galdrSessionId, String acceptorId) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.acceptorId = acceptorId;
    }

    public Serializable getUserId() {
        return userId;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }

    public String getAcceptorId() {
        return acceptorId;
    }
}
