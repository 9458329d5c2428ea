/*
 * Extends the schema 3 state with photo state on the role. It builds UPDATE commands for the photo
 * resource, the transform matrix and each participant's view window, and it applies incoming role,
 * photo-lock, photo-resource and matrix changes. A whole "role" command replaces the role object
 * before the inherited handlers run, and roleResult records that it was handled in case nothing
 * else claims it. The photo getters read through to the current role. Photo locks depend on the
 * PAN_ZOOM_ON_PHOTO feature, while pen-only and freeze stay unsupported.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import com.renvevex.libballyhooj.utils.Utils
import timber.log.Timber

private const val SCHEMA_VERSION = 4

open class GssSessionStateSchema4 : GssSessionStateSchema3 {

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

    constructor(
        version: Int,
        stateParticipants: Map<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: List<String>,
        disabledFeatures: List<String>
    ) : super(version, stateParticipants, role, telestration, features, disabledFeatures)


    override fun buildUpdatePenOnlyCommand(penOnly: Boolean): GssStateCommand? {
        // not supported by this schema
        return null
    }

    override fun buildUpdateUsePhotoCommand(state: Int): GssStateCommand {
        return GssStateCommand(
            "role/params/photo_resource/use_photo",
            StateOperation.UPDATE,
            listOf(state)
        )
    }

    /**
     * The mode is sent as its enum ordinal, and photoModeStateChange maps it back through
     * PhotoMode.values(), so reordering PhotoMode changes the values sent and read.
     */
    override fun buildUpdatePhotoModeCommand(mode: PhotoMode): GssStateCommand {
        return GssStateCommand(
            "role/params/photo_resource/use_mode",
            StateOperation.UPDATE,
            listOf(mode.ordinal)
        )
    }

    /**
     * Sends the URI that ParamsBase derives, not the bare resource id.
     */
    override fun buildUpdatePhotoUriCommand(resourceId: String): GssStateCommand {
        return GssStateCommand(
            "role/params/photo_resource/photo_uri",
            StateOperation.UPDATE,
            listOf(ParamsBase.getResourceUriFromResourceId(resourceId))
        )
    }

    /**
     * map boxes each float, so the single parameter is an Array<Float> rather than a FloatArray;
     * the receiving side converts it back with Utils.getFloatArrayFromObjectArray.
     */
    override fun buildUpdatePhotoTransformMatrixCommand(matrix: FloatArray): GssStateCommand {
        return GssStateCommand(
            "role/params/photo_transform_matrix",
            StateOperation.UPDATE,
            listOf(matrix.map { it }.toTypedArray())
        )
    }

    override fun buildUpdateViewWindowCommand(
        participantId: String,
        width: Float,
        height: Float
    ): GssStateCommand {
        // Width 640 and height 480 give parameters [[640.0, 480.0]], a single pair that
        // updateStateParticipantViewWindow reads element by element.
        return GssStateCommand(
            "participants/$participantId/view_window",
            StateOperation.UPDATE,
            listOf(arrayOf(width, height))
        )
    }

    override fun applyGssStateCommand(
        listeners: GssStateChangedListeners,
        command: MetaDataStateCommand
    ): Int {
        var roleResult = -1
        // Only the exact path "role" replaces the whole role; subpaths such as "role/params/..."
        // are handled further down.
        if (TextUtils.equals(command.command.path, "role")) {
            // The old use-photo state, photo mode and role mode are captured before the swap, so
            // the callbacks can compare with them and report them.
            val os = usePhotoState
            val om = photoMode
            val oldRole = role.roleMode
            val roleMap = command.command.parameters as Map<String, Any?>
            role = GssSessionStateDeserializer.deserializeRole(version, roleMap)
            if (os != usePhotoState) {
                listeners.sessionStateChangedListener.onUsePhotoStateChanged(om)
            }
            // Call onRoleModeChanged after updating the Role
            val newRole = role.roleMode
            // Fires for every role command; the argument is true when the role mode stayed the
            // same.
            listeners.sessionStateChangedListener.onRoleModeChanged(oldRole == newRole)

            roleResult = 0
        }

        // There is no early return above, so a "role" command also reaches the inherited handlers,
        // and roleResult matters only if they decline it.
        val base = super.applyGssStateCommand(listeners, command)
        if (base >= 0) return 0

        val path = command.command.path
        val photoLockPattern = "role/params/photo_locks/.*"

        // matches must fit the whole path, so a bare "role/params/photo_locks" without a trailing
        // segment is not caught here.
        if (Regex(photoLockPattern).matches(path)) {
            when (command.command.stateOperation) {
                StateOperation.CREATE -> {
                    val lock =
                        PhotoLockType.fromLockName(command.command.parameters as String)
                    if (lock != null) {
                        // The lock is keyed by the sending participant, not by the path segment.
                        // An unknown lock name gives null and is skipped without a callback.
                        role.addPhotoLock(command.participantFrom, lock)
                        listeners.sessionStateChangedListener.onPhotoLockAcquired(
                            command.participantFrom,
                            lock
                        )
                    }
                }
                StateOperation.DELETE -> {
                    // Drops the sender's lock; unlike CREATE, no listener is notified.
                    role.removePhotoLock(command.participantFrom)
                }
                else -> {
                    Timber.w("Unsupported photo lock operation: ${command.command.stateOperation}")
                }
            }
            // Every photo-lock path counts as handled, including operations that were only logged.
            return 0
        }
        when {
            // This is a substring test, so the photo_resource object and any path below it come
            // here; photoModeStateChange casts the parameters to a key-value map.
            path.contains("role/params/photo_resource") -> {
                Timber.d("applyGssStateCommand: %s", command.command.parameters)
                photoModeStateChange(listeners.sessionStateChangedListener, command.command)
            }
            TextUtils.equals(command.command.path, "role/params/photo_transform_matrix") -> {
                val arr = command.command.parameters as Array<Any>?
                if (arr != null) {
                    val matrix = Utils.getFloatArrayFromObjectArray(arr)
                    role.photoTransformationMatrix = matrix
                    listeners.sessionStateChangedListener.onPhotoTransformMatrixChanged(
                        command.participantFrom, matrix
                    )
                }
            }
            else -> return roleResult
        }
        return 0
    }

    override val panZoomOnPhotoEnabled: Boolean get() {
        return features.contains(Feature.PAN_ZOOM_ON_PHOTO)
    }

    override val photoLockRequired: Boolean get() {
        return if (!features.contains(Feature.PAN_ZOOM_ON_PHOTO)) {
            // if pan zoom on photo isn't enabled, then photo locks aren't needed
            false
        } else {
            inPhotoMode
        }
    }

    override val photoTransformationMatrix: FloatArray? get() {
        return role.photoTransformationMatrix
    }

    override val photoLocks: Map<String, PhotoLockType?>? get() {
        return role.photoLocks
    }

    private fun photoModeStateChange(
        listener: GssSessionStateChangedListener,
        command: GssStateCommand
    ) {
        val changeState = command.parameters as Map<String, Any>
        var modeChanged = false
        // The mode is taken before the loop, so the callback reports the mode that was in force
        // before this command.
        val om = photoMode

        var id: String?
        for (key in changeState.keys) {
            when (key) {
                "use_photo_initiator" -> role.usePhotoInitiator =
                    changeState[key] as String?

                "use_photo" -> {
                    // Writing the same use-photo value again leaves modeChanged false, so no
                    // callback fires.
                    if (role.usePhotoState != changeState[key] as Int) {
                        role.usePhotoState = changeState[key] as Int
                        modeChanged = true
                    }
                }

                "use_mode" -> {
                    val modeIndex = changeState[key] as Int
                    // An index outside PhotoMode.values() gives null, which is logged and leaves
                    // the current mode unchanged.
                    val mode = PhotoMode.values().getOrNull(modeIndex)
                    if (mode != null) {
                        role.usePhotoMode = mode
                    } else {
                        Timber.w("Unsupported photo mode: %d", modeIndex)
                    }
                }

                "photo_uri" -> {
                    id = changeState[key] as String?
                    if (id == null) { id = "" }
                    role.usePhotoResourceId = id
                }
            }
        }
        // Only a changed use_photo value triggers the callback; changes to use_mode, photo_uri or
        // the initiator on their own notify no one.
        if (modeChanged) {
            listener.onUsePhotoStateChanged(om)
        }
    }

    override fun handleParticipantStateChange(
        listeners: GssStateChangedListeners,
        brokenPath: Array<String>,
        command: GssStateCommand
    ): Int {
        val handler = listeners.sessionStateChangedListener
        // Only UPDATE on "participants/<id>/view_window" is handled here; everything else goes to
        // the schema 3 handler.
        val participantId = if (brokenPath.size > 2) brokenPath[1] else null

        if (participantId != null) {
            when (command.stateOperation) {
                StateOperation.UPDATE -> {
                    if (TextUtils.equals(brokenPath[2], "view_window")) {
                        updateStateParticipantViewWindow(participantId, command.parameters as Array<Any>, handler)
                        return 0
                    }
                }
                else -> {}
            }
        }
        return super.handleParticipantStateChange(listeners, brokenPath, command)
    }

    private fun updateStateParticipantViewWindow(
        participantId: String,
        viewWindowState: Array<Any>?,
        listener: GssSessionStateChangedListener
    ) {
        // without a given state the view window falls back to zero size
        val windowZoom: FloatArray = if (viewWindowState == null) floatArrayOf(0F, 0F) else {
            FloatArray(viewWindowState.size)
        }

        // Each entry is read as a Number, so integers and decimals both work: [640, 480.5] becomes
        // [640.0, 480.5].
        viewWindowState?.indices?.forEach {
            windowZoom[it] = (viewWindowState[it] as Number).toFloat()
        }

        // An unknown participant is logged, and the method returns before any listener call.
        val statePart = stateParticipants[participantId] ?: return run {
            Timber.e("updateStateParticipantViewWindow Participant $participantId is null")
        }
        statePart.viewWindow = windowZoom
        listener.onParticipantViewWindowChanged(participantId, statePart.viewWindow)
    }

    override fun buildUpdateFreezeCommand(frozen: Boolean): GssStateCommand? {
        // not supported by this schema
        return null
    }

    /**
     * Always false here, consistent with buildUpdatePenOnlyCommand returning null.
     */
    override val penOnly: Boolean get() {
        return false
    }
}
