package com.renvevex.lime.hlsdk.models.gss

import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModelStoreOwner
import com.renvevex.libballyhooj.deferred.BasicBlock
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ScreenSharing
import com.renvevex.lime.hlsdk.models.gss.captions.LiveCaptionsStateManager
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager
import com.renvevex.lime.hlsdk.models.renderer.StateRenderData
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import kotlinx.coroutines.flow.MutableStateFlow
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Singleton that turns local camera, mic, photo and stream events into GSS state commands for the
 * local participant.
 */
object HLGssVideoManager : HLGssClient(),
    GssSessionStateChangedListener,
    OrderedGssStateChangeHandler,
    ARCameraDelegate,
    GssNetworkFacade,
    IPanZoomMatrixHolder,
    ViewModelStoreOwner,
    GssAuthTokenProvider,
    GssClientProvider {

    private val _videoSessionReady = MutableStateFlow(false)

    val lockManager = LockManager(this)
    val streamSubscriberManager = StreamSubscriberManager()
    val gssResourceManager = GssResourceManager()
    private val gssChatManager = GssChatManager()
    private val liveCaptionsStateManager = LiveCaptionsStateManager()
    private var videoStreamService: VideoStreamService? = null

    private var localParticipant: StateParticipant? = null
    val isMicMuted = MutableLiveData<Boolean>()

    private val localRoleType = MutableLiveData<RoleType>()
    /**
     * With no session model, a stopped ScreenSharing with zero values stands in, so readers see
     * screen sharing as not active.
     */
    private val screenSharingState: LiveData<ScreenSharing?> = Transformations.map(_gssSessionState) { input ->
        if (input?.getModel() == null) {
            ScreenSharing(null, "Stopped", 0, 0L)
        } else {
            input.getScreenSharingState()
        }
    }

    /**
     * The command is sent only when the state differs. Both an unchanged state and a missing
     * session give the same "Invalid transition!" failure.
     */
    fun updateUsePhotoState(state: Int): com.renvevex.libballyhooj.deferred.Deferred {
        Timber.d("updateUsePhotoState from ${mGssSessionState?.getUsePhotoState() ?: 0} to $state")
        mGssSessionState?.let { gssSessionState ->
            return if (gssSessionState.getUsePhotoState() != state) {
                updateState(gssSessionState.buildUpdateUsePhotoCommand(state)).apply {
                    addErrback {
                        Timber.e(it, "error updating state to %s", state)

                        it
                    }
                }
            } else {
                mGssClient.raiseError(IllegalStateException("Invalid transition!"))
            }
        }
        return mGssClient.raiseError(IllegalStateException("Invalid transition!"))
    }

    fun updateUsePhotoUri(resourceId: String): com.renvevex.libballyhooj.deferred.Deferred {
        Timber.d("updateUsePhotoUri: $resourceId")
        mGssSessionState?.let { gssSessionState ->
            return updateState(gssSessionState.buildUpdatePhotoUriCommand(resourceId))
        }
        return mGssClient.raiseError(IllegalStateException("GssSessionState is null"))
    }

    fun exitPhotoMode() {
        gssResourceManager.exitPhotoMode()
    }

    fun userWantsCameraOff() {
        cameraStateMachine.setCameraMenuButtonOn(false)
    }

    fun userWantsMicOff() {
        micStateMachine.setMicMenuButtonOn(false)
    }

    fun userWantsCameraOn() {
        cameraStateMachine.setCameraMenuButtonOn(true)
    }

    fun userWantsMicOn() {
        micStateMachine.setMicMenuButtonOn(true)
    }

    private fun updateMicOnCallStart(enable: Boolean) {
        micStateMachine.setMicMenuButtonOn(enable, false)
    }

    /**
     * The new value is the inverse of the current local camera state, not of the last requested
     * button state.
     */
    fun userToggledCamera() {
        cameraStateMachine.setCameraMenuButtonOn(!isLocalCameraOn())
    }

    fun userToggledMic() {
        micStateMachine.setMicMenuButtonOn(!isLocalMicOn())
    }

    private fun participantTurnedMicOff() {
        micStateMachine.setMicMenuButtonOn(false)
    }

    private fun turnOffCamera() {
        localParticipant?.let {
            mGssSessionState?.let { gssSessionState ->
                updateState(gssSessionState.buildUpdateCameraStatusCommand(it.getParticipantId(), false))
                    .addErrback { exception ->
                        Timber.e(exception, "Error turning off camera")
                        false
                    }
            }
        }
    }

    private fun turnOnCamera() {
        localParticipant?.let {
            // With no session state the command is null, and updateState turns that into a failed
            // Deferred.
            updateState(mGssSessionState?.buildUpdateCameraStatusCommand(it.getParticipantId(), true)).addErrback {
                Timber.e(it, "Error turning on camera")
                false
            }
        }
    }

    fun setVideoEffect(effect: Int): Deferred {
        return updateState(mGssSessionState?.buildUpdateVideoEffectCommand(getLocalParticipant().getParticipantId(), effect))
    }

    fun setMirrorX(): Deferred {
        return updateState(mGssSessionState?.buildUpdateMirrorXCommand(getLocalParticipant().getParticipantId(), true))
    }

    /**
     * Local audio and isMicMuted change before the state update, so the local effect holds even
     * when the participant is null or the update fails.
     */
    fun setMicOn(micOn: Boolean): Deferred {
        videoStreamService?.let {
            if (micOn) {
                it.unmuteAudio()
            } else {
                it.muteAudio()
            }
        }
        isMicMuted.value = !micOn
        // With no local participant, the result is a block that logs and yields true, so the call
        // chain does not fail.
        return if (localParticipant == null) {
            runBlock {
                Timber.e("Can't update our participant model because it is null")
                true
            }
        } else {
            updateState(mGssSessionState?.buildUpdateMicOnCommand(getLocalParticipant().getParticipantId(), micOn))
        }
    }

    fun setMirrorY(isMirrorY: Boolean) {
        updateState(mGssSessionState?.buildUpdateMirrorYCommand(getLocalParticipant().getParticipantId(), isMirrorY))
    }

    fun setCameraType(cameraType: CameraType): Deferred {
        Timber.d("andr-1775 setCameraType: %s", cameraType)
        return updateState(mGssSessionState?.buildUpdateCameraTypeCommand(getLocalParticipant().getParticipantId(), cameraType.toString()))
    }

    fun setCallQuality(callQualityStatus: HLCallQuality.Status): Deferred {
        Timber.d("ANDRSDK-742 setCallQuality")
        val updateCommand = mGssSessionState?.buildUpdateCallQualityCommand(getLocalParticipant().getParticipantId(), callQualityStatus.ordinal)
        return updateState(updateCommand).apply {
            addBlocks(
                { result ->
                    Timber.d("ANDRSDK-742 callback for setCallQuality: %s", result)
                    result
                },
                {
                    Timber.e(it, "ANDRSDK-742 errback for setCallQuality")
                    it
                }
            )
        }
    }

    fun updateViewWindow(width: Int, height: Int) {
        val viewWindow = floatArrayOf(width.toFloat(), height.toFloat())
        Timber.d("updating view window to ${width}x$height on schema ${getSchema()}")
        localParticipant?.setViewWindow(viewWindow)
        updateState(mGssSessionState?.buildUpdateViewWindowCommand(getLocalParticipant().getParticipantId(), width.toFloat(), height.toFloat()))
        onScreenSizeChanged(width, height)
    }
    /**
     * prevMatrix is read from the local holder before sending, so it can be restored if the server
     * rejects the change.
     */
    fun updatePhotoTransformMatrix(matrix: FloatArray): Deferred {
        val prevMatrix = getPhotoTransformationMatrix()
        // The new matrix is compared with the session state's matrix, and an equal matrix yields
        // an immediate success without a round trip.
        if (matrix.contentEquals(mGssSessionState?.getPhotoTransformationMatrix())) {
            return runBlock { true }
        }
        val updateState =
            updateState(mGssSessionState?.buildUpdatePhotoTransformMatrixCommand(matrix))
        updateState!!.addCallback { result: Any? ->
            Timber.d("andr-1419 successful matrix update")
            result
        }
        // On failure, restore the previous matrix and drop any held locks
        updateState.addErrback { throwable: Throwable? ->
            Timber.e(throwable, "andrsdk-342 error updating photo transform matrix.")
            setPhotoTransformationMatrix(prevMatrix)
            // Only an invalid state change means the pan/zoom lock was denied. Every failure still
            // drops the held lock sessions below.
            if (BallyhooExceptionDB.getErrorCode(throwable) == BallyhooExceptionDB.INVALID_STATE_CHANGE.getCode()) {
                EventBus.getDefault().post(
                    PhotoLockDeniedEvent(localParticipant, PhotoLockType.PAN_ZOOM)
                )
            }
            lockManager.invalidateLockSessions(true)
            false
        }
        return updateState
    }

    fun updateIsArCapable(isArCapable: Boolean): com.renvevex.libballyhooj.deferred.Deferred {
        val participantId = localParticipant?.getParticipantId() ?: ""
        val updateCommand = mGssSessionState?.buildUpdateArCapableCommand(participantId, isArCapable)
        // The update is sent only if the session exists and the schema builds the command.
        // Otherwise the result is false with a warning.
        if (updateCommand != null) {
            return updateState(updateCommand)
        }
        return runBlock {
            Timber.w("unexpected null state")
            false
        }
    }

    private fun setOpenTokStreamId(streamId: String) {
        Timber.d("andr-880 setOpenTokStreamId: $streamId for ${getLocalParticipant().getParticipantId()}")
        mGssSessionState?.run {
            updateState(
                buildUpdateOpenTokStreamIdCommand(
                    getLocalParticipant().getParticipantId(), streamId
                )
            )
        }
    }

    override fun onOpenTokStreamCreated(streamId: String?) {
        // The stream id is sent only after the mirror-X update succeeds. On failure the error is
        // rethrown, and a null throwable becomes an IllegalStateException.
        setMirrorX().addBlocks(
            {
                streamId?.let { setOpenTokStreamId(it) }
                it
            },
            {
                Timber.e(it, "error setting stream ID when calling onStreamCreated")
                throw (it ?: IllegalStateException("error setting stream ID when calling onStreamCreated"))
            }
        )
    }

    override fun onOpenTokStreamReceived(hlStream: HLStream) {
        Timber.d("andrsdk-410 onStreamReceived")
        // The stream event fires only for a non-empty stream id. The renderer switch below happens
        // regardless, unless the local role is face-to-face.
        if (!TextUtils.isEmpty(hlStream.getStreamId())) {
            fireEvent(ParticipantStreamReceivedEvent(), false)
            streamSubscriberManager.onStreamReceived(hlStream.getStreamId())
        }
        if (localRoleType.value != RoleType.FACE_TO_FACE) {
            switchToCustomRenderer()
        }
    }

    /**
     * The ready flag is set as soon as the update is issued, not when it succeeds. With no session
     * state, a failed Deferred is returned and the flag stays false.
     */
    override fun onOpenTokVideoEstablished(time: Int): Deferred {
        return mGssSessionState?.run {
            updateState(
                buildUpdateVideoEstablishedTimeCommand(
                    getLocalParticipant().getParticipantId(), time
                )
            )!!.apply {
                addBlocks(
                    {
                        Timber.d("ANDRSDK-863 success %s", it)
                        it
                    },
                    {
                        Timber.e(it, "ANDRSDK-863 error")
                        it
                    }
                )
            }.also {
                _videoSessionReady.value = true
            }
        } ?: mGssClient.raiseError(IllegalStateException("gss session state is null"))
    }

    override fun shouldPublishOpenTokCaptions(): Boolean {
        return liveCaptionsStateManager.getShouldPublishLiveCaptions().value
    }

    /**
     * A null command means the current schema could not build it. Nothing is sent and a failed
     * Deferred is returned, so callers passing a null-safe build call get an error rather than an
     * exception.
     */
    override fun updateState(command: GssStateCommand?): com.renvevex.libballyhooj.deferred.Deferred {
        Timber.d("ANDRSDK-947 updateState: %s", command)
        return if (command != null) {
            mGssClient.updateState(mParticipantToken, command).apply {
                // An invalid session cannot recover, so the call is ended
                addErrback {
                    if (BallyhooExceptionDB.isInvalidSessionException(it)) {
                        Timber.e(it, "ANDRSDK-863 ending call due to error 301")
                        endCall(CallEndReason.UNKNOWN.toString())
                    }
                    it
                }
            }
        } else {
            mGssClient
                .raiseError(IllegalStateException("Trying to send null command. Probably because this schema does not support the command"))
        }
    }

    fun runBlock(basicBlock: BasicBlock<*>): Deferred {
        return mGssClient.runBlock(basicBlock)
    }

    /**
     * Unlike updateState, no errback here ends the call on an invalid session.
     */
    fun updateBatchState(commands: List<GssStateCommand>): com.renvevex.libballyhooj.deferred.Deferred {
        return mGssClient.updateBatchState(mParticipantToken, commands)
    }

    /**
     * Returns null without session state. One RenderParticipant is added per role, so a
     * participant who is both helper and receiver appears twice. thisParticipant ends up holding
     * the last entry with the local id.
     */
    fun getStateRenderData(): StateRenderData? {
        mGssSessionState ?: return null
        var thisParticipant: StateRenderData.RenderParticipant? = null
        val participants = mutableListOf<StateRenderData.RenderParticipant>()
        val thisParticipantId = getLocalParticipant().getParticipantId()
        for (p in getParticipants()) {
            val roleTypes = getParticipantRoleType(p)
            for (role in roleTypes) {
                val renderParticipant = StateRenderData.RenderParticipant(
                    role = role,
                    id = p.getParticipantId(),
                    streamId = p.getOpenTokStreamId(),
                    isVideoPanelVisible = getShouldShowStream(p, role),
                    isMirrorX = p.isMirrorX(),
                    isMirrorY = p.isMirrorY(),
                    videoEffect = p.getVideoEffect()!!.toInt()
                )
                if (p.getParticipantId() == thisParticipantId) {
                    thisParticipant = renderParticipant
                }
                participants.add(renderParticipant)
            }
        }
        // The camera counts as accessible while in photo mode or document sharing.
        val camAccessible = (isPhotoMode() || isDocSharing())
        return StateRenderData(thisParticipant, participants, camAccessible)
    }

    /**
     * A face-to-face local role overrides every other rule, and each participant gets
     * FACE_TO_FACE. Otherwise the helper and receiver ids are matched, and anyone else is an
     * observer.
     */
    private fun getParticipantRoleType(participant: StateParticipant): MutableList<RoleType> {
        val roleList = arrayListOf<RoleType>()
        when {
            localRoleType.value === RoleType.FACE_TO_FACE -> roleList.add(RoleType.FACE_TO_FACE)
            getHelperId() == participant.getParticipantId()
                    && getReceiverId() == participant.getParticipantId() -> {
                roleList.add(RoleType.HELPER)
                roleList.add(RoleType.RECEIVER)
            }
            getHelperId() == participant.getParticipantId() ->
                roleList.add(RoleType.HELPER)
            getReceiverId() == participant.getParticipantId() ->
                roleList.add(RoleType.RECEIVER)
            else -> roleList.add(RoleType.OBSERVER)
        }
        return roleList
    }

    /**
     * A stream shows only if the camera is on, the stream id is non-empty, and the participant is
     * not the AI bot.
     */
    private fun getShouldShowStream(participant: StateParticipant, roleType: RoleType): Boolean {
        var shouldShowStream =
            participant.isCameraOn() && !participant.getOpenTokStreamId().isNullOrEmpty() && participant.getParticipantId() != gssChatManager.getAiBotParticipantId()
        // During document sharing every stream is hidden, except a helper's stream while in markup
        // mode.
        if (isDocSharing() && !(inMarkupMode() && roleType == RoleType.HELPER)) {
            shouldShowStream = false
        }
        val value = screenSharingState.value
        val isScreenSharing = value != null && value.isScreenSharing()

        // The active screen-sharing presenter is always shown
        if (!shouldShowStream && isScreenSharing && participant.getParticipantId() == screenSharingState.value?.getPresenter()) {
            shouldShowStream = true
        }
        return shouldShowStream

    }
}
