/*
 * Schema version 12 adds screen-sharing state on top of version 11. The screenSharing argument is
 * kept in its own holder rather than passed to the parent. applyGssStateCommand claims
 * "screen_sharing" paths only after the parent chain returns a negative result.
 * getScreenSharingUpdate normalises each incoming update so that a stop message without a
 * presenter still records who was presenting. The holder is then set, updateTaskFieldType runs,
 * and the listener is called, in that order.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

private const val SCHEMA_VERSION = 12

open class GssSessionStateSchema12(
    version: Int,
    docSharing: DocSharing,
    stateParticipants: Map<String, StateParticipant>,
    role: Role,
    telestration: Telestration,
    features: List<String>,
    disabledFeatures: List<String>,
    maxParticipantAllowed: Int,
    callQuality: HLCallQuality,
    screenSharing: ScreenSharing
) : GssSessionStateSchema11(
    version,
    docSharing,
    stateParticipants,
    role,
    telestration,
    features,
    disabledFeatures,
    maxParticipantAllowed,
    callQuality,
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
        screenSharing: ScreenSharing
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
        screenSharing
    )

    /**
     * Replaceable backing value for the read-only screenSharing override.
     */
    private var screenSharingHolder: ScreenSharing = screenSharing

    override val screenSharing: ScreenSharing
        get() = screenSharingHolder

    override fun applyGssStateCommand(listeners: GssStateChangedListeners, command: MetaDataStateCommand): Int {
        val superResult = super.applyGssStateCommand(listeners, command)
        var result = 0
        if (superResult < 0) {
            val path = command.command.path
            if (path.split("/")[0] == "screen_sharing") {
                // The holder is replaced first so that updateTaskFieldType and the listener read
                // the new state through screenSharing.
                screenSharingHolder = getScreenSharingUpdate(command.participantFrom, command.command)
                updateTaskFieldType(listeners)
                listeners.sessionStateChangedListener.onScreenSharingChanged(command.participantFrom, screenSharing)
            } else {
                result = -1
            }
        }

        return result
    }

    /**
     * Example: current (true, "A") with incoming (false, null) from "B" yields (false, "A").
     * Current (false, "A") with incoming (false, "") from "B" yields (false, "B"). Any incoming
     * value that is sharing or names a presenter is returned exactly as deserialized.
     */
    private fun getScreenSharingUpdate(participantFrom: String, command: GssStateCommand): ScreenSharing {
        var updatedScreenSharing = GssSessionStateDeserializer.deserializeScreenSharing(command.parameters as Map<String?, Any?>)
        if (!updatedScreenSharing.isScreenSharing && updatedScreenSharing.presenter.isNullOrEmpty()) {
            updatedScreenSharing = if (screenSharing.isScreenSharing && !screenSharing.presenter.isNullOrEmpty()) {
                ScreenSharing(false, screenSharing.presenter)
            } else {
                ScreenSharing(false, participantFrom)
            }
        }

        return updatedScreenSharing
    }

    /**
     * Depends only on Feature.SCREEN_SHARING being present in features.
     */
    override val screenSharingEnabled: Boolean
        get() = features.contains(Feature.SCREEN_SHARING)
}
