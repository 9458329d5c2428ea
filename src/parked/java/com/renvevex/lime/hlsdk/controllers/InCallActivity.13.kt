package com.renvevex.lime.hlsdk.controllers

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.events.ReturnToCallEvent
import com.renvevex.lime.hlsdk.events.TelestrationClearedEvent
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.AnimUtils
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.events.CallDidFreezeTaskFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallWantsToFreezeLocalFieldEvent
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssStateRefreshedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamReceivedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionArTrackingStatusChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.SessionTelestrationModeChangedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ShouldTakeFrozenImageEvent
import com.renvevex.lime.hlsdk.models.renderer.RenderModel
import com.renvevex.lime.hlsdk.models.renderer.events.CameraOnOffEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorXEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantImageMirrorYEvent
import com.renvevex.lime.hlsdk.models.renderer.events.ParticipantVideoEffectEvent
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

import timber.log.Timber

class InCallActivity : InCallActivityBase(), ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener, BackPressListener,
    DocumentSharingListener, MainContainerHolder, InCallNotificationListener,
    ShareOptionClickListener, MergeDialogOwner, TelestrationMenuClickListener,
    OptionsMenuListener, HangupListener, ScreenSharingActivity, PiPControllerListener {

    /**
     * Starts as OFF, so leaving doc sharing shows no exit notice until a state refresh records
     * another mode.
     */
    private var oldDocSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF


    private fun exitDocSharingMode(oldDocSharingMode: DocSharingMode) {
        updateImageTypes()

        // The exit notice appears only when leaving an active doc-sharing mode, but image types
        // and the telestration tool are refreshed in every case.
        if (oldDocSharingMode != DocSharingMode.DOC_SHARING_OFF) inCallNotificationManager.showInCallNotification(
            resources.getString(R.string.exitDocShare),
            NotificationColorType.INFO
        )
        restoreUIAfterDocSharing()
    }

    private fun restoreUIAfterDocSharing() {

        // Restore telestration tool
        if (this.isTelestrationOn != gestureRouter.isTelestrationEnabled) {
            inCallViewModel.setTelestrationTool(gestureRouter.tool)
        }
    }

    private fun togglePhotoMode(on: Boolean) {
        // Skip hiding "waiting for video..." overlay if it's a photo mode and
        // waiting for the new photo snapshot
        if (inCallViewModel.gssSessionState.photoMode == PhotoMode.PHOTO_MODE_FREEZE) return
        if (on) {
            inCallBinding.main.waitingForVideoText.setText(R.string.loading_photo)
            AnimUtils.fadeIn(mWaitingForVideos, 195)
        } else {
            AnimUtils.fadeOut(mWaitingForVideos, 0L, 195)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCallFinished(event: CallFinishedEvent) {
        Timber.d(">>>> onCallDidEnd: %s", event.callEndReason)
        // Any reason not listed, including new ones, gets the generic hung-up message.
        when (event.callEndReason) {
            CallEndReason.EXPERT_DROP -> {
                showToast(R.string.NO_EXPERTS_AVAILABLE)
            }
            CallEndReason.OPENTOK_ERROR -> {
                showToast(R.string.OPENTOK_ERROR)
            }
            CallEndReason.CALL_ENDED -> {
                showToast(R.string.CALL_ENDED, appNameRepository.appName)
            }
            CallEndReason.REMOVED_BY_HOST -> {
                showToast(R.string.REMOVED_BY_HOST, appNameRepository.appName)
            }
            else -> {
                showToast(R.string.CONTACT_HUNG_UP)
            }
        }
        // The surface is paused and dropped before finish(), so later mirror and video-effect
        // events reach no surface and do nothing.
        renderSurface?.onPause()
        renderSurface = null
        finish()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReturnToCallEvent(event: ReturnToCallEvent) {
        Timber.d("onReturnToCallEvent: $event")
        val viewIntent =
            Intent(this, InCallActivity::class.java)
        // REORDER_TO_FRONT brings an existing InCallActivity forward instead of stacking a second
        // one.
        startActivity(viewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
    }


    /**
     * Sticky: a join result posted before this activity registered is still delivered when it
     * registers.
     */
    @Subscribe(sticky = true)
    fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        // If the join neither succeeded nor hit the user limit, nothing happens, but the event is
        // still removed.
        when {
            event.isSuccessful -> {
                setupFromGssState()
            }

            event.isSessionUserExceeded -> {
                Timber.e("rejoined session but it is full.")
                finish()
            }
        }

        // Sticky events are removed once handled so that a later register() does not deliver the
        // same join result again and repeat setup or finish().
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe(sticky = true)
    fun handleGssStateRefreshedEvent(event: GssStateRefreshedEvent) {

        // Stored before setupFromGssState() runs, so the previous doc-sharing mode is already in
        // place during setup.
        this.oldDocSharingMode = event.oldDocSharingMode

        setupFromGssState()

        // Removed after handling so a later registration does not replay this refresh.
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    fun onCallDidFreezeTaskField(event: CallDidFreezeTaskFieldEvent) {
        if (event.isFrozen) {
            // Only these three roles are notified. A null role only logs, and every other role
            // gets nothing.
            when (inCallViewModel.localRoleType.value) {
                RoleType.TEACHER, RoleType.GUEST_TEACHER, RoleType.GUEST_HOST -> {
                    inCallNotificationManager.showInCallNotification(
                        getString(R.string.imageFrozenHeader),
                        NotificationColorType.INFO
                    )
                }

                null -> {
                    Timber.d("No action")
                }

                else -> {}
            }
        } else {
            when (inCallViewModel.localRoleType.value) {
                RoleType.TEACHER, RoleType.GUEST_TEACHER, RoleType.GUEST_HOST -> {
                    inCallNotificationManager.showInCallNotification(
                        getString(R.string.imageUnfrozenHeader),
                        NotificationColorType.INFO
                    )
                }

                null -> {
                    Timber.d("No action")
                }

                else -> {}
            }
        }
    }

    @Subscribe
    fun onCallWantsToFreezeLocalField(event: CallWantsToFreezeLocalFieldEvent) {
        // Both freeze events call the same toggle, so each delivery flips the local freeze state.
        // Two deliveries in a row restore it.
        toggleLocalFreeze()
    }

    @Subscribe
    fun onShouldTakeFrozenImage(event: ShouldTakeFrozenImageEvent) {
        toggleLocalFreeze()
    }

    @Subscribe
    fun onCameraOnOffToggled(event: CameraOnOffEvent) {
        updateImageTypes()
    }

    @Subscribe
    fun onImageMirrorXEvent(event: ParticipantImageMirrorXEvent) {
        Timber.d("onImageMirrorXEvent: local = " + (inCallViewModel.localParticipant.participantId == event.participantId) + " mirrored: " + event.isMirrorX)
        // The change is queued on the render surface instead of run on the posting thread; with no
        // surface it is dropped.
        renderSurface?.queueEvent {
            RenderModel.setParticipantMirrorX(
                event.participantId, event.isMirrorX
            )
        }
    }

    @Subscribe
    fun onImageMirrorYEvent(event: ParticipantImageMirrorYEvent) {
        renderSurface?.queueEvent {
            RenderModel.setParticipantMirrorY(
                event.participantId, event.isMirrorY
            )
        }
    }

    @Subscribe
    fun onVideoEffectEvent(event: ParticipantVideoEffectEvent) {
        renderSurface?.queueEvent {
            RenderModel.setParticipantVideoEffect(event.participantId, event.videoEffect)
        }
    }

    private val mainThreadHandler = Handler(Looper.getMainLooper())

    @Subscribe
    fun onAllTelestrationCleared(event: TelestrationClearedEvent) {
        // Without a threadMode, EventBus calls this on the posting thread, so the gesture router
        // update is posted to the main thread.
        mainThreadHandler.post { gestureRouter.onRemoteClearedTelestrations() }
    }

    @Subscribe
    fun onFirstFrameReady(event: FirstFrameReadyEvent) {
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.DEBUG, "onFirstFrameReady")
        // Passes 1000L where togglePhotoMode passes 0L, with the same 195 for the last argument.
        AnimUtils.fadeOut(mWaitingForVideos, 1000L, 195)
    }


    private lateinit var inCallViewModel: InCallViewModel

    private lateinit var inCallNotificationManager: InCallNotificationManager

    private lateinit var gestureRouter: GestureRouter

    private var isTelestrationOn = false


    @Subscribe
    fun onParticipantAdded(event: ParticipantAddedEvent) {
        Timber.d(">>andrsdk-410 onParticipantAdded")
        val participantName = event.stateParticipant.name
        // Only face-to-face sessions recompute the render frame when someone joins.
        if (inCallViewModel.localRoleType.value === RoleType.FACE_TO_FACE) {
            inCallNotificationManager.showInCallNotification(
                getString(R.string.new_participant, participantName),
                NotificationColorType.INFO
            )
            updateRenderFrame()
        } else {
            // A participant with no AR channels gets a distinct message, but only while AR
            // telestration is enabled. This string takes the name twice.
            if (inCallViewModel.isArTelestrationEnabled && event.stateParticipant.supportedArChannels.size == 0) {
                inCallNotificationManager.showInCallNotification(
                    getString(
                        R.string.new_participant_no_tof, participantName, participantName
                    ), NotificationColorType.INFO
                )
            } else {
                inCallNotificationManager.showInCallNotification(
                    getString(R.string.new_participant, participantName),
                    NotificationColorType.INFO
                )
            }
        }
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent) {
        Timber.d(">>andrsdk-410 onParticipantDeleted")
        event.stateParticipant.participantId
        val participantName = event.stateParticipant.name
        inCallNotificationManager.showInCallNotification(
            getString(
                R.string.participant_left_description, participantName
            ), NotificationColorType.INFO
        )
        // As when someone joins, only face-to-face recomputes the render frame.
        if (inCallViewModel.localRoleType.value === RoleType.FACE_TO_FACE) {
            updateRenderFrame()
        }
    }

    @Subscribe
    fun onParticipantStreamChanged(event: ParticipantStreamChangedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamChanged")
        updateParticipantStreams()
    }

    @Subscribe
    fun onParticipantStreamReceived(event: ParticipantStreamReceivedEvent) {
        Timber.d(">>andrsdk-410 onParticipantStreamReceived")
        updateParticipantStreams()
    }

    @Subscribe
    fun onSessionArTrackingStatusChanged(event: SessionArTrackingStatusChangedEvent) {
        Timber.d(
            "ANDRSDK-374 onSessionArTrackingStatusChanged: %s",
            event.sessionArTrackingStatus
        )
        update3dProcessingIcon()
    }

    @Subscribe
    fun onSessionTelestrationModeChanged(event: SessionTelestrationModeChangedEvent) {
        Timber.d("andrsdk-305 onSessionTelestrationModeChanged %s", event.sessionTelestrationMode)
        update3dProcessingIcon()
    }




    private var renderSurface: RenderSurfaceView? = null


    // Restarts the render surface so it picks up the changed participant streams
    private fun updateParticipantStreams() {
        renderSurface?.onPause()
        renderSurface?.onResume()

        // The pause/resume restart happens for every role, but only face-to-face also recomputes
        // the frame.
        if (inCallViewModel.localRoleType.value === RoleType.FACE_TO_FACE) {
            updateRenderFrame()
        }
    }

    /**
     * A null role reads as FACE_TO_FACE here, but the checks inside this class compare
     * localRoleType.value directly, so a null role is not treated as face-to-face there.
     */
    val localRoleType: RoleType
        get() = inCallViewModel.localRoleType.value ?: RoleType.FACE_TO_FACE

}
