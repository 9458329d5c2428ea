package com.renvevex.lime.hlsdk.models.galdr.events;

import java.io.Serializable;

/**
 * The server's notice that a video request of a session was canceled by its sender.
 */
public class SessionVideoRequestCanceledEvent {
    private final Serializable userId;
    private final String galdrSessionId;
    private final String cancelerId;
    private final String requestId;

    public SessionVideoRequestCanceledEvent(Serializable userId, String galdrSessionId, String cancelerId,
                                            String requestId) {
        this.userId = userId;
        this.galdrSessionId = galdrSessionId;
        this.cancelerId = cancelerId;
        this.requestId = requestId;
    }

    public String getGaldrSessionId() {
        return galdrSessionId;
    }
}
