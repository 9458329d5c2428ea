package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Bitmap
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.SizeF
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStoreOwner
import com.google.ar.core.Anchor
import com.google.ar.core.TrackingFailureReason
import com.google.ar.core.TrackingState
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.GssClientInterface
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.events.KnowledgeShareEvent
import com.renvevex.lime.hlsdk.events.KnowledgeType
import com.renvevex.lime.hlsdk.events.QuickKnowledgeSelectedEvent
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent
import com.renvevex.lime.hlsdk.models.gss.av.callstats.DebugStats
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCamera
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import java.util.concurrent.atomic.AtomicReference
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

object HLGssVideoManager : HLGssClient(), GssSessionStateChangedListener,
    OrderedGssStateChangeHandler, ARCameraDelegate, GssNetworkFacade,
    IPanZoomMatrixHolder by PanZoomMatrixHolder(), ViewModelStoreOwner,
    GssAuthTokenProvider, GssClientProvider {

    private var hlCallDelegate: HLCallDelegate? = null

    var videoStreamService: VideoStreamService? = null

    /**
     * The end reason is always OT_ERROR, whatever errorMessage says.
     */
    fun endCall(errorMessage: String?) {
        Timber.d("ANDRSDK-863 - ending the call: $errorMessage")
        videoStreamService?.shutDownService()
        // Clearing the service turns later stream calls into no-ops through the null checks.
        videoStreamService = null

        HLClient.hlGaldrClient.sendCallLogEvent(LogLevel.ERROR,errorMessage)
        HLClient.hlGaldrClient.clientState.leaveVideoSession(LeaveVideoSessionEvent(HLClient
            .hlGaldrClient
            .activeGaldrCallEntryInfo,CallEndReason.OT_ERROR))
        EventBus.getDefault().post(CallFinishedEvent(CallEndReason.OT_ERROR))
        leave()
        hlCallDelegate?.onCallEnded(CallFinishedEvent(CallEndReason.OT_ERROR))
    }

    private val shouldShowCameraControls = MutableLiveData<Boolean>()

    private val shouldShowMicControls = MutableLiveData<Boolean>()

    private val hlVideoServiceManager = HLVideoServiceManager()

    fun onMicOrCamPermissionsChanged(micPermissionGranted: Boolean, camPermissionGranted: Boolean) {

        // Early stopping to avoid unnecessary waste.
        val lastShouldShowCameraControls = shouldShowCameraControls.value
        val lastShouldShowMicControls = shouldShowMicControls.value
        // The state machines are updated before the availability checks below so that those checks
        // see the new permissions.
        cameraStateMachine.setPermissionGranted(camPermissionGranted)
        micStateMachine.setPermissionGranted(micPermissionGranted)

        // MutableLiveData.value may only be set on the main thread, so this method must be called
        // there.
        shouldShowCameraControls.value = isCameraControlsAvailable()
        shouldShowMicControls.value = isMicControlsAvailable()
        val willShowCameraControls= shouldShowCameraControls.value
        val willShowMicControls = shouldShowMicControls.value

        // Republish only if one of the two control flags changed. On the first call the previous
        // values are null, so any result triggers a republish. If both were true and both are
        // still true, nothing is republished.
        when {
            lastShouldShowCameraControls != willShowCameraControls ||
                    lastShouldShowMicControls != willShowMicControls -> {
                hlVideoServiceManager.republish()
            }
            else -> Timber.w("no need to reconnect")
        }
    }

    val localRoleType = MutableLiveData<RoleType?>()

    /**
     * Fire event on the EventBus.
     */
    fun fireEvent(event: Any, isSticky: Boolean) {
        // Sticky events are kept by the EventBus and delivered to subscribers that register later.
        if (isSticky)
            EventBus.getDefault().postSticky(event)
        else
            EventBus.getDefault().post(event)
    }

    val debugStatsLiveDataList = MutableLiveData<List<DebugStats>>()


    /**
     * @return true if AR telestration is currently available. Note, this differs from
     * isTelestrationOnFieldEnabled in that it also requires the receiver's camera to be
     * an AR camera.
     */
    val isArTelestrationAvailable : Boolean
    get() {
        // False when the receiver participant or its camera type is unknown.
        return (isTelestrationOnFieldEnabled && getParticipantFromId(receiverId)?.cameraType?.isArCamera == true)
    }

    val isArTelestrationEnabled : Boolean
        get() {
            return gssSessionState.sessionTelestrationMode == SessionTelestrationMode.THREE_D
        }

    val receiverVideoSize: SizeF?
        get() {
            // Null until a receiver renderable exists.
            return RenderModel.renderableManager?.receiverRenderable?.let {
                SizeF(it.width.toFloat(),it.height.toFloat())
            }
        }

    override fun onAnchorsUpdated(camera: ARCamera, anchors: Collection<Anchor>) {
        val telestrationModelAR = TelestrationManager.instance.telestrationModelAR
        telestrationModelAR.onAnchorsUpdated(camera,anchors)
    }

    override fun onCameraStatusChanged(
        camera: ARCamera, trackingState: TrackingState,
        reason: TrackingFailureReason
    ) {
        // Posted to the main looper because localRoleType.value is read here and the state and
        // event updates must happen on the main thread.
        Handler(Looper.getMainLooper()).post {
            // Only the receiver reports its AR tracking status; every other role ignores camera
            // changes.
            if (localRoleType.value != RoleType.RECEIVER)
                return@post

            // Only TRACKING counts as ready. PAUSED and STOPPED both map to PROCESSING.
            val sessionArTrackingStatus = when (trackingState) {
                TrackingState.TRACKING -> SessionArTrackingStatus.READY
                else -> SessionArTrackingStatus.PROCESSING
            }

            // The local session state is updated first, then the same status is sent as an update
            // command.
            mGssSessionState?.setSessionArTrackingStatus(sessionArTrackingStatus)
            mGssSessionState?.let {
                updateState(it.buildUpdateSessionArTrackingStatusCommand(sessionArTrackingStatus))
            }
            fireEvent(SessionArTrackingStatusChangedEvent(sessionArTrackingStatus), false)
        }
    }

    private val streamSubscriberManager = StreamSubscriberManager()

    fun setPreferredResolutionForStream(streamId: String, x: Int, y: Int) {
        videoStreamService?.setPreferredResolutionForStream(streamId, x, y)
    }

    fun getHLStreams(): Collection<HLStream> {
        // Without a running service this returns an empty list instead of null.
        return videoStreamService?.getHLStreams() ?: mutableListOf()
    }

    fun subscribeToAudioStream(streamId: String) {
        videoStreamService?.subscribeToAudio(streamId)

    }

    fun subscribeToVideoStream(participant: StateParticipant) {
        videoStreamService?.apply {
            // connect the renderer to the subscriber
            updateRenderer(participant, participant.openTokStreamId)
            subscribeToVideo(participant.openTokStreamId)
        }
    }

    fun unSubscribeFromVideoStream(streamId: String) {
        videoStreamService?.unsubscribeFromVideo(streamId)
    }

    override fun updateDebugStats(debugStats: List<DebugStats>) {
        debugStatsLiveDataList.value = debugStats
    }

    fun getParticipantStreams(startPosition: Int, endPosition: Int): List<ParticipantStream> {
        // An out-of-range start or end position gives an empty list instead of throwing.
        val participantStreamsList = try {
            streamSubscriberManager.getParticipantStreams(startPosition, endPosition).toList()
        } catch (e: IndexOutOfBoundsException) {
            Timber.e("getParticipantStreams. Failed to find streams: $e")
            emptyList()
        }
        return participantStreamsList
    }

    fun switchToCustomRenderer() {
        // The service switches first, then the subscriber manager is told about the change.
        videoStreamService?.switchToCustomRenderer()
        streamSubscriberManager.onSwitchedToCustomRenderer()
    }

    private val gssResourceManager = GssResourceManager()

    fun cancelResourceUploadRequest() {
        gssResourceManager.cancelResourceUploadRequest()
    }

    override fun sendChat(chatId: String, message: String): Deferred {
        return mGssClient.sendChat(mParticipantToken, chatId, message)
    }

    override fun getChats(): Deferred {
        return mGssClient.getChats(mParticipantToken)
    }

    override fun createChat(participants: List<String>, purpose: String): Deferred {
        return mGssClient.createChat(mParticipantToken, participants, purpose)
    }

    override fun sendImageToChat(
        chatId: String,
        bitmap: Bitmap?,
        mimetype: String,
        documentUri: Uri?,
        size: Int,
        filename: String,
        callback: Runnable?
    ) {
        // A missing document URI becomes Uri.EMPTY, so the upload and thumbnail steps never
        // receive null.
        val fullUri = documentUri ?: Uri.EMPTY
        // Holds the main resource id from step 2 for the final block, where the chain result is
        // the thumbnail id instead.
        val mainResourceId = AtomicReference<String>(null)

        // step 1 upload the main resource
        val promissedTransmission = uploadResourceForChat(
            filename,
            bitmap,
            fullUri,
            size,
            mimetype
        )
        // Each callback's return value is the input to the next step, so the order of these
        // callbacks is the order of the upload steps.
        promissedTransmission.addCallback {

            // step 2 remember the main resource id and generate a thumbnail for it
            mainResourceId.set(it as String)
            val postImageModel: Deferred =
                generateThumbnailForResource(bitmap, documentUri ?: Uri.EMPTY, mimetype)
            postImageModel
        }
        promissedTransmission.addCallback {
            // step 3 upload the thumbnail, if one was generated
            val potentialThumbnail = it.first
            // With no thumbnail, a Deferred that is already resolved keeps the chain going, so the
            // chat message is still sent.
            if (potentialThumbnail == null) {
                val emptyPromise = Deferred()
                emptyPromise.resolve("")
                emptyPromise
            } else {
                uploadResourceForChat(
                    "thumbnail", potentialThumbnail, Uri.EMPTY, it.second, "image/jpeg"
                )
            }
        }
        // Both the success block and the error block run the callback, so the caller is notified
        // whether or not the upload chain fails.
        promissedTransmission.addBlocks({
            val resourceId = mainResourceId.get()
            val thumbnailId = it
            val msg = HLMarkdownUtils.generateAttachMessage(
                "gss",
                filename,
                resourceId ?: "",
                thumbnailId,
                mimetype
            )
            sendChat(chatId, msg)
            callback?.run()
            return@addBlocks false
        }, {
            Timber.e(it)
            callback?.run()
            return@addBlocks false
        })
    }

    fun onKnowledgeSelected(uri: Uri, knowledgeType: KnowledgeType) {
        val event = KnowledgeShareEvent(
            uri = uri,
            knowledgeType = knowledgeType
        )
        EventBus.getDefault().post(event)
    }

    fun onQuickKnowledgeOverlaySelected(uri: Uri) {
        EventBus.getDefault().post(QuickKnowledgeSelectedEvent(uri))
    }

    override val gssClient : GssClientInterface
        get() {
            return mGssClient
        }

    override val gssAuthToken: String?
        get() {
            return mParticipantToken
        }

    override fun onGssClientProtocolError(message: String?): Boolean {
        return false
    }

    override fun onParticipantAvatarUrlChanged(participantId: String?, avatarUrl: String?) {}

    override fun onParticipantJoinedAtChanged(participantId: String?, joinedAt: Double?) {}

    override fun onParticipantTitleChanged(participantId: String?, title: String?) {}

    override fun onParticipantVideoProfileChanged(participantId: String?, profileOrdinal: Int?) {}

    override fun onParticipantViewWindowChanged(participantId: String, viewWindow: FloatArray?) {}
}
