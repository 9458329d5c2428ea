/*
 * Immutable record of one rejection: participant, session and user ids, the reason and the callee
 * name, each returned unchanged by its getter.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.RejectedReason;

/**
 * <p>Emitted when a participant has been rejected.</p>
 */
@SuppressWarnings("ALL")
public class ParticipantRejectedEvent {

    private final String mUserId;
    private final String mSessionId;
    private final String mParticipantId;
    private final RejectedReason mReason;
    private final String mCalleeName;

    // The third argument is accepted but not kept.
    public ParticipantRejectedEvent(String participantId, String sessionId, String unused, RejectedReason reason, String userId, String calleeName) {
        // Argument order differs from field order: participantId comes first and userId fifth.
        // Callers must match positions with care, since swapping two strings still compiles.
        this.mUserId = userId;
        this.mSessionId = sessionId;
        this.mParticipantId = participantId;
        this.mReason = reason;
        this.mCalleeName = calleeName;
    }

    public String getUserId() {
        return mUserId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getParticipantId() {
        return mParticipantId;
    }

    public RejectedReason getReason() {
        return mReason;
    }

    public String getCalleeName() {
        return mCalleeName;
    }

}
