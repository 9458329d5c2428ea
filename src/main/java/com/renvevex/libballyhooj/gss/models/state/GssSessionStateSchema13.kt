/*
 * Schema version 13 adds the last shared video and a photo-mode switch on the role. The
 * lastSharedVideo argument is stored in an inherited property from the init block. After the
 * parent chain returns a negative result, applyGssStateCommand either replaces that value on a
 * "last_shared_video" path or sets the role's share mode on the exact path role/params/photo_mode.
 * Role-update parameters are sent as three ordered values.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration

private const val SCHEMA_VERSION = 13

open class GssSessionStateSchema13(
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
) : GssSessionStateSchema12(
    version,
    docSharing,
    stateParticipants,
    role,
    telestration,
    features,
    disabledFeatures,
    maxParticipantAllowed,
    callQuality,
    screenSharing
) {

    /**
     * Runs after the parent constructors, so the value written here is the one the object starts
     * with.
     */
    init {
        this.lastSharedVideo = lastSharedVideo
    }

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

    override fun applyGssStateCommand(listeners: GssStateChangedListeners, command: MetaDataStateCommand): Int {
        val superResult = super.applyGssStateCommand(listeners, command)
        var result = 0
        if (superResult < 0) {
            val path = command.command.path
            if (path.split("/")[0] == "last_shared_video") {
                // Only the stored value changes here: no listener is called, and a null parameter
                // throws.
                lastSharedVideo = GssSessionStateDeserializer.deserializeLastSharedVideo(command.command.parameters!! as Map<String?, Any?>)
            } else if (command.command.path == "role/params/photo_mode") {
                // The text form of the parameter is looked up with ShareMode.fromTitle, and the
                // listener receives true.
                role.shareMode = ShareMode.fromTitle(command.command.parameters.toString())
                listeners.sessionStateChangedListener.onRoleModeChanged(true)
            } else {
                result = -1
            }
        }

        return result
    }

    /**
     * Order matters: helper, then receiverId, then mode.
     */
    override fun getCooperationUpdateRoleParams(params: RoleUpdateParams): Array<Any?> {
        return arrayOf(params.helper, params.receiverId, params.mode)
    }
}
