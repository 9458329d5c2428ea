package com.renvevex.lime.hlsdk.models.gss

import android.text.TextUtils
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelStoreOwner
import com.renvevex.libballyhooj.gss.models.CameraType
import com.renvevex.libballyhooj.gss.models.PhotoLockType
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.SessionArTrackingStatus
import com.renvevex.libballyhooj.gss.models.SessionTelestrationMode
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateChangedListener
import com.renvevex.libballyhooj.gss.models.state.PhotoArMetaData
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent
import com.renvevex.lime.hlsdk.models.gss.events.QkoCreatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent
import com.renvevex.lime.hlsdk.models.gss.locks.LockManager
import com.renvevex.lime.hlsdk.models.renderer.camera.ARCameraDelegate
import com.renvevex.lime.hlsdk.models.renderer.camera.ARMetaData
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent
import com.renvevex.lime.hlsdk.models.renderer.telestration.TelestrationManager
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Singleton that receives every GSS session state callback and fans it out to the managers held
 * below and to EventBus. The lateinit managers must be assigned before the first callback arrives,
 * or Kotlin throws UninitializedPropertyAccessException.
 */
object HLGssVideoManager : HLGssClient(), GssSessionStateChangedListener, OrderedGssStateChangeHandler,
    ARCameraDelegate, GssNetworkFacade, IPanZoomMatrixHolder, ViewModelStoreOwner,
    GssAuthTokenProvider, GssClientProvider {
    private var localParticipant: StateParticipant? = null
    private var videoStreamService: VideoStreamService? = null
    private lateinit var localRoleType: MutableLiveData<RoleType>
    private lateinit var participantCountManager: ParticipantCountManager
    private lateinit var telestrationCommunicator: TelestrationCommunicator
    private lateinit var lockManager: LockManager
    private lateinit var streamSubscriberManager: StreamSubscriberManager
    private lateinit var gssResourceManager: GssResourceManager
    private lateinit var gssChatManager: GssChatManager

    /**
     * No-op while there is no session state.
     */
    fun drawTelestrationFromState() {
        Timber.d("drawTelestrationFromState")
        mGssSessionState?.let { TelestrationManager.getInstance().redrawEverything(it.telestration) }
    }
    override fun onPhotoLockAcquired(participantId: String, photoLock: PhotoLockType) {
        val lockHolder = mGssSessionState?.stateParticipants?.get(participantId)
        EventBus.getDefault().post(PhotoLockAcquiredEvent(lockHolder, photoLock))

        // lockHolder is null when participantId is not in the state, and null != localParticipant,
        // so that case also invalidates. Only a pan-zoom lock held by someone other than the local
        // participant invalidates lock sessions.
        if (lockHolder != localParticipant && photoLock == PhotoLockType.PAN_ZOOM) {
            // Invalidate Lock Sessions on pan zoom on photo
            lockManager.invalidateLockSessions(true)
        }
    }

    override fun onPhotoTransformMatrixChanged(participantFrom: String, matrix: FloatArray?) {
        // Skip our own broadcast so the local transform is not overwritten by its echo.
        if (participantFrom == getLocalParticipant().participantId) {
            return
        }
        Timber.d("updating transformation matrix")
        setPhotoTransformationMatrix(matrix)
    }

    override fun onPhotoArMetaDataChanged(participantId: String?, metaData: PhotoArMetaData?) {
        // Receivers ignore AR metadata. If ARMetaData.from returns null, the previous arMetaData
        // is kept.
        if (localRoleType.value != RoleType.RECEIVER) {
            ARMetaData.from(metaData)?.let { arMetaData = it }
        }
    }

    override fun onSessionArTrackingStatusChanged(participantId: String, trackingStatus: SessionArTrackingStatus?) {
        Timber.d("andrsdk-252 onSessionArTrackingStatusChanged %s", trackingStatus)
        // Only a remote participant's tracking status is forwarded. The local side already knows
        // its own.
        if (getLocalParticipant().participantId != participantId) {
            fireEvent(SessionArTrackingStatusChangedEvent(trackingStatus), false)
        }
    }

    public override fun onSessionTelestrationModeChanged(participantId: String, telestrationMode: SessionTelestrationMode?) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged me: %s messagepid: %s, mode: %s", getLocalParticipant().participantId, participantId, telestrationMode)
        // The buffer ring is updated before the event is posted.
        updateVideoBufferRing()
        fireEvent(SessionTelestrationModeChangedEvent(telestrationMode), false)
    }

    override fun onTelestrationCleared(from: String?) {
        // Clears are ignored until the local participant has been identified in
        // onParticipantAdded.
        if (localParticipant != null) {
            TelestrationManager.getInstance().clearTelestrationModels()
        }
    }

    override fun onTelestration2dCleared(participantFrom: String?) {
        if (localParticipant != null) {
            TelestrationManager.getInstance().clear2dTelestrationModels()
        }
    }

    override fun onTelestration3dCleared(participantFrom: String?) {
        if (localParticipant != null) {
            TelestrationManager.getInstance().clear3dTelestrationModels()
        }
    }

    override fun onTelestrationChanged(participant: String?, force: Boolean) {
        Timber.d("redrawing telestration")
        mGssSessionState?.let {
            TelestrationManager.getInstance().redraw(participant, it.telestration, force)
        }
    }

    override fun onTelestrationDeleted(participantFrom: String?, telestrationId: String?) {
        TelestrationManager.getInstance().deleteTelestration(participantFrom, telestrationId)
    }

    override fun onQkoCreated(participantFrom: String?, telestrationId: String?) {
        if (getLocalParticipant().participantId == participantFrom) {
            fireEvent(QkoCreatedEvent(true), false)
        }
    }

    override fun onRoleModeChanged(isSameRoleMode: Boolean) {
        // Nothing changes, not even localRoleType, while either the session state or the local
        // participant is missing.
        mGssSessionState?.let {
            localParticipant?.let { lp ->
                val prevRoleType = localRoleType.value ?: RoleType.FACE_TO_FACE
                val newRoleType = it.getLocalRoleType(lp.participantId)
                cameraStateMachine.onRoleModeChanged(isSameRoleMode, newRoleType, prevRoleType)

                if (newRoleType == RoleType.FACE_TO_FACE) {
                    // Invalidate Lock Sessions on role mode change to FaceToFace
                    lockManager.invalidateLockSessions(false)
                }

                // Screen sharing is stopped when switching to FaceToFace.
                if (newRoleType == RoleType.FACE_TO_FACE && isScreenShareMode) {
                    screenSharingStop()
                }

                // Assigned last, so observers are notified only after the camera state machine,
                // lock and screen-share steps have run. LiveData.setValue must be called on the
                // main thread.
                localRoleType.value = newRoleType
            }
        }
    }

    override fun onFreezeChanged() {
        Timber.d("onFreezeChanged: %s", mGssSessionState?.frozen)

        // apply callstate
        when (
            val roleType: RoleType? = mGssSessionState?.getLocalRoleType(getLocalParticipant().participantId)
        ) {
            // A missing session state counts as not frozen.
            RoleType.BROADCASTER, RoleType.CAPTURER -> EventBus.getDefault().post(CallDidFreezeTaskFieldEvent(this, mGssSessionState?.frozen == true))
            // Without a subscriber the receiver neither posts the freeze nor updates the use-photo
            // state.
            RoleType.RECEIVER -> if (EventBus.getDefault().hasSubscriberForEvent(CallWantsToFreezeLocalFieldEvent::class.java)) {
                EventBus.getDefault().post(CallWantsToFreezeLocalFieldEvent(this, mGssSessionState?.frozen == true))
                updateUsePhotoState(2)
            } else {
                Timber.d("andr-1113 no listener for freeze")
            }
            else -> Timber.d("onFreezeChanged not handled for role type %s", roleType)
        }
    }

    override fun onUsePhotoStateChanged(oldMode: PhotoMode) {
        Timber.d("onUsePhotoStateChanged")
        gssResourceManager.onUsePhotoStateChanged(oldMode)
    }

    override fun onParticipantUpdated(stateParticipant: StateParticipant?) {
        Timber.d("onParticipantUpdated")
        updateARChannel()
    }

    override fun onParticipantAdded(participant: StateParticipant) {
        Timber.d(">>>>>>> participantAdded: " + participant.name)
        // Runs first so the posted event and the calls below already see the local participant
        // when it is this one.
        setLocalParticipantIfMatch(participant)

        EventBus.getDefault().post(ParticipantAddedEvent(participant))

        telestrationCommunicator.prepareRelayingStream(participant.participantId, true)
        updateARChannel()
        streamSubscriberManager.onParticipantAdded(participant.openTokStreamId)
        // The count is refreshed after the stream subscriber has learned the new participant's
        // stream id.
        participantCountManager.onParticipantCountNeedsUpdate(gssSessionState)
    }

    override fun onParticipantDeleted(stateParticipant: StateParticipant) {
        Timber.d("deleted participant: %" + stateParticipant.name)
        EventBus.getDefault().post(ParticipantDeletedEvent(stateParticipant))

        updateARChannel()
        participantCountManager.onParticipantCountNeedsUpdate(gssSessionState)
    }

    override fun onParticipantStatusChanged(participantId: String?, status: String) {
        Timber.d("andrsdk-341 participant status changed\nid: $participantId\nstatus: $status")

        // Only an "active" status (any case) re-prepares relaying for that participant.
        if (status.equals("active", ignoreCase = true)) {
            telestrationCommunicator.prepareRelayingStream(participantId, true)
        }
    }

    override fun onParticipantCameraOnOffChanged(participantId: String, on: Boolean) {
        // A local snapshot of the nullable property. Camera changes are ignored until the local
        // participant is known.
        val localParticipant = localParticipant ?: return

        // A mismatch is only logged. The event below is still posted with the GSS value.
        if (TextUtils.equals(participantId, localParticipant.participantId) &&
            cameraStateMachine.shouldCameraBeOn.value != on
        ) {
            Timber.e("ANDRSDK-734 mismatch between local state and GSS state")
        }

        EventBus.getDefault().post(CameraOnOffEvent(
            localParticipant.participantId == participantId, on
        ))

        // Participants that cannot be found are skipped. The renderer is keyed by the model's
        // stream id.
        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }

        updateIsContentBeingShared()
    }

    override fun onParticipantMirrorXChanged(participantId: String?, isMirrorX: Boolean) {
        val streamEvent = ParticipantImageMirrorXEvent(participantId, isMirrorX)
        EventBus.getDefault().post(streamEvent)

        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }
    }

    override fun onParticipantMirrorYChanged(participantId: String?, isMirrorY: Boolean) {
        val streamEvent = ParticipantImageMirrorYEvent(participantId, isMirrorY)
        EventBus.getDefault().post(streamEvent)

        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }
    }

    override fun onParticipantStreamIdChanged(participantId: String, streamId: String) {
        Timber.d("andrsdk-393 setOpenTokStreamId: $streamId for $participantId")

        EventBus.getDefault().post(ParticipantStreamChangedEvent())

        streamSubscriberManager.onParticipantStreamIdChanged(streamId)

        // Uses the stream id stored on the participant model, not the streamId argument.
        getParticipantFromId(participantId)?.let { participantModel ->
            videoStreamService?.updateRenderer(participantModel, participantModel.openTokStreamId)
        }
    }

    override fun onParticipantCameraTypeChanged(participantId: String, cameraType: CameraType) {
        val participant = gssSessionState.stateParticipants[participantId]
        Timber.d("andrsdk-282 onParticipantCameraTypeChanged: $cameraType ${participant ?: ""}")
        updateVideoBufferRing()
        telestrationCommunicator.prepareRelayingStreams()
    }

    override fun onParticipantArCapableChanged(participantId: String, isArCapable: Boolean) {
        val participant = gssSessionState.stateParticipants[participantId]
        Timber.d("andrsdk-282 onParticipantArCapableChanged: $isArCapable ${participant ?: ""}")
    }

    override fun gssParticipantMuted(
        mutedUserId: String?,
        sessionId: String?,
        mutedUserParticipantId: String,
        hostParticipantId: String?
    ): Boolean {
        // Only a mute aimed at the local participant is acted on, and only once a video stream
        // service exists. The method always returns false.
        if (getLocalParticipant().participantId == mutedUserParticipantId && videoStreamService != null) {
            Timber.d("ANDRSDK-734 gssParticipantMuted")
            participantTurnedMicOff()
        }
        return false
    }

    override fun onParticipantMicOnChanged(participantId: String?, isMicOn: Boolean) {
        Timber.d("onParticipantMicOnChanged")
        fireEvent(ParticipantUpdatedEvent(), false)
    }

    override fun onParticipantIsCoHostChanged(participantId: String?, isCoHost: Boolean) {
        Timber.d("onParticipantIsCoHostChanged")
        fireEvent(ParticipantUpdatedEvent(), false)
        // Only the local participant's co-host change reaches the chat manager.
        if (participantId == localParticipant?.participantId) {
            gssChatManager.onLocalParticipantIsCoHostChanged(isCoHost)
        }
    }

    override fun onFeaturesChanged(changedFeatures: List<Feature>) {
        Timber.d("onFeaturesChanged")
        fireEvent(FeaturesUpdatedEvent(gssSessionState.features, changedFeatures), false)
    }

    override fun onDisabledFeaturesChanged() {
        Timber.d("onDisabledFeaturesChanged")
        fireEvent(DisabledFeaturesUpdatedEvent(gssSessionState.disabledFeatures), false)
    }

    override fun onDocSharingChanged(participantFrom: String, oldMode: DocSharingMode) {
        Timber.d("andr-1258 onDocSharingChanged and current page: ${mGssSessionState?.docSharingCurrentPage}")

        // Lock state is rebuilt for the new document only when the local participant is known.
        localParticipant?.let {
            lockManager.reset(mGssSessionState, it.participantId)
        }

        gssResourceManager.onDocSharingChanged(oldMode)
        // Existing models are cleared before redrawing from state, so strokes from the previous
        // document do not remain.
        TelestrationManager.getInstance().clearTelestrationModels()
        drawTelestrationFromState()
        updateIsContentBeingShared()
    }

    override fun onDocSharingModeChanged(participantFrom: String, oldMode: DocSharingMode) {
        gssResourceManager.onDocSharingModeChanged()
        updateIsContentBeingShared()
    }

    fun hasCurrentDocSharingPage(): Boolean = gssResourceManager.hasCurrentDocSharingPage()

    override fun onDocSharingUuidChanged(participantFrom: String, oldUuid: String) {
        Timber.d("onDocSharingUuidChanged: participantFrom = $participantFrom, oldUuid = $oldUuid")
    }

    override fun onDocSharingCurrentPageChanged(participantFrom: String, oldPageNum: Int) {
        Timber.d("andr-1260 onDocSharingCurrentPageChanged: $docSharingCurrentPageNumber")
        gssResourceManager.onDocSharingCurrentPageChanged()
    }

    override fun onDocSharingTotalPagesChanged(participantFrom: String, oldTotalPages: Int) {
        Timber.d("andr-1258 onDocSharingTotalPagesChanged")
    }

    override fun onDocSharingPagesChanged(participantFrom: String, oldPages: SparseArray<String>) {
        Timber.d("andr-1260 onDocSharingPagesChanged")
    }
}
