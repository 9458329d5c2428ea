/*
 * Extends the schema-7 session state to handle three role-parameter updates (photo AR metadata, AR
 * tracking status and telestration mode) and to build outgoing commands for photo AR metadata and
 * tracking status. An incoming command goes to the superclass first. Only when that returns a
 * negative result does this class match the path and operation here, change `role`, and then
 * notify the session listener. The result is 0 when the command was handled and -1 when it was
 * not, so subclasses can chain in the same way. The builders pack values into a `GssStateCommand`
 * with an UPDATE operation on a fixed path.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.opengl.Matrix
import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.Telestration
import java.util.Collections
import timber.log.Timber

/**
 * The first constructor passes this value. The second constructor lets subclasses pass their own
 * number, as schema 9 does with 9.
 */
private const val SCHEMA_VERSION = 8
/**
 * 16 floats form one 4x4 matrix in the array layout that `android.opengl.Matrix` uses.
 */
private const val PHOTO_AR_MATRIX_SIZE = 16

/**
 *  - Role obj updated to have new [photoArMetaData] param.
 */
open class GssSessionStateSchema8 : GssSessionStateSchema7 {

    /**
     * Fixes the version at 8 and logs the new state.
     */
    constructor(
        docShare: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>,
    ) : super(
        SCHEMA_VERSION,
        docShare,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures
    ) {
        Timber.d(this.toString())
    }

    /**
     * Lets subclasses supply their own version number. Unlike the other constructor, it does not
     * log.
     */
    constructor(
        version: Int,
        docShare: DocSharing?,
        stateParticipants: MutableMap<String, StateParticipant>,
        role: Role,
        telestration: Telestration,
        features: MutableList<String>,
        disabledFeatures: MutableList<String>,
    ) : super(
        version,
        docShare,
        stateParticipants,
        role,
        telestration,
        features,
        disabledFeatures
    )

    /**
     * Any non-negative superclass result is turned into 0, so a path that schema 7 already handles
     * never reaches the branches below. An unmatched path, or a matched path with a non-UPDATE
     * operation, returns -1.
     */
    override fun applyGssStateCommand(listeners: GssStateChangedListeners, command: MetaDataStateCommand): Int {
        with(listeners.sessionStateChangedListener) {
            if (super.applyGssStateCommand(listeners, command) >= 0) {
                return 0
            }
            if (TextUtils.equals(command.command.path, "role/params/photo_ar_meta_data")
                && command.command.stateOperation == StateOperation.UPDATE) {
                // The parameters must be a string-keyed map, because the cast is unchecked. The
                // model is updated before the listener is called, so listeners read the new value
                // through `role`.
                val photoArMetaData = PhotoArMetaData(command.command.parameters as Map<String, Any>)
                role.photoArMetaData = photoArMetaData
                onPhotoArMetaDataChanged(command.participantFrom, photoArMetaData)
            } else if (TextUtils.equals(command.command.path, "role/params/session_ar_tracking_status")
                && command.command.stateOperation == StateOperation.UPDATE) {
                // The parameters must be an Int. The converted value may be null, because the
                // property is nullable.
                role.sessionArTrackingStatus = SessionArTrackingStatus.fromInt(command.command.parameters as Int)
                onSessionArTrackingStatusChanged(command.participantFrom, role.sessionArTrackingStatus)
            } else if (TextUtils.equals(command.command.path, "role/params/session_telestration_mode")
                && command.command.stateOperation == StateOperation.UPDATE) {
                // The `!!` requires the integer to map to a known mode; otherwise a
                // NullPointerException is thrown before the listener runs.
                role.sessionTelestrationMode = SessionTelestrationMode.fromInt(command.command.parameters as Int)!!
                onSessionTelestrationModeChanged(command.participantFrom, role.sessionTelestrationMode)
            } else {
                return -1
            }
            return 0
        }
    }

    /**
     * Sends only the first 16 values of each matrix. A null matrix, or one shorter than 16, is
     * replaced by identity. For example, a 9-element pose array becomes an identity matrix, not a
     * partial one.
     */
    override fun buildUpdatePhotoArMetaDataCommand(metaData: PhotoArMetaData): GssStateCommand {
        val parameters = HashMap<String, Any>()
        // Missing or too short matrices fall back to identity
        var projectionMatrix = metaData.projectionMatrix
        if (projectionMatrix == null || projectionMatrix.size < PHOTO_AR_MATRIX_SIZE) {
            projectionMatrix = FloatArray(PHOTO_AR_MATRIX_SIZE)
            Matrix.setIdentityM(projectionMatrix, 0)
        }

        var poseMatrix = metaData.poseMatrix
        if (poseMatrix == null || poseMatrix.size < PHOTO_AR_MATRIX_SIZE) {
            poseMatrix = FloatArray(PHOTO_AR_MATRIX_SIZE)
            Matrix.setIdentityM(poseMatrix, 0)
        }

        // Despite its name, `projectionMatrixListExtra` collects the pose values.
        val projectionMatrixList = ArrayList<Float>(PHOTO_AR_MATRIX_SIZE)
        val projectionMatrixListExtra = ArrayList<Float>(PHOTO_AR_MATRIX_SIZE)
        for (i in 0 until PHOTO_AR_MATRIX_SIZE) {
            projectionMatrixList.add(projectionMatrix[i])
            projectionMatrixListExtra.add(poseMatrix[i])
        }
        parameters["projection_matrix"] = projectionMatrixList
        parameters["pose_matrix"] = projectionMatrixListExtra
        parameters["mirror_x"] = metaData.isMirrorX
        parameters["mirror_y"] = metaData.isMirrorY

        // The parameter map is wrapped as unmodifiable and then placed in a single-element array.
        return GssStateCommand(
            "role/params/photo_ar_meta_data",
            StateOperation.UPDATE,
            arrayOf<Any>(Collections.unmodifiableMap(parameters))
        )
    }

    /**
     * Reads through to `role`, so updates applied above are visible here straight away.
     */
    override val sessionTelestrationMode: SessionTelestrationMode get() {
        return role.sessionTelestrationMode
    }

    override var sessionArTrackingStatus: SessionArTrackingStatus? get() {
        return role.sessionArTrackingStatus
    }

        set(sessionArTrackingStatus) {
        role.sessionArTrackingStatus = sessionArTrackingStatus
    }

    /**
     * The status is sent as a single-element list holding its raw `sessionArTrackingStatus` value.
     */
    override fun buildUpdateSessionArTrackingStatusCommand(status: SessionArTrackingStatus
    ): GssStateCommand {
        return GssStateCommand(
            "role/params/session_ar_tracking_status",
            StateOperation.UPDATE,
            listOf(status.sessionArTrackingStatus)
        )
    }
}
