/*
 * Subclass of ParticipantStreamChangedEvent carrying the participant that was removed, so code
 * handling the parent type also accepts this event.
 */
package com.renvevex.lime.hlsdk.models.gss.events;

import com.renvevex.libballyhooj.gss.models.StateParticipant;

public class ParticipantDeletedEvent extends ParticipantStreamChangedEvent {

    final StateParticipant mStateParticipant;

    public ParticipantDeletedEvent(StateParticipant stateParticipant) {
        this.mStateParticipant = stateParticipant;
    }

    public StateParticipant getStateParticipant() {
        return mStateParticipant;
    }

}
