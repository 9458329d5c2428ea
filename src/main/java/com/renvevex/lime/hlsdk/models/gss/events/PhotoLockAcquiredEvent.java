/*
 * Names the acquired case of a photo lock event; it adds no state and passes the participant and
 * lock type straight to the shared base.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.PhotoLockType;
import com.renvevex.libballyhooj.gss.models.StateParticipant;

/**
 * <p>Emitted when a photo lock has been acquired.</p>
 */
public class PhotoLockAcquiredEvent extends AbstractPhotoLockEvent {

    public PhotoLockAcquiredEvent(StateParticipant participant,
                                  PhotoLockType lockType) {
        super(participant, lockType);
    }
}
