package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode

import timber.log.Timber

/**
 * Base class for the [Params].
 */
@Suppress("UNUSED")
abstract class ParamsBase: Params {
    companion object {
        /**
         * Base photo uri path to gss.
         */
        const val BASE_PHOTO_URI_PATH = "hl://resource"

        /**
         * Extracts the resource id from a resource uri, or returns an empty string.
         */
        @JvmStatic
        fun getResourceIdFromUri(uri: String?): String {
            // A null uri, or one that lacks the base path, gives an empty string rather than null.
            if (uri == null || !uri.contains(BASE_PHOTO_URI_PATH)) return ""
            return uri.substring(BASE_PHOTO_URI_PATH.length + 1)
        }

        /**
         * Builds a resource uri from a resource id.
         */
        @JvmStatic
        fun getResourceUriFromResourceId(resourceId: String): String {
            // An input that already contains the base path comes back unchanged, so calling this
            // twice does not double the prefix.
            if (resourceId.contains(BASE_PHOTO_URI_PATH)) return resourceId // already a resource uri
            return "$BASE_PHOTO_URI_PATH/$resourceId"
        }
    }

    /**
     * Always reads null; any helper set here is dropped after the warning, unless a subclass
     * overrides the property.
     */
    override var helperId: String?
        get() = null
        set(helper) {
            Timber.w("Setting $helper helper in stub ParamsBase")
        } // No Op

    override var receiverId: String?
        get() = null
        set(receiver) {
            Timber.w("Setting $receiver receiver in stub ParamsBase")
        } // No Op

    /**
     * Non-null property, so the stub returns an empty string instead of null.
     */
    override var observerId: String
        get() = ""
        set(observerId) {
            Timber.w("Setting $observerId observer in stub ParamsBase")
        } // No Op

    override var frozen: Boolean
        get() = false
        set(frozen) {
            Timber.w("Setting $frozen frozen in stub ParamsBase")
        } // No Op

    override var penOnly: Boolean
        get() = false
        set(penOnly) {
            Timber.w("Setting $penOnly penOnly in stub ParamsBase")
        } // No Op

    override var usePhotoMode : PhotoMode?
        get() = null
        set(photoMode) {
            Timber.w("Setting $photoMode usePhotoMode in stub ParamsBase")
        } // No Op

    override var usePhotoState: Int
        get() = 0
        set(photoState) {
            Timber.w("Setting $photoState usePhotoState in stub ParamsBase")
        } // No Op

    override var usePhotoInitiator: String?
        get() = null
        set(photoInitiator) {
            Timber.w("Setting $photoInitiator usePhotoInitiator in stub ParamsBase")
        } // No Op

    override var usePhotoResourceId: String
        get() = ""
        set(photoResourceId) {
            Timber.w("Setting $photoResourceId usePhotoResourceId in stub ParamsBase")
        }

    override var photoLocks: MutableMap<String, PhotoLockType>?
        get() = null
        set(photoLocks) {
            Timber.w("Setting $photoLocks photoLocks in stub ParamsBase")
        }

    /**
     * Each read returns a new empty array, not null, so callers get a non-null value even though
     * the type allows null.
     */
    override var photoTransformMatrix: FloatArray?
        get() = FloatArray(0)
        set(photoTransformMatrix) {
            Timber.w("Setting $photoTransformMatrix PhotoTransformMatrix in stub ParamsBase")
        }

    /**
     * Defaults to ARChannel.NONE when no subclass stores a channel.
     */
    override var sessionArChannel: ARChannel
        get() = ARChannel.NONE
        set(sessionArChannel) {
            Timber.w("Setting $sessionArChannel sessionArChanel in stub ParamsBase")
        }

    override var photoArMetaData: PhotoArMetaData?
        get() = null
        set(photoArMetaData) {
            Timber.w("Setting $photoArMetaData photoArMetaData in stub ParamsBase")
        }

    /**
     * Defaults to the TWO_D telestration mode.
     */
    override var sessionTelestrationMode: SessionTelestrationMode
        get() = SessionTelestrationMode.TWO_D
        set(telestrationMode) {
            Timber.w("Setting $telestrationMode sessionTelestrationMode in stub ParamsBase")
        }

    override var sessionArTrackingStatus: SessionArTrackingStatus?
        get() = null
        set(trackingStatus) {
            Timber.w("Setting $trackingStatus sessionArTrackingStatus in stub ParamsBase")
        }

    override var shareMode: ShareMode?
        get() = null
        set(shareMode) {
            Timber.w("Setting $shareMode shareMode in stub ParamsBase")
        }

    override var flashlightOn: Boolean
        get() = false
        set(value) {
            Timber.w("Setting $value flashlightOn in stub ParamsBase")
        }

    /**
     * Defaults to 1f, the same fallback ParamsSchema16 uses when "zooming_value" is missing.
     */
    override var zoomingValue: Float
        get() = 1f
        set(value) {
            Timber.w("Setting $value zoomingCurrent in stub ParamsBase")
        }

    /**
     * Adding a lock does nothing here, so removePhotoLock can never find one.
     */
    override fun addPhotoLock(participantId: String, photoLockType: PhotoLockType) { /* No Op */ }

    override fun removePhotoLock(participantId: String): PhotoLockType? { return null }
}
