/*
 * Extends the schema 2 session state with per-participant stream id, camera and mirror fields,
 * plus a disabled-features list that can be replaced. Outgoing changes are built as UPDATE
 * commands on "participants/<id>/<field>" paths. Incoming commands go to the superclass handlers
 * first and reach this class only when those return a negative result. Each participant update
 * this class handles writes the local StateParticipant before notifying the session listener.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

/**
 * File-private, so the schema 4 file can declare its own constant with the same name.
 */
private const val SCHEMA_VERSION = 3

open class GssSessionStateSchema3 : GssSessionStateSchema2 {

    constructor(
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(
        SCHEMA_VERSION,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures
    )

    /**
     * Lets a subclass pass its own version number through this class unchanged.
     */
    constructor(
        version: Int,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures)

    /**
     * Each builder wraps its single value in a one-element list: participant "p1" with stream "s9"
     * gives path "participants/p1/stream_id" and parameters ["s9"].
     */
    override fun buildUpdateOpenTokStreamIdCommand(
        participantId: String,
        streamId: String
    ) = GssStateCommand(
        "participants/$participantId/stream_id",
        StateOperation.UPDATE,
        listOf(streamId)
    )

    override fun buildUpdateCameraStatusCommand(participantId: String, cameraOn: Boolean) =
        GssStateCommand(
            "participants/$participantId/camera_on",
            StateOperation.UPDATE,
            listOf(cameraOn)
        )

    override fun buildUpdateMirrorXCommand(participantId: String, isMirrorX: Boolean) =
        GssStateCommand(
            "participants/$participantId/mirror_x",
            StateOperation.UPDATE,
            listOf(isMirrorX)
        )

    override fun buildUpdateMirrorYCommand(participantId: String, isMirrorY: Boolean) =
        GssStateCommand(
            "participants/$participantId/mirror_y",
            StateOperation.UPDATE,
            listOf(isMirrorY)
        )

    /**
     * A non-negative result from the superclass is reported as 0, and this class does not look at
     * the command.
     */
    override fun applyGssStateCommand(listeners: GssStateChangedListeners, command: MetaDataStateCommand): Int {
        val base = super.applyGssStateCommand(listeners, command)
        if (base >= 0) return 0

        // Any operation on "disabled_features" returns 0, but only UPDATE changes state and
        // notifies; other operations are dropped.
        if (TextUtils.equals(command.command.path, "disabled_features")) {
            if (command.command.stateOperation == StateOperation.UPDATE) {
                updateDisabledFeatures(command.command.parameters as Array<Any>)
                listeners.sessionStateChangedListener.onDisabledFeaturesChanged()
            }
            return 0
        }
        return -1
    }

    override fun handleParticipantStateChange(
        listeners: GssStateChangedListeners,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        val handler = listeners.sessionStateChangedListener
        // Needs at least three path segments: "participants/p1/mirror_x" splits into participants,
        // p1 and mirror_x, giving id p1 and field brokenPath[2]. Shorter paths go straight to the
        // superclass.
        val participantId = if (brokenPath.size > 2) brokenPath[1] else null

        if (participantId != null) {
            when (command.stateOperation) {
                StateOperation.UPDATE -> {
                    // The listener is notified even when the id is not in stateParticipants,
                    // because the update helpers then do nothing.
                    when {
                        TextUtils.equals(brokenPath[2], "mirror_x") -> {
                            updateStateParticipantMirrorX(participantId, command.parameters as Boolean)
                            handler.onParticipantMirrorXChanged(participantId, command.parameters as Boolean)
                            return 0
                        }
                        TextUtils.equals(brokenPath[2], "mirror_y") -> {
                            updateStateParticipantMirrorY(participantId, command.parameters as Boolean)
                            handler.onParticipantMirrorYChanged(participantId, command.parameters as Boolean)
                            return 0
                        }
                        TextUtils.equals(brokenPath[2], "stream_id") -> {
                            updateStateParticipantStreamId(participantId, command.parameters as String)
                            handler.onParticipantStreamIdChanged(participantId, command.parameters as String)
                            return 0
                        }
                    }

                }
                else -> {}
            }
        }
        // Non-UPDATE operations and other field names fall back to the schema 2 handling.
        return super.handleParticipantStateChange(listeners, brokenPath, command)
    }

    override val recordingEnabled: Boolean get() {
        // Checks only the feature list; the disabled list is not consulted.
        return features.contains(Feature.RECORDING)
    }

    override val disabledFeatures: List<Feature> get() {
        return disabledFeaturesHolder
    }

    /**
     * Clears first, so an empty array leaves no feature disabled. Each element is cast to String,
     * so a non-string element throws after the clear has already happened.
     */
    private fun updateDisabledFeatures(features: Array<out Any>) {
        disabledFeaturesHolder.clear()
        for (feature in features) {
            this.disabledFeaturesHolder.add(Feature.fromGssName(feature as String))
        }
    }

    override fun isParticipantCameraOn(participantId: String): Boolean {
        val statePart = stateParticipants[participantId]
        // An unknown participant id reads as camera off.
        return statePart?.isCameraOn ?: false
    }

    /**
     * Unknown participants are ignored; the mirror helpers below behave the same way.
     */
    private fun updateStateParticipantStreamId(participantId: String, streamId: String) {
        val statePart = stateParticipants[participantId]
        if (statePart != null) {
            statePart.openTokStreamId = streamId
        }
    }

    private fun updateStateParticipantMirrorX(participantId: String, isMirrorX: Boolean) {
        val statePart = stateParticipants[participantId]
        if (statePart != null) {
            statePart.isMirrorX = isMirrorX
        }
    }

    private fun updateStateParticipantMirrorY(participantId: String, isMirrorY: Boolean) {
        val statePart = stateParticipants[participantId]
        if (statePart != null) {
            statePart.isMirrorY = isMirrorY
        }
    }

    override fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand? {
        // not supported by this schema
        return null
    }
}
