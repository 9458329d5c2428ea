package com.renvevex.lime.hlsdk.models.gss

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStoreOwner
import com.renvevex.libballyhooj.client.models.BrandingV421
import com.renvevex.libballyhooj.comm.Deserializer
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.ReceptionUser
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.GssSessionState
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.GssStateChangedListeners
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.MetaDataStateCommand
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.models.gss.captions.LiveCaptionsStateManager
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import java.util.ArrayList
import java.util.Timer
import java.util.TimerTask
import java.util.TreeSet
import java8.util.Maps
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Process-wide singleton, so isLeaving, isRefreshingState and the session fields carry over from
 * one call to the next until they are reset.
 */
object HLGssVideoManager : HLGssClient()
    , GssSessionStateChangedListener, OrderedGssStateChangeHandler, ARCameraDelegate, GssNetworkFacade,
    IPanZoomMatrixHolder, ViewModelStoreOwner, GssAuthTokenProvider, GssClientProvider {

    private const val TASK_LEAVE_TIMER_MS = 1000L

    private val participantCountManager: ParticipantCountManager

    private val telestrationCommunicator: TelestrationCommunicator

    private var isLeaving = false
    private var isRefreshingState = false

    private var deviceId: String? = null
    private var audioPlusHasBeenUsed = false

    // State
    private var sessionData: HLCall? = null
    private var lastCallBranding: BrandingV421? = null
    private var gssStateChangeProcessor: GssStateChangeProcessor? = null

    // Hookup sdk features
    private var hlCallDelegate: HLCallDelegate? = null

    @VisibleForTesting
    val callQuality: MutableLiveData<HLCallQuality>
    @VisibleForTesting
    val gssChatManager: GssChatManager
    @VisibleForTesting
    val receptionRoomManager: ReceptionRoomManager
    val gssResourceManager: GssResourceManager
    @VisibleForTesting
    val localRoleType: MutableLiveData<RoleType>
    @VisibleForTesting
    val hlVideoServiceManager: HLVideoServiceManager
    @VisibleForTesting
    val zoomingStateManager: ZoomingStateManager
    @VisibleForTesting
    val flashlightStateManager: FlashlightStateManager
    @VisibleForTesting
    val liveCaptionsStateManager: LiveCaptionsStateManager

    private fun join(displayName: String, avatarUrl: String): Deferred? {
        return sessionData?.run {
            _join(displayName, avatarUrl, requestId).apply {
                addBlocks({ value ->
                    if (!isActive()) {
                        Timber.w("andr-2086 got callback for join, but GssClient is null")
                        return@addBlocks false
                    }
                    // leave() was requested while joining was pending, so the join result is
                    // discarded.
                    if (isLeaving) {
                        Timber.d(">>>>>>> aborting from join")
                        leave()
                        return@addBlocks false
                    }
                    val gssSessionJoinResponse = value as GssSessionJoinResponse
                    Timber.d("andr-2086 GSS join successful: ${gssSessionJoinResponse.callId}")
                    mGssSessionJoinResponse = gssSessionJoinResponse
                    // The camera is disabled when the join response carries the "camera_disabled"
                    // extra permission.
                    getCameraStateMachine().setCameraDisabled(mGssSessionJoinResponse.hasExtraPermission("camera_disabled"))

                    getSessionHostId()

                    true
                }, { exception ->
                    Timber.e(exception, "Error joining GSS")
                    leave()
                    EventBus.getDefault().post(GssSessionJoinedEvent(false, exception))
                    hlCallDelegate?.onCallFailed("Error authenticating gss")

                    false
                })
            }
        }
    }

    /**
     * Runs only once per client: isLeaving blocks a second call, and the client shuts down 1000 ms
     * later whether the leave request succeeds or fails. Returns null when no client exists, when
     * already leaving, or when no leave request is sent.
     */
    fun leave(): Deferred? {
        Timber.d("andr-2086 leave")
        if (mGssClient != null && !isLeaving) {
            isLeaving = true
            val timer = Timer()
            val leaveShutdown : TimerTask= object : TimerTask() {
                override fun run() {
                    shutdownGssClient()
                }
            }

            // Without a participant token no server-side leave is sent; only the delayed shutdown
            // is scheduled.
            return if (mParticipantToken != null) {
                _leave().apply {
                    addBlocks({
                        mGssClient.runBlock {
                            timer.schedule(leaveShutdown,TASK_LEAVE_TIMER_MS)
                            true
                        }
                        true
                    }, { exception ->
                        Timber.e(exception, "Error leaving GSS Session")
                        mGssClient.runBlock {
                            timer.schedule(leaveShutdown,TASK_LEAVE_TIMER_MS)
                            true
                        }
                        false
                    })
                }
            } else {
                mGssClient.runBlock {
                    timer.schedule(leaveShutdown,TASK_LEAVE_TIMER_MS)
                    true
                }
                null
            }
        }
        return null
    }

    fun extendSession() {
        participantCountManager.extendSession(gssSessionState)
    }

    /**
     * The state passed in is not used. A fresh copy is always fetched through handleInvalidState.
     */
    override fun gssStateRefreshed(userId: String?, sessionId: String?, sessionState: GssSessionState, revision: Int): Boolean {
        Timber.d("gssStateRefreshed")
        handleInvalidState();
        return true;
    }

    /**
     * Has no effect until a state already exists. Old features and the doc sharing mode are read
     * before the new state overwrites them.
     */
    private fun onInvalidStateRefreshed(sessionState: GssSessionState, revision: Int) {
        Timber.d("onInvalidStateRefreshed")
        mGssSessionState?.let { oldState ->
            val oldFeatures = TreeSet(oldState.features)
            val oldDocSharingMode = oldState.docSharingMode
            setGssSessionState(sessionState)

            val newFeatures = TreeSet(sessionState.features)
            // Compared as sorted sets, so [a, b] and [b, a] count as equal and duplicates
            // collapse. An event fires only when membership changes.
            if (oldFeatures != newFeatures) {
                val featureEvent = FeaturesUpdatedEvent(sessionState.features, ArrayList())
                // Only the new feature list is sent; the second list is always empty.
                fireEvent(featureEvent, false)
            }

            fireEvent(GssStateRefreshedEvent(oldDocSharingMode), false)

            // Queued commands are cleaned against the revision of the fetched state, and only
            // after that state is applied.
            gssStateChangeProcessor?.cleanQueue(revision)
        }
    }

    override fun gssClientStateBatchChanged(userId: String?, sessionId: String?, from: String?, commands: ArrayList<GssStateCommand>, checkSum: String?, revisionId: Int): Boolean {
        Timber.d("gssClientStateBatchChanged: %s", commands.size)
        return gssStateChangeProcessor?.let {gssStateChangeProcessor ->
            return gssStateChangeProcessor.handleBatchChange(userId, sessionId, from, commands, checkSum, revisionId)
        } ?: false
    }

    /**
     * Returns false when no state exists yet, while leaving, or when no processor has been
     * created.
     */
    override fun gssClientStateChanged(userId: String?, sessionId: String?, from: String?, command: GssStateCommand?, revisionId: Int): Boolean {
        var didApply = false
        mGssSessionState?.let {
            if (isLeaving) {
                return false
            }
            gssStateChangeProcessor?.let {gssStateChangeProcessor ->
                didApply = gssStateChangeProcessor.handleStateChange(userId, sessionId, from, command, revisionId)
            }
        }

        return didApply
    }

    /**
     * Commands are held back while a full refresh is in flight, so they are not applied to a state
     * that is about to be replaced.
     */
    override fun canProcessCommands(): Boolean {
        return !isRefreshingState && isActive()
    }

    override fun handleStateChange(userId: String, sessionId: String, from: String, command: GssStateCommand, revisionId:Int) {
        Timber.d("ANDRSDK-374 gssClientStateChanged with revisionId: $revisionId\n$command")
        mGssSessionState?.let {
            it.applyGssStateCommand(
                GssStateChangedListeners(this, zoomingStateManager, flashlightStateManager, liveCaptionsStateManager),
                MetaDataStateCommand(userId, sessionId, from, command, revisionId))
        }
    }

    /**
     * Only one getState request runs at a time. The flag is cleared on success and on failure, so
     * a failed refresh does not block incoming commands through canProcessCommands for good.
     */
    override fun handleInvalidState() {
        if (!isRefreshingState) {
            isRefreshingState = true
            mGssClient.getState(mParticipantToken).addBlocks({value ->
                isRefreshingState = false
                value.run {
                    val valueArray = value as Array<Any>
                    // A reply must hold [stateMap, revision]. A shorter array is dropped and the
                    // current state is kept. The `!!` throws if the map cannot be deserialized.
                    if (valueArray.size > 1) {
                        val gssStateMap: Map<String, Any> = valueArray[0] as Map<String, Any>
                        val gssState = Deserializer.deserializeGssSessionState(
                            gssStateMap
                        )!!
                        val tempLatestRevision = valueArray[1] as Int

                        onInvalidStateRefreshed(gssState, tempLatestRevision)
                    }
                }
                value
            }, {
                isRefreshingState = false
                false
            })
        }
    }

    /**
     * If leave() was called while connecting, the client is shut down here instead of
     * authenticating. Otherwise streams left from an earlier connection are closed before
     * authenticating again.
     */
    override fun onGssClientConnected(): Boolean {
        if (isLeaving) {
            Timber.d(">>>>>>> onGssClientConnected we are aborting")
            shutdownGssClient()
        }
        else {
            Timber.d(">>>>>>> onGssClientConnected")
            mGssClient.closeAllStreams()
            telestrationCommunicator.clearAllRelayingStreams()
            // With no sessionData an empty user token is sent.
            authenticate(mGssSessionAuth.getGssToken(), sessionData?.userToken ?: "", deviceId)
        }
        return true
    }

    /************************************************************************************************/
    /* EVENT_CLIENT CALLBACKS                                                                       */
    /************************************************************************************************/
    override fun onScreenCaptured(image: Bitmap) {
        // The delegate always gets the capture on the main thread, posted there when called from
        // another thread.
        if(Looper.getMainLooper().thread != Thread.currentThread()) {
            Handler(Looper.getMainLooper()).post {
                hlCallDelegate?.onScreenCaptured(image)
            }
        }
        else {
            hlCallDelegate?.onScreenCaptured(image)
        }

        // The capture is sent to chat only once a chat id is known.
        gssChatManager.chatPublicId?.run {
            sendImageToChat(this, image, "image/jpeg", null, image.byteCount, PictureManager.getInstance().createScreenShotFileName(), null)
        }
    }

    override fun gssSessionAlertMessage(userId: String?, sessionId: String?, message: String?, priority: Int): Boolean {
        EventBus.getDefault().post(GssSessionAlertEvent(message))
        return true
    }

    /**
     * gssReceptionRequested is called when a user in reception asks to join the call.
     * The active call is brought back to the front and the user is added to the reception room.
     * @param userId    Current user id
     * @param sessionId current session id
     * @param user      ReceptionUser object that contains the requesting user's details, such as the display name.
     */
    override fun gssReceptionRequested(userId: String?, sessionId: String?, user: ReceptionUser): Boolean {
        Timber.d("gssClientReceptionRequested for user ${user.getDisplayName()}")
        HLClient.getMiniViewHolder()?.run {
            returnToActiveCall()
        }

        receptionRoomManager.addReceptionUser(user)
        return true
    }

    /**
     * gssReceptionCancelled is called when a reception request is cancelled; the requester is
     * removed from the reception room.
     * @param userId    Is the id of the current user associated with this session id.
     * @param sessionId - the session id that this event corresponds to
     * @param requesterId    the requesting userId
     */
    override fun gssReceptionCancelled(userId: String?, sessionId: String?, requesterId: String): Boolean {
        Timber.d("gssReceptionCanceled: $requesterId")
        receptionRoomManager.removeReceptionUser(requesterId)
        return true
    }

    /**
     * The state is stored first, then derived values are pushed to the mic, camera, live data and
     * sub-managers.
     */
    private fun setGssSessionState(gssSessionState: GssSessionState) {
        mGssSessionState = gssSessionState

        Maps.forEach(gssSessionState.stateParticipants) { participantId, participant ->
            Timber.d("stateParticipant %s: %s", participantId, participant)
        }

        // The mic is disabled whenever call center mode is on.
        getMicStateMachine().setMicDisabled(gssSessionState.callCenterModeEnabled)
        if (gssSessionState.callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            // Stays true once set. Nothing in this file resets it.
            audioPlusHasBeenUsed = true
        }

        gssResourceManager.photoMode.value = gssSessionState.photoMode
        getCameraStateMachine().setIsAudioPlusMode(gssSessionState.callQuality.status == HLCallQuality.Status.AUDIO_PLUS)
        callQuality.value = gssSessionState.callQuality

        val screenSharing = gssSessionState.screenSharing
        // Only an active share is reported. When sharing has stopped, onScreenSharingChanged is
        // not called from here. A missing presenter is passed as "".
        if (screenSharing.isScreenSharing) {
            onScreenSharingChanged(screenSharing.presenter ?: "", screenSharing)
        }

        participantCountManager.onParticipantCountNeedsUpdate(gssSessionState)
        zoomingStateManager.onGssSessionStateUpdated(gssSessionState)
        flashlightStateManager.onGssSessionStateUpdated(gssSessionState)
        liveCaptionsStateManager.onGssSessionStateUpdated(gssSessionState)
    }

    /**
     * Returns true at once. Setup runs when the call branding resolves, in two callbacks on the
     * same deferred.
     */
    override fun gssSessionReady(
        userId: String?, sessionId: String?, participantId: String?,
                     gssSessionReadyInfo: GssSessionReadyInfo,
        callId: String, timeoutBase: Int
    ): Boolean {
        Timber.d("gssSessionReady")

        hlVideoServiceManager.setTimeoutBase(timeoutBase)
        mGssSessionReadyInfo = gssSessionReadyInfo

        val brandingForCall = getBrandingForCall()

        brandingForCall.addCallback { branding: Any? ->
            lastCallBranding = branding as? BrandingV421
            this.callId = callId
            HLClient.getHlGaldrClient().invalidateRecentActiveSessions()

            // The call may have ended while branding was loading. The callback then skips setup
            // but still reports true.
            if (!isActive() || mGssSessionReadyInfo == null) {
                return@addCallback true
            }

            setGssSessionState(gssSessionReadyInfo.getState())
            gssResourceManager.clearResourcesBeingDownloaded()

            // The processor starts at the revision of the ready state, so commands with older
            // revisions can be told apart.
            gssStateChangeProcessor =
                GssStateChangeProcessor(this@HLGssVideoManager, gssSessionReadyInfo.getRevision().toInt())

            onCallReadyForVideo(gssSessionReadyInfo)

            // User is helper role do not turn on camera and set camera state to off
            if (localRoleType.value == RoleType.HELPER) {
                turnOffCamera()
                getCameraStateMachine().setCameraMenuButtonOn(false)
            }

            hlCallDelegate?.onCallReady(this.callId,
                sessionData?.isStartInMiniView ?: false)

            // A full state fetch follows at once, to pick up anything that changed since the ready
            // state was taken.
            handleInvalidState()

            sessionData?.let {
                applyInitialCallParameters(it)
            }

            true
        }

        brandingForCall.addCallback { branding: Any? ->
            getChats().addCallback {
                // Throws if the chats result is null.
                gssChatManager.onSessionStarted(it!!, isMessagingEnabled)

                true
            }
            true
        }

        return true
    }

    /**
     * The mic state is always set explicitly. The camera is changed only when it should start off,
     * and audio plus only when it is requested.
     */
    private fun applyInitialCallParameters(hlcall: HLCall) {
        // Get the initial mic state and set it on the GssClient
        if (hlcall.autoEnableMicrophone) {
            updateMicOnCallStart(true)
        } else {
            updateMicOnCallStart(false)
        }

        if (!hlcall.autoEnableCamera) {
            userWantsCameraOff()
        }

        if (hlcall.autoEnableAudioPlusMode) {
            setCallQuality(HLCallQuality.Status.AUDIO_PLUS)
        }
    }

    /**
     * Called when a participant was rejected from the session. If the rejected participant is
     * this user, the call is left.
     *
     * @param whoThisMessageIsForId The id of the user this message is meant for.
     * @param sessionId The sessionId the message belongs to.
     * @param from  The network user who rejected the io.
     * @param rejectedReason The sever-provided reason for the rejection.
     * @param rejectedUserId The id of the user that was rejected
     * @param rejectedUserName The display name of the user that was rejected
     * @return True if this user was rejected for a reason other than removal by a host or cohost, false otherwise.
     */
    override fun gssParticipantRejected(
        whoThisMessageIsForId: String, sessionId: String?, from: String?,
        rejectedReason: RejectedReason, rejectedUserId: String, rejectedUserName: String?
    ): Boolean {
        // Rejections of other participants are ignored and return false.
        if (whoThisMessageIsForId == rejectedUserId) {

            // When we get PARTICIPANT_REJECTED by host and cohost, its handle as host removing user from call.
            when (rejectedReason) {
                // Removal by a host or cohost ends the call with REMOVED_BY_HOST and returns
                // false. Every other reason reports a failure, ends with RECEIVER_DECLINED and
                // returns true.
                RejectedReason.REJECTED_BY_HOST_OR_COHOST -> {
                    Timber.d("ANDRSDK-418 Handle participant removed event")
                    leaveVideoSessionFromGss(CallEndReason.REMOVED_BY_HOST)
                }
                else -> {
                    Timber.d("andr-2061 gssParticipantRejected")
                    hlCallDelegate?.onCallFailed(rejectedReason.toString())
                    leaveVideoSession(CallEndReason.RECEIVER_DECLINED)
                    return true
                }
            }
        }
        return false
    }

    /**
     * This is the 'call ended remotely' event - the video session is left with SESSION_ENDED.
     * @param userId The userId of the network user associated with the active io
     * @param sessionId The sessionId of the active io
     * @param reason The remotely-provided reason for ending the io.
     * @return Always false.
     */
    override fun gssSessionVideoEnded(userId: String?, sessionId: String?, reason: String?): Boolean {
        leaveVideoSessionFromGss(CallEndReason.SESSION_ENDED)
        return false
    }


}
