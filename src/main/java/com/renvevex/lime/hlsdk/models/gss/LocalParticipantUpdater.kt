package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.StateParticipant

internal object LocalParticipantUpdater : (String?, StateParticipant) -> Unit {
    /**
     * Sets the given participant as the local participant if it matches.
     */
    override fun invoke(_unused: String?, participant: StateParticipant) {
        // The String argument is ignored; only the participant is used for the match.
        HLGssVideoManager.setLocalParticipantIfMatch(participant)
    }
}
