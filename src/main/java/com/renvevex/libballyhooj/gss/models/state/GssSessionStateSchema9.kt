/*
 * Extends schema 8 with a stored maximum participant count, handling of per-participant field
 * updates, a mic command builder, and a check for the call-center feature. Participant commands
 * arrive with the path already split into segments. When the field is recognised, the operation is
 * UPDATE and the participant is known, the participant is updated, the session listener is
 * notified, and the handler returns 0. Every other command falls through to the superclass
 * handler.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import timber.log.Timber

private const val SCHEMA_VERSION = 9

open class GssSessionStateSchema9 : GssSessionStateSchema8 {
    /**
     * Set exactly once in each constructor and exposed only through `maxParticipantAllowed`.
     */
    private val maxParticipantAllowedHolder: Int

    /**
     * Used by subclasses to supply their own version. It does not log.
     */
    constructor(
        version: Int,
        docShare: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>,
        maxParticipantAllowed: Int,
    ) : super(version, docShare, stateParticipants, role,
        telestration, features, disabledFeatures, ) {
        maxParticipantAllowedHolder = maxParticipantAllowed
    }

    /**
     * Fixes the version at 9 and logs after the limit has been stored.
     */
    constructor(
        docShare: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>,
        maxParticipantAllowed: Int,
    ) : super(
        SCHEMA_VERSION,
        docShare,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures
    ) {
        maxParticipantAllowedHolder = maxParticipantAllowed
        Timber.d(this.toString())
    }

    override val maxParticipantAllowed: Int get() {
        return maxParticipantAllowedHolder
    }

    /**
     * For example, with `brokenPath` ["participants","p1","mic_on"], parameters [true] and an
     * UPDATE operation, if "p1" is present in `stateParticipants` then its mic is set to true, the
     * listener receives ("p1", true) and the method returns 0. An unknown id, a non-UPDATE
     * operation or an unlisted field goes to the superclass instead.
     */
    override fun handleParticipantStateChange(
        listeners: GssStateChangedListeners,
        brokenPath: Array<String>,
        command: GssStateCommand,
    ): Int {
        with(listeners.sessionStateChangedListener) {
            // Path form: participants/<participantId>/<field>
            if (brokenPath.size > 2) {
                val participantId = brokenPath[1]
                val participant = stateParticipants[participantId]
                if (participant != null && command.stateOperation == StateOperation.UPDATE) {
                    if (TextUtils.equals(brokenPath[2], "mic_on")) {
                        // Only mic_on accepts either a one-element list or a plain value. The
                        // other fields are cast directly and must arrive as exactly Boolean,
                        // Double or String.
                        val micOn = booleanParameter(command.parameters)
                        updateStateParticipantMicOn(participant, micOn)
                        onParticipantMicOnChanged(participantId, micOn)
                        return 0
                    } else if (TextUtils.equals(brokenPath[2], "co_host")) {
                        updateStateParticipantCoHost(participant, command.parameters as Boolean)
                        onParticipantIsCoHostChanged(participantId, command.parameters as Boolean)
                        return 0
                    } else if (TextUtils.equals(brokenPath[2], "join_at")) {
                        updateStateParticipantJoinedAt(participant, command.parameters as Double)
                        onParticipantJoinedAtChanged(participantId, command.parameters as Double)
                        return 0
                    } else if (TextUtils.equals(brokenPath[2], "avatar_url")) {
                        updateStateParticipantAvatarUrl(participant, command.parameters as String)
                        onParticipantAvatarUrlChanged(participantId, command.parameters as String)
                        return 0
                    } else if (TextUtils.equals(brokenPath[2], "title")) {
                        updateStateParticipantTitle(participant, command.parameters as String)
                        onParticipantTitleChanged(participantId, command.parameters as String)
                        return 0
                    }
                }
            }
            return super.handleParticipantStateChange(listeners, brokenPath, command)
        }
    }

    // Accepts either a plain boolean or a single-element list holding one.
    protected fun booleanParameter(parameters: Any?): Boolean =
        (if (parameters is List<*>) parameters.first() else parameters) as Boolean

    /**
     * Writes through the map entry keyed by the participant's own id, so nothing changes if that
     * id is not a key.
     */
    private fun updateStateParticipantMicOn(participant: StateParticipant, micOn: Boolean) {
        stateParticipants[participant.participantId]?.isMicOn = micOn
    }

    private fun updateStateParticipantCoHost(participant: StateParticipant, isCoHost: Boolean) {
        participant.isCoHost = isCoHost
    }

    private fun updateStateParticipantJoinedAt(participant: StateParticipant, joinedAt: Double) {
        participant.joinedAt = joinedAt
    }

    private fun updateStateParticipantAvatarUrl(participant: StateParticipant, avatarUrl: String) {
        participant.avatarUrl = avatarUrl
    }

    private fun updateStateParticipantTitle(participant: StateParticipant, title: String) {
        Timber.d("updateStateParticipantTitle: $participant -> $title")
    }

    /**
     * Sends the flag as a single-element list, which `booleanParameter` unwraps when the command
     * is received.
     */
    override fun buildUpdateMicOnCommand(participantId: String, micOn: Boolean): GssStateCommand {
        return GssStateCommand(
            "participants/$participantId/mic_on",
            StateOperation.UPDATE,
            listOf(micOn)
        )
    }

    /**
     * Checks `features` only. `disabledFeatures` is not consulted here.
     */
    override val callCenterModeEnabled: Boolean get() {
        return features.contains(Feature.CALL_CENTER_MODE)
    }
}
