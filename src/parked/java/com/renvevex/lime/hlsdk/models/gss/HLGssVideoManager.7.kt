package com.renvevex.lime.hlsdk.models.gss

import android.net.ConnectivityManager
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelStoreOwner
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * As a singleton, this state outlives each call, and leaveVideoSession is where the per-call
 * fields are reset.
 */
object HLGssVideoManager: HLGssClient(), GssSessionStateChangedListener,
    OrderedGssStateChangeHandler, ARCameraDelegate, GssNetworkFacade, IPanZoomMatrixHolder, ViewModelStoreOwner,
    GssAuthTokenProvider, GssClientProvider {
    val shouldBeSendingFramesObserver : Observer<Boolean>
    val sessionTimeExpiredObserver : Observer<Boolean>
    val shouldGssCameraBeOn : Observer<Boolean>
    val shouldMicBeOn : Observer<Boolean>

    /** ROLE **/
    val localRoleType: MutableLiveData<RoleType> = MutableLiveData(RoleType.RECEIVER)

    private val callQuality: MutableLiveData<HLCallQuality>
    private val taskFieldTypeLiveData: MutableLiveData<TaskFieldType>
    private val _screenSharingState: MutableLiveData<ScreenSharing>

    var deviceId: String? = null

    private var gssStateChangeProcessor: GssStateChangeProcessor? = null

    val lockManager: LockManager
    val gssResourceManager : GssResourceManager
    val hlVideoServiceManager: HLVideoServiceManager
    val gssChatManager : GssChatManager
    val screenCaptureManager: ScreenCaptureManager
    val flashlightStateManager: FlashlightStateManager

    val participantCountManager: ParticipantCountManager

    // **** GSS API STATE ****

    /** PARTICIPANTS **/
    private var localParticipant: StateParticipant? = null
    var videoStreamService: VideoStreamService? = null

    var hlCallDelegate: HLCallDelegate? = null

    /**
     * The four observers are added with observeForever, so they stay attached until something
     * removes them. Local participant and role are resolved before the service work below, and
     * photo mode is always reset to off.
     */
    private fun onCallReadyForVideo(gssSessionReadyInfo: GssSessionReadyInfo) {
        Timber.d("andr-2061 onCallReadyForVideo")
        cameraStateMachine.shouldBeSendingFramesThroughVideoService
            .observeForever(shouldBeSendingFramesObserver)
        cameraStateMachine.shouldGssCameraBeOn.observeForever(shouldGssCameraBeOn)

        micStateMachine.shouldMicBeOn.observeForever(shouldMicBeOn)

        participantCountManager.sessionTimerExpired
            .observeForever(sessionTimeExpiredObserver)

        // Every participant is checked against deviceId. If several match, the last one visited
        // becomes the local participant.
        mGssSessionState?.stateParticipants?.entries?.forEach { (_, stateParticipant) ->
            setLocalParticipantIfMatch(stateParticipant)
        }

        videoStreamService?.let {
            // A service left over from another session is shut down and dropped here, so the block
            // below connects a fresh one for this session's id.
            if (gssSessionReadyInfo.openTokSessionId != it.sessionId) {
                // We don't have THE one
                Timber.d("ANDRSDK-863 onCallReadyForVideo, but the ids don't match")
                it.shutDownService()
                videoStreamService = null
            }
        }
        // This runs both when no service existed and when a mismatched one was just discarded, so
        // each ready session ends up with one connected service.
        if (videoStreamService == null) {
            val logStr = "SessionListener.onConnected & NetworkType: " +
                    Util.getNetworkType(connectivityManager)
            callId?.let {
                HLClient.hlGaldrClient.sendCallEnteredEvent(it, LogLevel.DEBUG, logStr)

            }
            hlVideoServiceManager.connect()
        }

        onUsePhotoStateChanged(PhotoMode.PHOTO_MODE_OFF)

        mGssSessionState?.taskFieldType?.let {
            onTaskFieldChanged(it)
            flashlightStateManager.onGssSessionStateUpdated(gssSessionState)
        }

        updateARChannel()
    }

    override fun onDocSharingPageChanged(participantFrom: String, pageNumber: Int) {
        Timber.d("ANDRSDK-880 onDocSharingPageChanged: %s", pageNumber)
        // Only page changes made by another participant move the local view.
        if (getLocalParticipant().participantId != participantFrom) {
            gssResourceManager.showAppropriateDocSharingPage()
        }
    }

    override fun onDocSharingPresenterChanged(participantFrom: String, oldPresenterParticipantId: String) {
        Timber.d("onDocSharingPresenterChanged: participantFrom = $participantFrom, oldPresenterParticipantId = $oldPresenterParticipantId")

    }


    override fun onDocSharingParticipantPageShowingChanged(participantFrom: String, map: Map<String, Int>) {
        Timber.d("andr-1260 onDocSharingParticipantPageShowingChanged")

    }

    override fun onDocSharingParticipantPageShowingUpdated(participantFrom: String, participantId: String) {
        Timber.d("ANDRSDK-880 onDocSharingParticipantPageShowingUpdated: $participantId from: $participantFrom")
        if (getLocalParticipant().participantId != participantId) {

            gssResourceManager.showAppropriateDocSharingPage()
        }
    }

    override fun onParticipantVideoEstablishedTimeChanged(
        participantId: String,
        time: Int
    ) {
        Timber.d("ANDRSDK-758 onParticipantVideoEstablishedTimeChanged: $participantId to: $time")
    }

    override fun onCallQualityChanged(participantFrom: String, callQuality: HLCallQuality) {
        Timber.d("ANDRSDK-758 onCallQualityChanged $callQuality")

        // Entering AUDIO_PLUS stops an active local screen share and sets audioPlusHasBeenUsed.
        if (callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            if (isScreenShareMode) {
                screenSharingStop()
            }
            audioPlusHasBeenUsed = true
        }

        // Runs on every quality change, so a change away from AUDIO_PLUS also clears the camera's
        // audio-plus mode.
        cameraStateMachine.setIsAudioPlusMode(callQuality.status == HLCallQuality.Status.AUDIO_PLUS)

        this.callQuality.value = callQuality
    }

    override fun onTaskFieldChanged(taskFieldType: TaskFieldType) {
        taskFieldTypeLiveData.value = taskFieldType
        cameraStateMachine.onTaskFieldTypeUpdated()
    }

    /** end tasks **/
    override fun onScreenSharingChanged(participantFrom: String, screenSharing: ScreenSharing) {
        // postValue hands the value to the main thread later, so this can be called off the main
        // thread. The other LiveData here are set directly with value.
        _screenSharingState.postValue(screenSharing)
        with (screenSharing) {
            // The local sharing flag changes only when the local participant is the presenter.
            // Another participant's sharing leaves it as it is.
            if (isScreenSharing && presenter == localParticipant?.participantId) {
                setIsScreenSharing(true)
            } else if (presenter == localParticipant?.participantId) {
                setIsScreenSharing(false)
            }

        }

        with (screenSharing) {
            // Letterboxing is on only while someone other than the local participant presents.
            if (isScreenSharing && presenter == localParticipant?.participantId) {
                // turn off for presenterParticipantId
                onLetterboxStateChanged(false)
            } else if (isScreenSharing) {
                onLetterboxStateChanged(true)
            } else {
                // turn off letterbox
                onLetterboxStateChanged(false)

            }
        }
    }

    override fun onParticipantVideoEffectChanged(participantId: String, videoEffect: Int) {
        Timber.d("onParticipantVideoEffectChanged: $participantId, $videoEffect")
        EventBus.getDefault().post(ParticipantVideoEffectEvent(participantId, videoEffect))
    }

    /**
     * **************************************************************************************
     * GSS to Device Interface
     * **************************************************************************************
     */

    override fun gssScreenshotCanceled(
        userId: String,
        sessionId: String,
        requestId: String,
        cancelParticipantId: String
    ): Boolean {
        return screenCaptureManager.gssScreenshotCanceled(userId, sessionId, requestId, cancelParticipantId)
    }

    override fun gssScreenshotCaptured(
        userId: String,
        sessionId: String,
        requestId: String,
        responderId: String,
        resourceId: String,
        mimeType: String
    ): Boolean {
        return screenCaptureManager.gssScreenshotCaptured(userId, sessionId, requestId, responderId, resourceId, mimeType)
    }

    override fun gssScreenshotRequested(
        userId: String,
        sessionId: String,
        requestId: String,
        requestorId: String,
        includeGps: Boolean
    ): Boolean {
        // A screenshot is taken only when the local camera is on and the role is RECEIVER. Any
        // other request is cancelled by id and still reported as handled.
        return if (isLocalCameraOn && localRoleType.value == RoleType.RECEIVER) {
            // take screenshot
             screenCaptureManager.gssScreenshotRequested(userId, sessionId, requestId, requestorId, includeGps)
        } else {
            screenCaptureManager.screenshotCancelWithRequestId(requestId)
            true
        }
    }

    /** end device to gss interface **/

    /**
     * **************************************************************************************
     * Utility functions
     * **************************************************************************************
     */


    private fun setIsScreenSharing(isScreenSharing: Boolean) {
        // The camera state machine and the video service are updated before the buffer ring is
        // rebuilt.
        cameraStateMachine.isScreenSharing = isScreenSharing
        videoStreamService?.setIsScreenSharing(isScreenSharing)
        updateVideoBufferRing()
    }

    fun isCurrentUserDocSharingPresenter() = mGssSessionState?.docSharingPresenterParticipantId == localParticipant?.participantId

    fun inNavigationMode() = mGssSessionState?.docSharingMode == DocSharingMode.NAVIGATION_MODE
    fun inMarkupMode() = mGssSessionState?.docSharingMode == DocSharingMode.MARKUP_MODE
    /**
     * Returns -1 when there is no session state.
     */
    fun getDocSharingTotalPages() = mGssSessionState?.docSharingTotalPages ?: -1

    fun isLocalHasLock(lockType: PhotoLockType) = lockManager.getParticipantsWithLock(lockType).contains(localParticipant)


    /**
     * TextUtils.equals treats two nulls as equal, so a participant with no device id matches while
     * deviceId is still null.
     */
    fun setLocalParticipantIfMatch(participant: StateParticipant) {
        if(TextUtils.equals(participant.deviceId, deviceId)) {
            localParticipant = participant
            localParticipant?.let { gssChatManager.onLocalParticipantIsCoHostChanged(it.isCoHost) }
            cameraStateMachine.setParticipantCameraOn()

            // Falls back to FACE_TO_FACE when there is no session state or no role for this
            // participant.
            val role = mGssSessionState?.getLocalRoleType(participant.participantId)
                ?: RoleType.FACE_TO_FACE

            localRoleType.value = role
            cameraStateMachine.setRole(role)

            videoStreamService?.onLocalParticipantSet()

            // Locks and the camera on/off state are rebuilt only after localParticipant and the
            // role are set, because both are keyed by this participant's id.
            lockManager.reset(mGssSessionState, participant.participantId)

            onParticipantCameraOnOffChanged(participant.participantId, participant.isCameraOn)
        }
    }


    /** Don't show to user, use for call exited events **/
    private fun getEndCallReasonString(reason: CallEndReason): String {
        return when(reason) {
            CallEndReason.UNKNOWN -> "Unknown"
            CallEndReason.SESSION_ENDED -> "The session ended."
            CallEndReason.CLIENT_DISCONNECTED -> "Client disconnected."
            CallEndReason.REMOTE_HUNGUP -> "Remote user hung up."
            CallEndReason.LOCAL_HUNGUP -> "Local user hung up."
            CallEndReason.DIALER_ABORTED -> "Dialer aborted the call."
            CallEndReason.RECEIVER_DECLINED -> "Receiver declined the call."
            CallEndReason.ANSWERED_ON_ANOTHER_DEVICE -> "Local user answered on another device."
            CallEndReason.REMOVED_BY_HOST -> "Local user was removed by a host"
            CallEndReason.OT_SESSION_DISCONNECTED -> "Local user disconnected from OT Session."
            CallEndReason.OT_CONNECTION_DESTROYED -> "Remote user disconnected from OT Session."
            CallEndReason.OT_ERROR -> "OpenTok error."
            CallEndReason.NO_EXPERTS_AVAILABLE -> "No experts are currently available to take your call."
        }
    }

    var isEndingCall = false

    fun leaveVideoSessionFromInCallActivity(reason: CallEndReason, endForAll : Boolean) {
        Timber.d("andr-2061 leaveVideoSessionFromInCallActivity")
        // With endForAll, isEndingCall is set before the end-call request is sent. Otherwise
        // runBlock { true } yields true, so the same local teardown runs without a server request.
        val runBlock = if(endForAll) {
            isEndingCall = true
            val task = mGssClient.participantEndCall(mParticipantToken)
            task.addBlocks({false}) { true }
            task
        } else mGssClient.runBlock { true }

        runBlock.addCallback {
            // Teardown, the delegate callback and the exited event run only when the task result
            // is true.
            if(it) {
                leaveVideoSession(reason)
                hlCallDelegate?.onCallEnded(CallFinishedEvent(reason))

                getEndCallReasonString(reason).let { endCallReason ->
                    callId?.let {
                        HLClient.hlGaldrClient.sendCallExitedEvent(it, endCallReason)
                    }
                }
            }
            true
        }
    }

    fun leaveVideoSessionFromApp(reason: CallEndReason) {
        Timber.d("andr-2086 leaveVideoSessionFromApp")
        Timber.d(Exception("print stack").printStackTrace().toString())
        // Does nothing when neither in a call nor connected to GSS. Unlike the GSS path, no
        // call-exited event is sent from here.
        if (isInCall || isConnectedToGss) {
            Timber.d("andr-2086 leaveVideoSessionFromApp actually leave")
            leaveVideoSession(reason)
            hlCallDelegate?.onCallEnded(CallFinishedEvent(reason))
            EventBus.getDefault().post(CallFinishedEvent(reason))
        }
    }

    /**
     * This is the only path that both sends the call-exited event and posts CallFinishedEvent on
     * the EventBus.
     */
    private fun leaveVideoSessionFromGss(reason: CallEndReason) {
        Timber.d("andr-2061 leaveVideoSessionFromGss")
        leaveVideoSession(reason)
        hlCallDelegate?.onCallEnded(CallFinishedEvent(reason))

        getEndCallReasonString(reason).let { endCallReason ->
            callId?.let {
                HLClient.hlGaldrClient.sendCallExitedEvent(it, endCallReason)
            }
        }

        EventBus.getDefault().post(CallFinishedEvent(reason))
    }


    var audioPlusHasBeenUsed = false
    var connectivityManager: ConnectivityManager? = null
    var firstFrameReceived = false

    fun leaveVideoSession(reason: CallEndReason) {
        Timber.d("ANDRSDK-863 leaveVideoSession: %s", reason)
        leave()

        // leave() always runs, but the service and processor are torn down only while session auth
        // is present. Auth is cleared here, so a second call skips this block.
        mGssSessionAuth?.let {
            videoStreamService?.shutDownService()
            videoStreamService = null
            firstFrameReceived = false

            mGssSessionAuth = null
            // The processor's handler is detached before the reference is dropped, and
            // firstFrameReceived is reset so the next call starts from scratch.
            gssStateChangeProcessor?.clearQueue(0)
            gssStateChangeProcessor?.orderedGssStateChangeHandler = null
            gssStateChangeProcessor = null
        }
    }


}
