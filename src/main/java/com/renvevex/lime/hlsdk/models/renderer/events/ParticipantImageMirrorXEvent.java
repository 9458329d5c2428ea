/*
 * Immutable event pairing a participant id with an X-mirror flag; both values are set once in the
 * constructor and only read afterwards.
 */
package com.renvevex.lime.hlsdk.models.renderer.events;

public class ParticipantImageMirrorXEvent {
    private final String participantId;
    private final boolean mirrorX;

    public ParticipantImageMirrorXEvent(String newParticipantId, boolean newMirrorXValue) {
        participantId = newParticipantId;
        mirrorX = newMirrorXValue;
    }

    public String getParticipantId() { return participantId; }
    public boolean isMirrorX() { return mirrorX; }
}
