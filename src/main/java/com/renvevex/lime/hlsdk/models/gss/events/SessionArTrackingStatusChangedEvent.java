package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus;

/**
 * <p>Fired when the call leaves an ar tracking state and enters another.</p>
 */
public class SessionArTrackingStatusChangedEvent {

    /**
     * Carries only the status being entered. Listeners that need the previous status must track it
     * themselves.
     */
    private final SessionArTrackingStatus sessionArTrackingStatus;

    public SessionArTrackingStatusChangedEvent(SessionArTrackingStatus sessionArTrackingStatus) {
        this.sessionArTrackingStatus = sessionArTrackingStatus;
    }

    public SessionArTrackingStatus getSessionArTrackingStatus() {
        return sessionArTrackingStatus;
    }
}
