/*
 * Holds the session state for schema version 1 and turns incoming state commands into changes to
 * the role and the participant map. Every feature flag and photo-related value is a fixed
 * constant, and the helper, receiver, observer and pen-only values are read from the current
 * `role`. Only the freeze, pen-only and role builders produce outgoing commands; every other
 * builder returns null. `applyGssStateCommand` splits each incoming path on "/" and routes it to
 * the telestration handler, a role update or the participant handlers. Those handlers change
 * `stateParticipantsHolder` and then notify `sessionStateChangedListener`.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import com.renvevex.libballyhooj.gss.models.ZoomingCapable

import timber.log.Timber

open class GssSessionStateSchema1 : GssSessionStateBase {
    @JvmOverloads
    constructor(
        stateParticipants: Map<String, StateParticipant> = HashMap<String, StateParticipant>(),
        role: Role = RoleSchema1(RoleType.FACE_TO_FACE.roleType),
        telestration: Telestration = Telestration(),
        features: List<String> = ArrayList<String>(),
        disabledFeatures: List<String> = ArrayList()
    ) : super(
        version = 1,
        stateParticipants = stateParticipants,
        role = role,
        telestration = telestration,
        features = features,
        disabledFeatures = disabledFeatures
    )

    /**
     * Lets a caller pass any version number while keeping this class's behaviour.
     */
    constructor(
        version: Int,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(
        version = version,
        stateParticipants = stateParticipants,
        role = role,
        telestration = telestration,
        features = features,
        disabledFeatures = disabledFeatures
    )

    /**
     * These flags are constants, so the `features` list given to the constructor has no effect on
     * them.
     */
    override val callCenterModeEnabled: Boolean
        get() = false
    override val messagingEnabled: Boolean
        get() = false
    override val threePartyCallEnabled: Boolean
        get() = false
    override val recordingEnabled: Boolean
        get() = false
    override val panZoomOnPhotoEnabled: Boolean
        get() = false
    override val giveHelpOnPhotoEnabled: Boolean
        get() = false
    override val docSharingEnabled: Boolean
        get() = false
    override val liveCaptionsEnabled: Boolean
        get() = false
    override val screenSharingEnabled: Boolean
        get() = false
    override val telestrationOnFieldEnabled: Boolean
        get() = false
    /**
     * A fixed photo state of 0; its builder below returns null, so it cannot be changed through
     * this class.
     */
    override val usePhotoState: Int
        get() = 0
    /**
     * Reads come from `role`; writes are only logged, so a read after a write still returns the
     * role's value.
     */
    override var usePhotoResourceId: String
        get() = role.usePhotoResourceId
        set(value) {
            Timber.w("GssSessionStateSchema1 doesn't support setting usePhotoResourceId: $value")
        }
    /**
     * Read from `role` on every access, so these follow the role object that
     * `applyGssStateCommand` puts in place on a "role" command.
     */
    override val helperId: String
        get() = role.helperId
    override val receiverId: String?
        get() = role.receiverId
    override val observerId: String
        get() = role.observerId
    override val inPhotoMode: Boolean
        get() = false
    override val photoMode: PhotoMode
        get() = PhotoMode.PHOTO_MODE_OFF
    /**
     * Always empty, whatever `disabledFeatures` list was passed to the constructor.
     */
    override val disabledFeatures: List<Feature>
        get() = emptyList()

    /**
     * Always reads as null; assigned values are logged and dropped.
     */
    override var usePhotoInitiator: String?
        get() = null
        set(photoInitiator) {
            Timber.w("GssSessionStateSchema1 doesn't support setting usePhotoInitiator: $photoInitiator")
        }
    /**
     * Always reads as null; assigned values are logged and dropped.
     */
    override var sessionArTrackingStatus: SessionArTrackingStatus?
        get() = null
        set(participantStatus) {
            Timber.w("GssSessionStateSchema1 doesn't support setting sessionArTrackingStatus: $participantStatus")
        }
    override val sessionTelestrationMode: SessionTelestrationMode
        get() = SessionTelestrationMode.TWO_D
    /**
     * A new object with fixed arguments is built on each read, so it never reflects incoming
     * call-quality values.
     */
    override val callQuality: HLCallQuality
        get() = HLCallQuality(2, "")

    override val penOnly: Boolean
        get() = role.penOnly
    /**
     * Uses `role` to map a participant id to its role type.
     */
    override fun getLocalRoleType(participantId: String): RoleType {
        return role.getRoleTypeFromParticipantId(participantId)
        }

    /**
     * A participant's camera counts as off only when they are the helper and pen-only is set. For
     * example, a helper with `penOnly` true gives false, and a receiver gives true whatever the
     * pen-only value is.
     */
    override fun isParticipantCameraOn(participantId: String): Boolean = getLocalRoleType(participantId) != RoleType.HELPER || !penOnly

    /**
     * The builders below return null, meaning schema 1 has no command to send for that change;
     * callers must check for null before sending.
     */
    override fun buildUpdatePhotoUriCommand(resourceId: String): GssStateCommand? = null
    override fun buildUpdatePhotoModeCommand(mode: PhotoMode): GssStateCommand? = null
    override fun buildUpdatePhotoArMetaDataCommand(metaData: PhotoArMetaData): GssStateCommand? = null
    override fun buildUpdatePhotoTransformMatrixCommand(matrix: FloatArray): GssStateCommand? = null
    override fun buildUpdateUsePhotoCommand(state: Int): GssStateCommand? = null
    override fun buildUpdateVideoEffectCommand(participantId: String, videoEffect: Int): GssStateCommand? = null
    override fun buildUpdateOpenTokStreamIdCommand(participantId: String, streamId: String): GssStateCommand? = null
    override fun buildUpdateResourceStateCommand(resourceId: String, resourceState: Int): GssStateCommand? = null
    override fun buildUpdateViewWindowCommand(participantId: String, width: Float, height: Float): GssStateCommand? = null
    override fun buildUpdateSessionArTrackingStatusCommand(status: SessionArTrackingStatus): GssStateCommand? = null
    override fun buildUpdateZoomingValueCommand(zoomingValue: Float): GssStateCommand? = null
    override fun buildUpdateZoomCapableCommand(participantId: String, zoomingCapable: ZoomingCapable): GssStateCommand? = null
    override fun buildUpdateArCapableCommand(participantId: String, isArCapable: Boolean): GssStateCommand? = null
    override fun buildUpdateMicOnCommand(participantId: String, micOn: Boolean): GssStateCommand? = null
    override fun buildUpdateCameraStatusCommand(participantId: String, cameraOn: Boolean): GssStateCommand? = null
    override fun buildUpdateCameraTypeCommand(participantId: String, cameraType: String): GssStateCommand? = null
    override fun buildUpdateFlashlightOnCommand(participantId: String, flashlightOn: Boolean): GssStateCommand? = null
    override fun buildUpdateFlashlightAvailableCommand(participantId: String, flashlightAvailable: Boolean): GssStateCommand? = null
    override fun buildUpdateMirrorXCommand(participantId: String, isMirrorX: Boolean): GssStateCommand? = null
    override fun buildUpdateMirrorYCommand(participantId: String, isMirrorY: Boolean): GssStateCommand? = null
    override fun buildUpdateCaptionsEnabledCommand(participantId: String, captionsEnabled: Boolean): GssStateCommand? = null
    override fun buildUpdateVideoEstablishedTimeCommand(participantId: String, videoEstablishedTime: Int): GssStateCommand? = null
    override fun buildUpdateCallQualityCommand(participantId: String, callQuality: Int): GssStateCommand? = null
    override fun buildUpdateCallProfileCommand(participantId: String, callProfile: Int): GssStateCommand? = null
    /**
     * Builds an UPDATE on the same path that `applyGssStateCommand` handles, so a peer running
     * this schema applies it there.
     */
    override fun buildUpdateFreezeCommand(frozen: Boolean): GssStateCommand? {
        return GssStateCommand(
            "role/params/frozen", StateOperation.UPDATE, listOf(frozen)
        )
    }

    /**
     * Its path matches the "role/params/pen_only" branch of `applyGssStateCommand`.
     */
    override fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand? {
        return GssStateCommand("role/params/pen_only", StateOperation.UPDATE, listOf(penOnly))
    }

    public override fun buildUpdateRoleCommand(
        role: RoleType,
        localId: String,
        mode: String
    ): GssStateCommand {
        // Face-to-face sends the role type together with an empty parameter array.
        return if (role == RoleType.FACE_TO_FACE) {
            GssStateCommand(
                "role",
                StateOperation.UPDATE,
                listOf(arrayOf(role.roleType, arrayOf<Any>()))
            )
        } else {
            // For a cooperation role, the local participant starts as helper and the id returned
            // by `getRemoteParticipantId` becomes the receiver.
            var helperId = localId
            var receiverId = getRemoteParticipantId(helperId)
            // For any role other than HELPER the ids are swapped. For example, local "A", remote
            // "B" and RECEIVER produce ["cooperation", ["B", "A"]].
            if (role != RoleType.HELPER) {
                // Swap the helper and receiver if needed
                val tmp = helperId
                helperId = receiverId
                receiverId = tmp
            }
            val participantInfo = arrayOf<Any>(helperId, receiverId)
            val cooperationConfig = arrayOf("cooperation", participantInfo)
            GssStateCommand("role", StateOperation.UPDATE, listOf(cooperationConfig))
        }
    }

    /**
     * Applies a state command to the telestration, role or [StateParticipant] state
     * and notifies the listeners.
     *
     * @param command
     * @return -1 for failure 0 for success
     */
    override fun applyGssStateCommand(
        listeners: GssStateChangedListeners, command: MetaDataStateCommand
    ): Int {
        val sessionStateChangedListener = listeners.sessionStateChangedListener
        // For example, "participants/p1/status" splits into ["participants", "p1", "status"]. The
        // first segment is used for the telestration and participants prefix checks, while the
        // role paths must match exactly.
        val brokenPath = command.command.path.split("/").toTypedArray()
        if (brokenPath[0] == "telestration") {
            handleTelestrationStateChange(
                sessionStateChangedListener,
                brokenPath,
                command.participantFrom,
                command.command
            )
            // Success is reported whatever the telestration handler does.
            return 0
        } else if (command.command.path == "role/params/helper") {
            // Only UPDATE is handled; any other operation on this path falls through to -1.
            if (command.command.stateOperation == StateOperation.UPDATE) {
                // Stores the string form of whatever object the parameters hold.
                role.helperId = command.command.parameters.toString()
                sessionStateChangedListener.onRoleModeChanged(true)
                return 0
            }
        } else if (command.command.path == "role") {
            // The old mode is captured before `role` is replaced, so the listener gets true when
            // the new role keeps the same mode.
            val oldRoleMode = role.roleMode
            // The parameters must be a map, or the cast throws. This state's own version is passed
            // to the deserializer.
            role = GssSessionStateDeserializer.deserializeRole(
                version,
                command.command.parameters as Map<String, Any?>
            )
            sessionStateChangedListener.onRoleModeChanged(oldRoleMode == role.roleMode)
            handleRoleUpdate(listeners)
            return 0
        } else if (command.command.path == "role/params/frozen") {
            val frozen = command.command.parameters as Boolean
            // Compares against the inherited `frozen` value, so repeating the current value does
            // not notify the listener.
            if (this.frozen != frozen) {
                role.frozen = frozen
                sessionStateChangedListener.onFreezeChanged()
            }
            return 0
        } else if (command.command.path == "role/params/pen_only") {
            // The parameters must be a Boolean, or the cast throws.
            val penOnly = command.command.parameters as Boolean
            role.penOnly = penOnly
            val helperId = role.helperId
            // Pen-only and the helper's camera are kept opposite: true turns the helper's camera
            // off. The listener is notified even if the helper is not in the participant map.
            updateStateParticipantCameraOn(helperId, !penOnly)
            sessionStateChangedListener.onParticipantCameraOnOffChanged(helperId, !penOnly)
            return 0
        } else if (brokenPath[0] == "participants") {
            return handleParticipantStateChange(listeners, brokenPath, command.command)
        }
        // Reached for unknown paths and for non-UPDATE operations on "role/params/helper".
        return -1
    }

    /**
     * A path with an id uses segment 2 as the field name, or "" when there is none; segments after
     * index 2 are ignored. A bare "participants" UPDATE replaces the whole map without notifying
     * any listener. Any other operation on the bare path returns -1.
     */
    open fun handleParticipantStateChange(listeners: GssStateChangedListeners, brokenPath: Array<String>, command: GssStateCommand): Int {
        return if (brokenPath.size > 1) {
            val participantId = brokenPath[1]
            val remainingPath =
                if (2 <= brokenPath.lastIndex) brokenPath[2] else ""
            handleParticipantChange(listeners, command, participantId, remainingPath)
        } else if (command.stateOperation == StateOperation.UPDATE) {
            // This is a total refresh of the stateParticipants of the state object
            stateParticipants = GssSessionStateDeserializer.deserializeStateParticipants(
                command.parameters as Map<String, Map<String, Any?>>
            )
            0
        } else {
            -1
        }
    }

    @Suppress("ComplexMethod", "LongMethod")
    /**
     * This only handles operations for [StateParticipant]
     *
     * @param command
     * @param participantId id of the [StateParticipant]
     * @param updatePath if this is a total update, the updatePath is empty else it denotes the value
     * to update on the [StateParticipant]
     * @return 0 for success and -1 for failure
     */
    private fun handleParticipantChange(
        listeners: GssStateChangedListeners,
        command: GssStateCommand,
        participantId: String,
        updatePath: String
    ): Int {
        val sessionStateChangedListener = listeners.sessionStateChangedListener
        val stateParticipant: StateParticipant
        // The operation is checked first. For UPDATE, `updatePath` picks the field; ADD and DELETE
        // ignore it.
        when (command.stateOperation) {
            StateOperation.UPDATE -> when (updatePath) {
                "video_profile" -> {
                    // A null video profile is skipped silently and still returns 0.
                    if (command.parameters != null) {
                        val participantVideoProfile = command.parameters as Int
                        updateStateParticipantVideoProfile(participantId, participantVideoProfile)
                        sessionStateChangedListener.onParticipantVideoProfileChanged(
                            participantId,
                            participantVideoProfile
                        )
                    }
                }
                "status" -> {
                    // If the id is not in the map, the store is a no-op but the listener is still
                    // notified. The same holds for "camera_on".
                    updateStateParticipantStatus(participantId, command.parameters as String)
                    sessionStateChangedListener.onParticipantStatusChanged(participantId, command.parameters as String)
                }
                "camera_on" -> {
                    updateStateParticipantCameraOn(participantId, command.parameters as Boolean)
                    sessionStateChangedListener.onParticipantCameraOnOffChanged(participantId, command.parameters as Boolean)
                }
                "supported_schemas" -> updateStateParticipantSupportedSchemas(
                    participantId,
                    command.parameters as Array<Any>)
                else -> return -1
            }
            StateOperation.ADD -> {
                // The parameters must be a map keyed by participant id. A missing entry makes the
                // cast throw, and a null result from the factory makes `!!` throw.
                stateParticipant = GssSessionStateFactory.getInstance().getStateParticipantFromMap(
                    (command.parameters as HashMap<String?, Any>)[participantId] as HashMap<String, Any?>
                )!!
                addStateParticipant(stateParticipant)
                sessionStateChangedListener.onParticipantAdded(stateParticipant)
            }
            StateOperation.DELETE -> {
                // The id to delete comes from the parameters, not from the path. If no participant
                // has that id, the listener receives null.
                val deletedParticipant = deleteStateParticipant(command.parameters as String)
                sessionStateChangedListener.onParticipantDeleted(deletedParticipant)
            }
            else -> {
                Timber.w("Unsupported operation " + command.stateOperation)
                return -1
            }
        }
        return 0
    }

    /**
     * Returns the removed participant, or null when the id was not present.
     */
    private fun deleteStateParticipant(participantId: String): StateParticipant? = stateParticipantsHolder.remove(participantId)

    /**
     * This and the next two helpers do nothing when the id is not in the map.
     */
    private fun updateStateParticipantStatus(participantId: String, status: String) {
        val stateParticipant = stateParticipantsHolder[participantId]
        stateParticipant?.status = status
    }

    private fun updateStateParticipantCameraOn(participantId: String, cameraOn: Boolean) {
        val stateParticipant = stateParticipantsHolder[participantId]
        stateParticipant?.isCameraOn = cameraOn
    }

    private fun updateStateParticipantVideoProfile(
        participantId: String,
        videoProfile: Int
    ) {
        val stateParticipant = stateParticipantsHolder[participantId]
        stateParticipant?.videoProfile = videoProfile
    }

    /**
     * Copies the array into an Int list; any element that is not an Int throws
     * `ClassCastException` before the participant is changed.
     */
    private fun updateStateParticipantSupportedSchemas(participantId: String, schemasArray: Array<Any>) {
        val schemasList = ArrayList<Int>(schemasArray.size)
        for (obj in schemasArray) {
            schemasList.add(obj as Int)
        }
        val stateParticipant = stateParticipantsHolder[participantId]
        stateParticipant?.supportedSchemas = schemasList
    }
}
