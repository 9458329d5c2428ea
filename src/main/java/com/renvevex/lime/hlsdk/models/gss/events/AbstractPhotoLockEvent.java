/*
 * Immutable base for photo lock events: subclasses pass the participant and lock type to the
 * protected constructor, and the getters return them unchanged.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * <p>Base for photo lock events, carrying the participant and the lock type.</p>
 */
abstract class AbstractPhotoLockEvent {

    private final StateParticipant participant;
    private final PhotoLockType lockType;

    /**
     * Arguments are stored as given, with no null checks.
     */
    protected AbstractPhotoLockEvent(StateParticipant participant, PhotoLockType lockType) {
        this.participant = participant;
        this.lockType = lockType;
    }

    public StateParticipant getParticipant() {
        return participant;
    }

    public PhotoLockType getLockType() {
        return lockType;
    }
}
