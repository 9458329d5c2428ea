/*
 * Schema version 14 adds a per-participant video effect. Unlike version 10,
 * handleParticipantStateChange here lets the whole parent chain try a participant change first. It
 * claims a "video_effect" UPDATE only when that chain returns non-zero, and then turns the result
 * into 0. buildUpdateVideoEffectCommand produces the matching outgoing command.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

private const val SCHEMA_VERSION = 14

open class GssSessionStateSchema14(
    version: Int,
    docSharing: DocSharing,
    stateParticipants: Map<String, StateParticipant>,
    role: Role,
    telestration: Telestration,
    features: List<String>,
    disabledFeatures: List<String>,
    maxParticipantAllowed: Int,
    callQuality: HLCallQuality,
    screenSharing: ScreenSharing,
    lastSharedVideo: LastSharedVideo
) : GssSessionStateSchema13(
    version,
    docSharing,
    stateParticipants,
    role,
    telestration,
    features,
    disabledFeatures,
    maxParticipantAllowed,
    callQuality,
    screenSharing,
    lastSharedVideo
) {
    constructor(
        docSharing: DocSharing,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality,
        screenSharing: ScreenSharing,
        lastSharedVideo: LastSharedVideo
    ) : this(
        SCHEMA_VERSION,
        docSharing,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures,
        maxParticipantAllowed,
        callQuality,
        screenSharing,
        lastSharedVideo
    )

    override fun handleParticipantStateChange(
        listeners: GssStateChangedListeners,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        // A non-zero parent result means the change was not handled; a change the parent handled
        // returns 0 without this class looking at the path.
        var stateChangedResult = super.handleParticipantStateChange(listeners, brokenPath, command)
        if (stateChangedResult != 0) {
            // For path participants/p1/video_effect the split is [participants, p1, video_effect],
            // so size 3 passes the check and index 1 is the participant id.
            if (brokenPath.size > 2 && command.stateOperation == StateOperation.UPDATE) {
                if (brokenPath[2] == "video_effect") {
                    // The parameters must be an Int or this throws; a participant id with no
                    // stored participant is skipped, but the listener still fires.
                    updateStateParticipantVideoEffect(brokenPath[1], command.parameters as Int)
                    listeners.sessionStateChangedListener.onParticipantVideoEffectChanged(brokenPath[1], command.parameters as Int)
                    stateChangedResult = 0
                }
            }
        }

        return stateChangedResult
    }

    private fun updateStateParticipantVideoEffect(participantId: String, videoEffect: Int) {
        val stateParticipant = stateParticipants[participantId]
        if (stateParticipant != null) {
            stateParticipant.videoEffect = videoEffect
        }
    }

    /**
     * Unlike the version-10 builders, the Int itself is the parameters value, not a one-element
     * list, which matches the Int cast in handleParticipantStateChange.
     */
    override fun buildUpdateVideoEffectCommand(participantId: String, videoEffect: Int): GssStateCommand {
        return GssStateCommand(
            "participants/$participantId/video_effect",
            StateOperation.UPDATE,
            videoEffect
        )
    }
}
