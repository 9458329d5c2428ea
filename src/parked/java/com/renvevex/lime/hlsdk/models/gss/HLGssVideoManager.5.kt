package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Bitmap
import android.graphics.RectF
import android.net.Uri
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStoreOwner
import com.torvator.camera.FrozenState
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.TelestrationCommandGenerator
import com.renvevex.libballyhooj.gss.TelestrationType
import com.renvevex.libballyhooj.gss.models.ARChannel
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.Organizer
import com.renvevex.libballyhooj.gss.models.ReceptionUser
import com.renvevex.libballyhooj.gss.models.Resource
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.ParamsBase
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager
import com.renvevex.lime.hlsdk.models.gss.locks.LockManagerQKO
import com.renvevex.lime.hlsdk.models.renderer.BufferManager
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationQueue
import java.io.InputStream
import java.util.concurrent.atomic.AtomicReference
import timber.log.Timber

object HLGssVideoManager :
    HLGssClient(),
    GssSessionStateChangedListener,
    OrderedGssStateChangeHandler,
    ARCameraDelegate,
    GssNetworkFacade,
    IPanZoomMatrixHolder,
    ViewModelStoreOwner,
    GssAuthTokenProvider,
    GssClientProvider {

    private val frozenState: FrozenState = FrozenState.UNKNOWN
    private val taskFieldTypeLiveData = MutableLiveData<TaskFieldType>(TaskFieldType.TASK_FIELD_TYPE_UNKNOWN)
    private val localRoleType = MutableLiveData<RoleType>(RoleType.RECEPTION)
    private var arChannel: ARChannel = ARChannel.NONE

    private var localParticipant: StateParticipant? = null

    private val lockManagerQKO = LockManagerQKO()
    private val lockManager = LockManager()
    private val receptionRoomManager = ReceptionRoomManager()
    private val gssResourceManager = GssResourceManager()

    private var organizer: Organizer? = null

    private var videoStreamService: VideoStreamService? = null

    // region Resource Management

    fun uploadResource(mimeType: String?, description: String?, inputStream: InputStream?): Deferred {
        return mGssClient.uploadResource(mParticipantToken, mimeType, description, inputStream)
    }

    fun uploadResourceForQKO(uid: String, pose: FloatArray, image: Bitmap, mimeType: String): Deferred {
        val deferred = gssResourceManager.uploadBitmapResource("QKO", image, mimeType)
        // Runs after the bitmap upload. The resource id is required here and is turned into a
        // resource URI for the overlay command.
        deferred.addCallback { resourceId: String? ->
            val command = TelestrationCommandGenerator.createTelestration(
                TelestrationType.OVERLAY_IMAGES,
                uid,
                ParamsBase.getResourceUriFromResourceId(resourceId!!),
                pose.toTypedArray(),
                mimeType
            )
            // The add is queued on the QKO lock session for this uid.
            lockManagerQKO.getLockSession(uid).addChange(command, TelestrationQueue.OperationType.ADD)
            fireEvent(AnalyticsEvent("knowledge_overlay_added"), false)
            true
        }
        return deferred
    }

    fun deleteQKO(uid: String): Deferred {
        val deferred = updateState(TelestrationCommandGenerator.deleteTelestration(TelestrationType.OVERLAY_IMAGES, uid))
        deferred.addBlocks({ result ->
                Timber.d("result is $result")
            },
                { err ->
                    Timber.e(err, "error deleting telestration")
                }
            )
        return deferred
    }

    fun uploadResourceForGHoP(description: String, image: Bitmap): Deferred {
        return gssResourceManager.uploadBitmapResource(
                description, image, "image/jpeg", gssResourceManager.updateUsePhotoMode(PhotoMode.PHOTO_MODE_GHOP)) {
            gssResourceManager.updateUsePhotoMode(PhotoMode.PHOTO_MODE_GHOP)
        }
    }

    fun setPhotoUriForGHoP(resourceId: String): Deferred {
        return gssResourceManager.setPhotoUriForGHoP(resourceId)
    }

    private fun uploadResourceForChat(description: String, bitmap: Bitmap?, resourceData: Uri, resourceSize: Int, resourceType: String): Deferred {
        return gssResourceManager.uploadResourceForChat(description, bitmap, resourceData, resourceSize, resourceType)
    }

    private fun generateThumbnailForResource(resource: Bitmap?, resourceData: Uri?, resourceType: String?): Deferred {
        return gssResourceManager.generateThumbnailForResource(resource, resourceData, resourceType)
    }

    fun uploadResourceForFreeze(description: String, image: Bitmap): Deferred {
        // Photo state is updated before the upload starts, not after it succeeds.
        updateUsePhotoState(2)
        return gssResourceManager.uploadBitmapResource(
            description, image, "image/jpeg") { resourceId -> resourceId }
    }

    fun getResources(): Deferred {
        val resources = mGssClient.getResources(mParticipantToken)
        resources.addBlocks({ result ->
            gssResourceManager.resources = result as List<Resource>
            result
        }, { t: Throwable ->
            Timber.e(t, "error listing resources")
            throw t as Exception
        })
        return resources
    }

    //endregion

    // region PanZoom functions

    fun resetPhotoTransformMatrix(sendMessage: Boolean) {
        // When the change has to be sent but no pan-zoom lock session is held, this returns early
        // and the local matrix is left as it is.
        if ((isPhotoMode() || isDocSharing()) && sendMessage) {
            lockManager.panZoomLockSession?.apply {
                // The reset goes through the lock session and is completed before the local matrix
                // is set.
                addChange(GssStateCommand(null, null, getInitialTransformMatrix()), null)
                complete()
            } ?: return
        }
        setPhotoTransformationMatrix(getInitialTransformMatrix())
    }


    /*
        Starts from the helper renderable's aspect ratio and finds the min
        width/height ratio among the view windows of all the participants
     */
    private val photoViewWindowAspectRatio: Float
        get() {
            // Starts from the helper renderable's aspect ratio, or 4:3 when none is shown, and
            // keeps the smallest width/height ratio found. With no session state it returns 1 and
            // ignores the renderable.
            val rm = RenderModel.renderableManager
            val photoRenderable = rm?.helperRenderable
            // AtomicReference only serves as a mutable holder the forEach lambda can update.
            val minAspectRatio =
                AtomicReference(photoRenderable?.renderableAspectRatio ?: (4F / 3F))
            mGssSessionState?.let { ssS ->
                ssS.stateParticipants.values
                    .filter { (it?.viewWindow?.size ?: 0) > 1 }
                    .mapNotNull { (it?.viewWindow?.getOrNull(0) ?:0f) to (it?.viewWindow?.getOrNull(1) ?:0f) }
                    .map { RectF(0f, 0f, it.first.toFloat(), it.second.toFloat()) }
                    .filterNot { it.height() == 0f }
                    .forEach {
                        val r: Float = it.width() / it.height()
                        if (minAspectRatio.get() > r) {
                            minAspectRatio.set(r)
                        }
                    }
                return minAspectRatio.get()
            }
            return 1f
        }

    /*
        Returns the view window size for photo/doc-sharing at the given height
     */
    fun getPhotoViewWindowSize(height: Float): RectF {
        // Example: height 600 at ratio 0.5625 gives a 337.5 x 600 rect.
        val f = photoViewWindowAspectRatio
        return RectF(0f, 0f, height * f, height)
    }

    fun shouldShowOtherUserNeedsUpgradeMessage(): Boolean {
        val selfId = getLocalParticipant().participantId
        // An empty or null local participant id never shows the message.
        return if (TextUtils.isEmpty(selfId)) {
            false
        } else mGssSessionState?.shouldShowOtherUserNeedsUpgradeMessage(selfId!!) == true
    }

    fun shouldShowCurrentUserNeedsUpgradeMessage(): Boolean {
        val selfId = getLocalParticipant().participantId
        return if (TextUtils.isEmpty(selfId)) {
            false
        } else mGssSessionState?.shouldShowCurrentUserNeedsUpgradeMessage(selfId!!) == true
    }

    //region Reception Management

    fun allowReceptionUser(userId: String): Deferred {
        // The request is removed from the local reception list right away, without waiting for the
        // server reply.
        val deferred = mGssClient.receptionAccept(mParticipantToken, userId)
        receptionRoomManager.onReceptionRequestHandled(userId)
        return deferred
    }

    fun denyReceptionUser(userId: String): Deferred {
        // Same as accept: the local entry is dropped before the reject completes.
        val deferred = mGssClient.receptionReject(mParticipantToken, userId)
        receptionRoomManager.onReceptionRequestHandled(userId)
        return deferred
    }

    fun checkReceptionList(): Deferred {
        val receptionList = getReceptionList()
        receptionList.addBlocks({ res: Array<ReceptionUser>? ->
                receptionRoomManager.updateReceptionRoomList(res!!)
                true
            }, { err: Throwable? ->
                Timber.e(err, "Error getting reception list.")
                false
            })
        return receptionList
    }

    private fun getReceptionList(): Deferred {
        return mGssClient.receptionList(mParticipantToken)
    }


    //endregion

    // region Session state helper methods

    fun getReceiverId(): String {
        // Empty string when there is no session state.
        return mGssSessionState?.receiverId ?: ""
    }

    fun getHelperId(): String {
        return mGssSessionState?.helperId ?: ""
    }

    fun getObserverId(): String {
        return mGssSessionState?.observerId ?: ""
    }

    override fun getParticipantFromId(participantId: String?): StateParticipant? {
        mGssSessionState?.let {
            // Exact key match first, then a match on the part of the key before ":".
            val participant1 = it.stateParticipants[participantId] as StateParticipant?
            return if (participant1 != null)  participant1 else getStateParticipant(it, participantId)}
        // Without session state this gives an empty participant, not null.
        return StateParticipant.Builder().build()

    }

    override fun getParticipantByStreamId(streamId: String) :StateParticipant?{
        // The inner return leaves the function, so with a session state and no matching stream the
        // result is null. The empty participant is only returned when there is no session state.
        return mGssSessionState?.run {
            return stateParticipants.values.firstOrNull { p -> p.openTokStreamId == streamId }
        } ?: StateParticipant.Builder().build()
    }

    // Participant keys may carry a ":"-separated suffix; matches on the part before it
    private fun getStateParticipant(gssSessionState: GssSessionState, uid: String?): StateParticipant? {
        // Takes the first matching key. A null uid never matches.
        val fetchedParticipantId = gssSessionState.stateParticipants.keys.firstOrNull {
            it.split(":").toTypedArray()[0] == uid
        } ?: ""
        return if (!TextUtils.isEmpty(fetchedParticipantId)) gssSessionState.stateParticipants[fetchedParticipantId] else null
    }

    fun isFreezing(): Boolean {
        return getSchema() < 4 && frozenState == FrozenState.FREEZING
    }

    fun isFrozen(): Boolean {
        return mGssSessionState?.frozen ?: false
    }

    fun isDocSharing(): Boolean {
        // Only markup and navigation modes count as doc sharing, and only once a local participant
        // is set.
        return if (localParticipant != null) {
            val dsMode = mGssSessionState?.let {
                mGssSessionState?.docSharingMode
            }
            dsMode == DocSharingMode.MARKUP_MODE || dsMode == DocSharingMode.NAVIGATION_MODE
        } else {
            false
        }
    }

    fun isPhotoMode(): Boolean {
        // False until a local participant is set.
        return localParticipant != null && mGssSessionState?.inPhotoMode ?: false
    }

    fun isScreenShareMode(): Boolean {
        return taskFieldTypeLiveData.value == TaskFieldType.SCREEN_SHARING
    }

    fun isRecordingEnabled(): Boolean {
        return mGssSessionState?.recordingEnabled ?: false
    }

    val isTelestrationOnFieldEnabled: Boolean
        get() = mGssSessionState?.telestrationOnFieldEnabled ?: false

    fun updateARChannel() {
        // An empty participant list leaves both flags true and selects OPENTOK.
        var allOpenTok = true
        var allVideo = true
        for (p in getParticipants()) {
            val channels = p.supportedArChannels
            // One participant without a channel list forces NONE for everyone.
            if (p.supportedArChannels == null) {
                allOpenTok = false
                allVideo = false
                break
            }
            if (!channels.contains("opentok")) allOpenTok = false
            if (!channels.contains("video")) allVideo = false
        }
        // OPENTOK wins over VIDEO when every participant supports both.
        val newChannel = if (allOpenTok) {
            ARChannel.OPENTOK
        } else if (allVideo) {
            ARChannel.VIDEO
        } else {
            ARChannel.NONE
        }
        // The capture buffer ring is only rebuilt when the channel actually changes.
        if (newChannel == arChannel) return
        arChannel = newChannel
        updateVideoBufferRing()
    }

    fun updateVideoBufferRing() {
        videoStreamService?.let {
            // Does nothing while no video stream service is set.
            val video =
                localRoleType.value == RoleType.RECEIVER && isArTelestrationEnabled()
            // Order matters: a receiver with AR telestration on, using the VIDEO channel, takes
            // the AR ring. Otherwise that receiver takes I420 even while screen sharing. The ARGB
            // ring is only used for screen sharing outside that case.
            when {
               video && arChannel == ARChannel.VIDEO ->
                    it.setCaptureBufferRing(BufferManager.arRing)
               video ->
                    it.setCaptureBufferRing(BufferManager.localI420Ring)
                getCameraStateMachine().isScreenSharing ->
                    it.setCaptureBufferRing(BufferManager.argbRing)
                else ->
                    it.setCaptureBufferRing(BufferManager.localI420Ring)
            }
        }
    }

    fun isLocalParticipantOrganizer(): Boolean {
        // False while no organizer is known.
        return if (organizer != null) {
            TextUtils.equals(localParticipant?.userId.toString(), organizer?.userId.toString())
        } else {
            false
        }
    }

    fun getRecordingPolicy(): Organizer.RecordingPolicy {
        // Defaults to ALWAYS_OFF when no organizer is known.
        return organizer?.recordingPolicy ?: Organizer.RecordingPolicy.ALWAYS_OFF
    }

    fun isPanZoomOnPhotoEnabled(): Boolean {
        return mGssSessionState?.panZoomOnPhotoEnabled ?: false
    }

    fun canInvite(): Boolean {
        // Either invite permission is enough.
        return canInviteContact() || canInviteLink()
    }

    fun canInviteContact(): Boolean {
        return mGssSessionJoinResponse?.hasExtraPermission("can_invite_contact") ?: false
    }

    fun canInviteLink(): Boolean {
        return mGssSessionJoinResponse?.hasExtraPermission("can_invite_link") ?: false
    }

    fun isFaceToFaceModeDisabled(): Boolean {
        return mGssSessionJoinResponse?.hasExtraPermission("face_to_face_mode_disabled") ?: false
    }

    fun isCameraDisabled(): Boolean {
        // False until a join response has been received.
        return mGssSessionJoinResponse != null && getCameraStateMachine().cameraDisabled
    }

    private fun isMicDisabled(): Boolean {
        return getMicStateMachine().micDisabled
    }

    // endregion
}
