package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * <p>Emitted when a photo lock has been denied. The denial reason is always {@link DenialReason#LOCKED}.</p>
 */
public class PhotoLockDeniedEvent extends AbstractPhotoLockEvent {

    /**
     * Every instance reports LOCKED. No constructor sets UNKNOWN.
     */
    private final DenialReason denialReason = DenialReason.LOCKED;

    public PhotoLockDeniedEvent(StateParticipant participant, PhotoLockType lockType) {
        super(participant, lockType);
    }

    public DenialReason getDenialReason() {
        return denialReason;
    }

    public enum DenialReason {
        UNKNOWN,
        LOCKED
    }
}
