/*
 * Changes photo mode from a value derived from photo state to one stored in ParamsSchema4. That
 * object also backs the photo transformation matrix and the per-participant photo locks. Frozen
 * can no longer be set: the setter logs and drops the value while the getter still reads params.
 * Lock changes pass straight to params, so without params adding does nothing and removing returns
 * null.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.PhotoLockType
import timber.log.Timber

open class RoleSchema4: RoleSchema3 {
    constructor(name: String) : super(name)

    constructor(name: String, params: Map<String, Any>) : super(name) {
        if (roleModeHolder == RoleMode.COOPERATION) {
            this.params = ParamsSchema4(params)
        }
    }

    override var usePhotoMode: PhotoMode
        get() {
            return when (roleMode) {
                RoleMode.FACE_TO_FACE -> PhotoMode.PHOTO_MODE_OFF
                RoleMode.COOPERATION ->
                    params?.usePhotoMode ?: PhotoMode.PHOTO_MODE_OFF
                RoleMode.REAR_CAMERA_PREVIEW -> PhotoMode.PHOTO_MODE_OFF
            }
        }
        set(value) { params?.usePhotoMode = value}

    override var photoTransformationMatrix: FloatArray?
        get() = params?.photoTransformMatrix ?: floatArrayOf()
        set(matrix) { params?.photoTransformMatrix = matrix }

    override val photoLocks: Map<String, PhotoLockType>
        get() = params?.photoLocks ?: emptyMap()

    override var frozen
        get() = super.frozen
        set(value) { Timber.w("RoleSchema3 doesn't support updating frozen $value")}

    override fun addPhotoLock(participantId: String, photoLockType: PhotoLockType) {
        params?.addPhotoLock(participantId, photoLockType)
    }

    override fun removePhotoLock(participantId: String): PhotoLockType? {
        return params?.removePhotoLock(participantId)
    }
}
