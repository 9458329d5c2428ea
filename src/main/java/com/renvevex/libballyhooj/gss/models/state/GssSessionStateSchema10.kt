/*
 * Schema version 10 of the session state keeps a replaceable call-quality value and builds update
 * commands for video-established time, call quality and resource status. It also extends how
 * incoming commands are applied. Each incoming command goes to the parent's applyGssStateCommand
 * first, and only a negative parent result lets this class try its own "call_quality" path.
 * handleParticipantStateChange receives the split participant path, consumes
 * video_established_time updates itself and hands every other case to the parent. Handled commands
 * update stored state before the session listener is called.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

private const val SCHEMA_VERSION = 10

open class GssSessionStateSchema10(
    version: Int,
    docSharing: DocSharing,
    stateParticipants: Map<String, StateParticipant>,
    role: Role,
    telestration: Telestration,
    features: List<String>,
    disabledFeatures: List<String>,
    maxParticipantAllowed: Int,
    callQuality: HLCallQuality
) : GssSessionStateSchema9(
    version,
    docSharing,
    stateParticipants as MutableMap<String, StateParticipant>,
    role,
    telestration,
    features as MutableList<String>,
    disabledFeatures as MutableList<String>,
    maxParticipantAllowed
) {
    /**
     * Backing store for callQuality; it is a var so that a call_quality command can replace the
     * value that the read-only override exposes.
     */
    private var callQualityHolder: HLCallQuality = callQuality

    override val callQuality: HLCallQuality
        get() = callQualityHolder

    /**
     * Builds a version-10 state by supplying SCHEMA_VERSION; the primary constructor takes the
     * version so that subclasses can pass their own number.
     */
    constructor(
        docSharing: DocSharing,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>,
        maxParticipantAllowed: Int,
        callQuality: HLCallQuality
    ) : this(
        SCHEMA_VERSION,
        docSharing,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures,
        maxParticipantAllowed,
        callQuality
    )

    /**
     * Addresses one participant's field: for example, participant "p1" with 1500 gives path
     * participants/p1/video_established_time and parameters [1500].
     */
    override fun buildUpdateVideoEstablishedTimeCommand(participantId: String, videoEstablishedTime: Int): GssStateCommand =
        GssStateCommand(
            "participants/$participantId/video_established_time",
            StateOperation.UPDATE,
            listOf(videoEstablishedTime)
        )

    /**
     * Call quality is session-wide, so the path is the fixed top-level call_quality, with the
     * value wrapped in a one-element list.
     */
    override fun buildUpdateCallQualityCommand(participantId: String, callQuality: Int): GssStateCommand =
        GssStateCommand(
            "call_quality",
            StateOperation.UPDATE,
            listOf(callQuality)
        )

    override fun buildUpdateResourceStateCommand(resourceId: String, resourceState: Int): GssStateCommand =
        GssStateCommand(
            "resources/$resourceId/status",
            StateOperation.UPDATE,
            listOf(resourceState)
        )

    /**
     * A negative result means the command was not handled. Any non-negative parent result is
     * reported as 0, and -1 is returned only when neither the parent nor the call_quality branch
     * claims the path, which lets subclasses chain the same way.
     */
    override fun applyGssStateCommand(listeners: GssStateChangedListeners, command: MetaDataStateCommand): Int {
        val superResult = super.applyGssStateCommand(listeners, command)
        var result = 0
        if (superResult < 0) {
            val path = command.command.path
            // The first path segment names the updated state field
            if (path.split("/")[0] == "call_quality") {
                // The parameters must be a map; the holder is replaced before the listener runs so
                // that the callQuality passed to it is the new value.
                callQualityHolder = GssSessionStateDeserializer.deserializeCallQuality(command.command.parameters as Map<String?, Any?>)
                listeners.sessionStateChangedListener.onCallQualityChanged(command.participantFrom, callQuality)
            } else {
                result = -1
            }
        }

        return result
    }

    /**
     * Returns 0 when this class consumed the change; otherwise it returns the parent's result
     * unchanged, which subclasses test to decide whether to try their own properties.
     */
    override fun handleParticipantStateChange(listeners: GssStateChangedListeners, brokenPath: Array<String>, command: GssStateCommand): Int {
        var stateChangedResult = 0
        if (brokenPath.size > 2) {
            // participants/{participantId}/{property}...
            val participantId = brokenPath[1]
            if (command.stateOperation == StateOperation.UPDATE) {
                if (TextUtils.equals(brokenPath[2], "video_established_time")) {
                    // The parameters must be a non-null Int; any other value throws before the
                    // listener is called.
                    updateStateParticipantVideoEstablishedTime(participantId, command.parameters!! as Int)
                    listeners.sessionStateChangedListener.onParticipantVideoEstablishedTimeChanged(participantId, command.parameters as Int)
                } else {
                    stateChangedResult = super.handleParticipantStateChange(listeners, brokenPath, command)
                }
            } else {
                stateChangedResult = super.handleParticipantStateChange(listeners, brokenPath, command)
            }
        } else {
            stateChangedResult = super.handleParticipantStateChange(listeners, brokenPath, command)
        }
        return stateChangedResult
    }

    /**
     * An id with no stored participant is ignored silently, while the listener call in
     * handleParticipantStateChange still fires.
     */
    private fun updateStateParticipantVideoEstablishedTime(participantId: String, videoEstablishedTime: Int) {
        val stateParticipant = stateParticipants[participantId]
        if (stateParticipant != null) {
            stateParticipant.setVideoEstablishedTime(videoEstablishedTime)
        }
    }

    /**
     * True only when the features list holds Feature.ENABLE_MESSAGING; disabledFeatures is not
     * consulted.
     */
    override val messagingEnabled: Boolean
        get() = features.contains(Feature.ENABLE_MESSAGING)
}
