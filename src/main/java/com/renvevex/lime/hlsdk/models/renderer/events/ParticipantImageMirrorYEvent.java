/*
 * Immutable event pairing a participant id with a Y-mirror flag; both values are set once in the
 * constructor and only read afterwards.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

public class ParticipantImageMirrorYEvent {
    private final String participantId;
    private final boolean mirrorY;

    public ParticipantImageMirrorYEvent(String newParticipantId, boolean newMirrorYValue) {
        participantId = newParticipantId;
        mirrorY = newMirrorYValue;
    }

    public String getParticipantId() { return participantId; }
    public boolean isMirrorY() { return mirrorY; }
}
