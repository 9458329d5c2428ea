package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode;

/**
 * <p>Fired when the call leaves a telestration state and enters another.</p>
 */
public class SessionTelestrationModeChangedEvent {

    /**
     * Carries only the mode being entered. Listeners that need the previous mode must track it
     * themselves.
     */
    private final SessionTelestrationMode sessionTelestrationMode;

    public SessionTelestrationModeChangedEvent(SessionTelestrationMode sessionTelestrationMode) {
        this.sessionTelestrationMode = sessionTelestrationMode;
    }

    public SessionTelestrationMode getSessionTelestrationMode() {
        return sessionTelestrationMode;
    }
}
