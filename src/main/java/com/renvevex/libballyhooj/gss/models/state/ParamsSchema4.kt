/*
 * Builds photo-mode session state from a loosely typed parameter map by casting each entry to its
 * expected type in the constructor and exposing the results through overridden properties. The
 * init block reads the helper and receiver ids, the nested "photo_resource" map (state, initiator,
 * uri, mode), the per-participant photo locks and an optional transform matrix. The setters tie
 * the locks to photo use: setting the mode to OFF or the use-photo state to 0 empties the lock
 * map. addPhotoLock, removePhotoLock and the photoLocks property all share that one lock map.
 */
package com.renvevex.libballyhooj.gss.models.state

import android.opengl.Matrix
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import java.util.concurrent.ConcurrentHashMap
import java8.util.Maps

// Use Photo Mode
open class ParamsSchema4(params: Map<String, Any?>) : ParamsSchema3() {

    companion object {
        /**
         * Sixteen floats hold a 4x4 matrix in the column-major layout used by
         * android.opengl.Matrix.
         */
        private const val PHOTO_TRANSFORM_MATRIX_SIZE = 16
    }

    // Did the Receiver select photo Freeze or photo Ghop?
    private var photoModeHolder: PhotoMode = PhotoMode.PHOTO_MODE_OFF

    // Transformation matrix of the used photo; reset to identity when set to null
    private var photoTransformMatrixHolder: FloatArray? = null

    /**
     * "use_mode" is read as a PhotoMode ordinal, so 1 gives FREEZE and any value of 3 or more
     * throws an index exception.
     */
    init {
        // A missing key gives "", but a key that is present with a null value leaves the id null.
        helperIdHolder = if (params.containsKey("helper")) params["helper"] as String? else ""
        receiverIdHolder = if (params.containsKey("receiver")) params["receiver"] as String? else ""

        // "photo_resource" is required: if it is missing, or is not a map, the cast throws.
        val photoResource = params["photo_resource"] as Map<String, Any>
        // The value must be boxed as Int; a Long or Double here throws ClassCastException.
        val photoResourceState = photoResource["use_photo"] as Int
        usePhotoStateHolder = photoResourceState

        usePhotoInitiatorHolder = photoResource["use_photo_initiator"] as String?

        if (photoResource.containsKey("photo_uri")) {
            // A null uri becomes "", while a missing key leaves the inherited value unchanged.
            photoResourceIdHolder = photoResource["photo_uri"] as String? ?: ""
        }

        // Photo Mode
        photoModeHolder = PhotoMode.values()[photoResource["use_mode"] as Int]

        if (params.containsKey("photo_locks")) {
            val photoLocks = params["photo_locks"] as Map<String, Any>?
            photoLocksHolder = if (photoLocks != null && photoLocks.isNotEmpty()) {
                val map = ConcurrentHashMap<String, PhotoLockType>(photoLocks.size)
                // Each lock value is turned into a string before PhotoLockType.fromLockName, so a
                // non-string value goes through its toString().
                Maps.forEach(photoLocks) { k: String, v: Any ->
                    map[k] = PhotoLockType.fromLockName(v.toString())
                }
                map
            } else {
                // An empty map is stored instead of null, so the ?. calls in addPhotoLock and
                // removePhotoLock find a map to act on.
                ConcurrentHashMap(0)
            }
        } else {
            photoLocksHolder = ConcurrentHashMap(0)
        }

        photoTransformMatrixHolder = if (params.containsKey("photo_transform_matrix")) {
            params["photo_transform_matrix"]?.let {
                // Every element must be a Number, so an Int 1 becomes 1.0f; the length is kept as
                // given.
                val m = it as Array<*>
                FloatArray(m.size) {i -> (m[i] as Number).toFloat()}
            }
        } else null
    }

    /**
     * The getter is derived from the photo mode, so it is true only in PHOTO_MODE_FREEZE.
     */
    override var frozen : Boolean
        get() = photoModeHolder == PhotoMode.PHOTO_MODE_FREEZE
        set(value) { frozenHolder = value }

    override var usePhotoMode: PhotoMode? get() = photoModeHolder
    /**
     * A null argument sets OFF, and locks are cleared whenever the stored mode becomes OFF.
     */
        set(photoMode) {
        photoModeHolder = photoMode ?: PhotoMode.PHOTO_MODE_OFF
        // If not using a photo, then clear the locks:
        if (photoModeHolder == PhotoMode.PHOTO_MODE_OFF) {
            // clear() empties the map in place, so anyone holding the map returned by photoLocks
            // sees it emptied.
            photoLocksHolder?.clear()
        }
    }

    override var usePhotoState: Int get() = usePhotoStateHolder
        set(usePhotoState) {
        usePhotoStateHolder = usePhotoState
        // If not using a photo, then clear the locks:
        if (usePhotoState == 0) {
            // A state of 0 clears the locks but leaves the photo mode unchanged.
            photoLocksHolder?.clear()
        }
    }

    override fun addPhotoLock(participantId: String, photoLockType: PhotoLockType) {
        // A second lock for the same participant replaces the first.
        photoLocksHolder?.set(participantId, photoLockType)
    }

    /**
     * Returns the lock that was removed, or null when the participant had none.
     */
    override fun removePhotoLock(participantId: String) = photoLocksHolder?.remove(participantId)

    /**
     * The getter returns the live map, not a copy, so callers' edits change this state directly.
     */
    override var photoLocks: MutableMap<String, PhotoLockType>? get() = photoLocksHolder

        set(value) {
        // A non-null value is stored as given, so it may not be a concurrent map.
        photoLocksHolder = value ?: ConcurrentHashMap(0)
    }

    override var photoTransformMatrix: FloatArray? get() = photoTransformMatrixHolder

        set(value) {
        var m = value
        if (m == null) { // Identity matrix by default
            // setIdentityM writes 1 at indices 0, 5, 10 and 15 and 0 everywhere else.
            val IdentityMatrix = FloatArray(PHOTO_TRANSFORM_MATRIX_SIZE)
            Matrix.setIdentityM(IdentityMatrix, 0)
            m = IdentityMatrix
        }
        // Cloning keeps later changes to the caller's array out of this state; the getter, though,
        // hands out the stored array itself.
        photoTransformMatrixHolder = m.clone()
    }

}
