/*
 * Models a session role whose mode string picks one of three role modes. Each property either
 * returns a fixed default or reads the optional params object. Most setters only log a warning and
 * discard the value. Subclasses assign a schema-specific params object and override the accessors
 * that object can back. Until params is assigned, every read through it falls back to its default.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.text.TextUtils
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import timber.log.Timber

abstract class RoleBase(mode: String) : Role {
    /**
     * Any string other than the two recognised role types selects COOPERATION. Subclass
     * constructors check this holder, since they build params only in that mode.
     */
    protected val roleModeHolder: RoleMode = when {
        TextUtils.equals(mode, RoleType.FACE_TO_FACE.roleType) -> RoleMode.FACE_TO_FACE
        TextUtils.equals(mode, RoleType.SOURCE_PREVIEW.roleType) -> RoleMode.REAR_CAMERA_PREVIEW
        else -> RoleMode.COOPERATION
    }
    /**
     * Delegates to the holder through a property reference, so roleMode always reports the mode
     * chosen at construction.
     */
    override val roleMode: RoleMode by ::roleModeHolder

    /**
     * Never assigned in this class. Until a subclass constructor sets it, reads through params?.
     * yield null and writes through it are skipped.
     */
    internal var params: Params? = null
    override var helperId = ""
        get() = ""
        set(value) { field = value }
    override val receiverId: String? get() = null
    override val observerId get() = ""

    override var frozen
        get() = params?.frozen ?: false
        set(on) { Timber.w("Setting $on frozen in stub RoleBase") }
    override var penOnly
        get() = params?.penOnly ?: false
        set(on) { Timber.w("Setting $on penOnly in stub RoleBase") }

    override var photoTransformationMatrix: FloatArray? get() = floatArrayOf()
        set(value) { Timber.w("Setting $value photoTransformationMatrix in stub RoleBase") }

    override var photoArMetaData: PhotoArMetaData? get() = null
        set(value) { Timber.w("Setting $value photoArMetaData in stub RoleBase") }

    override var sessionArTrackingStatus: SessionArTrackingStatus? get() = null
        set(value) { Timber.w("Setting $value sessionArTrackingStatus in stub RoleBase") }

    override var sessionTelestrationMode: SessionTelestrationMode
        get() = SessionTelestrationMode.TWO_D
        set(value) { Timber.w("Setting $value sessionTelestrationMode in stub RoleBase") }

    override var usePhotoInitiator get() = params?.usePhotoInitiator
        set(value) { Timber.w("Setting $value usePhotoInitiator in stub RoleBase") }

    override var usePhotoResourceId get() = params?.usePhotoResourceId ?: "null"
        set(value) { Timber.w("Setting $value usePhotoResourceId in stub RoleBase") }

    override var shareMode: ShareMode? get() = null
        set(value) { Timber.w("Setting $value shareMode in stub RoleBase") }

    override val photoLocks get() = emptyMap<String, PhotoLockType>()

    override var flashlightOn: Boolean
        get() = false
        set(value) { Timber.w("Setting $value flashlightOn in stub RoleBase") }

    override var zoomingValue: Float
        get() = 1.0f
        set(value) { Timber.w("Setting $value zoomingCurrent in stub RoleBase") }

    enum class RoleMode(val title: String) {
        FACE_TO_FACE("face_to_face"),
        COOPERATION("cooperation"),
        REAR_CAMERA_PREVIEW("rear_camera_preview")
        ;
    }

    /**
     * In COOPERATION mode only the helper id is matched. Any other id, or any id while params is
     * null, maps to RECEIVER. For example, with helperId "h", the id "h" gives HELPER and "x"
     * gives RECEIVER.
     */
    override fun getRoleTypeFromParticipantId(participantId: String) = when (roleMode) {
        RoleMode.FACE_TO_FACE -> RoleType.FACE_TO_FACE
        RoleMode.COOPERATION -> {
            if (TextUtils.equals(participantId, params?.helperId))
                RoleType.HELPER
            else
                RoleType.RECEIVER
        }
        RoleMode.REAR_CAMERA_PREVIEW -> RoleType.SOURCE_PREVIEW
    }

    override fun addPhotoLock(participantId: String, photoLockType: PhotoLockType) {
        // stub default
    }

    override fun removePhotoLock(participantId: String): PhotoLockType? {
        return null
    }
}
