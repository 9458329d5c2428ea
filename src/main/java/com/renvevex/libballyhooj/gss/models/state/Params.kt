/*
 * Declares every session parameter as a mutable property, plus calls that add and remove a photo
 * lock for one participant. Callers can read and write any parameter through this one type,
 * whichever schema class holds the values.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode

/**
 * Params for this session.
 * Currently Params contains things like:
 *  1. [helperId]
 *  2. [receiverId]
 *  3. [usePhotoState]
 *  4. [frozen]
 */
interface Params {
    var helperId: String?
    var receiverId: String?
    var observerId: String
    var frozen: Boolean
    var penOnly: Boolean
    var usePhotoMode : PhotoMode?
    var usePhotoState: Int
    var usePhotoInitiator: String?
    var usePhotoResourceId: String
    var photoLocks: MutableMap<String, PhotoLockType>?
    var photoTransformMatrix: FloatArray?
    var photoArMetaData: PhotoArMetaData?
    var sessionArChannel: ARChannel
    var sessionArTrackingStatus: SessionArTrackingStatus?
    var sessionTelestrationMode: SessionTelestrationMode
    var shareMode: ShareMode?
    var flashlightOn : Boolean
    var zoomingValue : Float

    /**
     * Locks are keyed by participant id; ParamsBase ignores both calls, so only subclasses that
     * override them keep locks.
     */
    fun addPhotoLock(participantId: String, photoLockType: PhotoLockType)
    /**
     * Returns the lock type removed for the participant, or null; the base stub always returns
     * null.
     */
    fun removePhotoLock(participantId: String): PhotoLockType?
}
