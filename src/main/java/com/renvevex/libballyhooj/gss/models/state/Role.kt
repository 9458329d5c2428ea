/*
 * Interface for a participant's session role state: participant ids, zoom, sharing, pen,
 * telestration, flashlight, photo freeze and ghop, AR metadata and tracking status. Implementers
 * supply the role mode and the mapping from a participant id to a RoleType. Photo locks are
 * exposed as a read-only Map, and changes go through addPhotoLock and removePhotoLock.
 */
package com.renvevex.libballyhooj.gss.models.state

import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode

interface Role {
    val roleMode : RoleBase.RoleMode
    fun getRoleTypeFromParticipantId(participantId: String): RoleType

    val receiverId: String?
    val observerId: String
    var helperId: String
    var zoomingValue: Float
    var shareMode: ShareMode?
    var penOnly: Boolean
    var sessionTelestrationMode: SessionTelestrationMode
    var flashlightOn: Boolean

    // photo Freeze & Ghop:
    var frozen: Boolean
    var usePhotoState: Int
    var usePhotoInitiator: String?

    // AR photo-related metadata:
    var photoArMetaData : PhotoArMetaData?

    // generic Gallery photo:
    var usePhotoMode: PhotoMode
    var usePhotoResourceId: String
    val photoLocks: Map<String, PhotoLockType?>?

    fun addPhotoLock(participantId: String, photoLockType: PhotoLockType)
    /**
     * Returns the lock that was removed, or null if the participant had none.
     */
    fun removePhotoLock(participantId: String): PhotoLockType?

    var photoTransformationMatrix: FloatArray?

    // AR Tracking Status
    var sessionArTrackingStatus: SessionArTrackingStatus?  // AR State

}
