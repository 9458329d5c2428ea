/*
 * Adds per-participant camera type and AR capability at schema 7, both as outgoing update commands
 * and as incoming state changes, and derives one task-field type from the whole state.
 * applyGssStateCommand runs the schema 6 handling and then always recomputes the task field, so
 * any incoming command, handled or not, can raise onTaskFieldChanged. Participant updates for
 * "camera_type" and "ar_capable" are caught before falling back to the parent's participant
 * handling. toString dumps the role and participants and is logged by the version-fixed
 * constructor.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import timber.log.Timber

open class GssSessionStateSchema7 : GssSessionStateSchema6 {

    constructor(
        docSharing: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>
    ) : super(
        SCHEMA_VERSION,
        docSharing, stateParticipants, role, telestration, features, disabledFeatures
    ) {
        // Logs the full state on creation; the constructor taking a version does not log.
        Timber.d(toString())
    }

    constructor(
        version: Int,
        docSharing: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>
    ) : super(
        version,
        docSharing, stateParticipants, role, telestration, features, disabledFeatures
    )

    override fun buildUpdateCameraTypeCommand(
        participantId: String,
        cameraType: String
    ): GssStateCommand {
        // For example, participant "p1" gives "participants/p1/camera_type", the same shape
        // handleParticipantStateChange splits on receipt.
        val path =
            "participants/" + participantId + "/camera_type"
        return GssStateCommand(path, StateOperation.UPDATE, listOf(cameraType))
    }

    override fun buildUpdateArCapableCommand(
        participantId: String,
        isArCapable: Boolean
    ): GssStateCommand {
        val path =
            "participants/" + participantId + "/ar_capable"

        return GssStateCommand(path, StateOperation.UPDATE, listOf(isArCapable))
    }

    override fun applyGssStateCommand(
        listeners: GssStateChangedListeners,
        command: MetaDataStateCommand
    ): Int {
        val res: Int = super.applyGssStateCommand(listeners, command)
        // Runs even when res is negative, so the task field follows every incoming command.
        updateTaskFieldType(listeners)

        return if (res < 0) -1 else 0
    }

    override fun handleParticipantStateChange(
        listeners: GssStateChangedListeners,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        // A path such as ["participants", "p1", "camera_type"] needs at least three segments
        // before brokenPath[2] can be read.
        if (brokenPath.size > 2) {
            val participantId = brokenPath[1]

            // Other operations and sub-paths go on to the inherited handling.
            if (command.stateOperation == StateOperation.UPDATE) {
                if (TextUtils.equals(brokenPath[2], "camera_type")) {
                    updateStateParticipantCameraType(
                        participantId,
                        command.parameters as String, listeners.sessionStateChangedListener
                    )
                    return 0
                } else if (TextUtils.equals(brokenPath[2], "ar_capable")) {
                    updateStateParticipantArCapable(
                        participantId,
                        command.parameters as Boolean, listeners.sessionStateChangedListener
                    )
                    return 0
                }
            }
        }

        return super.handleParticipantStateChange(listeners, brokenPath, command)
    }

    override val telestrationOnFieldEnabled: Boolean
        get() = features.contains(Feature.TELESTRATION_ON_FIELD)

    // ---------------------------------------------------------------
    // Private methods
    // ---------------------------------------------------------------

    private fun updateStateParticipantCameraType(
        participantId: String,
        cameraType: String,
        listener: GssSessionStateChangedListener
    ) {
        val participant = stateParticipants[participantId]

        if (participant != null) {
            // The raw string is converted through CameraType.fromString, and the listener receives
            // the converted value.
            participant.cameraType = CameraType.fromString(cameraType)
            listener.onParticipantCameraTypeChanged(
                participantId,
                participant.cameraType
            )
        } else {
            // An unknown participant is only logged and gets no listener call, yet the caller
            // still returns 0.
            Timber.e("updateStateParticipantCameraType - Participant $participantId is null")
        }
    }

    private fun updateStateParticipantArCapable(
        participantId: String,
        isArCapable: Boolean,
        listener: GssSessionStateChangedListener
    ) {
        val participant = stateParticipants[participantId]

        if (participant != null) {
            participant.isArCapable = isArCapable
            listener.onParticipantArCapableChanged(
                participantId,
                participant.isArCapable
            )
        } else {
            Timber.e("updateStateParticipantArCapable - Participant $participantId is null")
        }
    }

    /**
     * Includes only the role and the participants; document sharing and features are not printed.
     */
    open override fun toString(): String {
        val sb = StringBuilder()

        sb.append("\n\n>>>>>>> Gss State\n")
        sb.append(role.toString())

        for (participant in stateParticipants.values) {
            sb.append(participant.toString())
        }

        return sb.toString()
    }

    protected fun updateTaskFieldType(listeners: GssStateChangedListeners) {
        val oldTaskFieldType = taskFieldType

        // The first matching condition wins; for example, a frozen role in markup mode gives
        // FROZEN, not GHOD_MARKUP.
        if (role.roleMode == RoleBase.RoleMode.FACE_TO_FACE || role.roleMode == RoleBase.RoleMode.REAR_CAMERA_PREVIEW) {
            taskFieldType = TaskFieldType.NONE
        } else if (role.frozen) {
            taskFieldType = TaskFieldType.FROZEN
        } else if (role.usePhotoMode === PhotoMode.PHOTO_MODE_GHOP) {
            taskFieldType = TaskFieldType.GHOP
        } else if (docSharingMode === DocSharingMode.NAVIGATION_MODE) {
            taskFieldType = TaskFieldType.GHOD_NAVIGATION
        } else if (docSharingMode === DocSharingMode.MARKUP_MODE) {
            taskFieldType = TaskFieldType.GHOD_MARKUP
        } else if (screenSharing.isScreenSharing) {
            taskFieldType = TaskFieldType.SCREEN_SHARING
        } else {
            // Outside the special modes, the field is LIVE only when the receiver's camera is on;
            // if the receiver is missing from the participant map, the previous value is kept.
            val receiverState = stateParticipants[role.receiverId]

            if (receiverState != null) {
                taskFieldType =
                    if (receiverState.isCameraOn) TaskFieldType.LIVE else TaskFieldType.NONE
            }
        }

        //only need to send an event if it changed
        if (oldTaskFieldType !== taskFieldType) {
            onTaskFieldChanged(listeners)
        }
    }

    /**
     * Open so subclasses can change how a task-field change is reported.
     */
    open fun onTaskFieldChanged(listeners: GssStateChangedListeners) {
        listeners.sessionStateChangedListener.onTaskFieldChanged(taskFieldType)
    }
}

private const val SCHEMA_VERSION = 7
