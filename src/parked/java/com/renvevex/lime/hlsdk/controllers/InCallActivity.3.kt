package com.renvevex.lime.hlsdk.controllers

import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.controllers.state.SecondaryBarStateProcessor
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import org.greenrobot.eventbus.EventBus

class InCallActivity : InCallActivityBase(), ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener,
    BackPressListener, DocumentSharingListener, MainContainerHolder,
    InCallNotificationListener, ShareOptionClickListener, MergeDialogOwner,
    TelestrationMenuClickListener, OptionsMenuListener,
    HangupListener, ScreenSharingActivity, PiPControllerListener {

    private lateinit var inCallViewModel: InCallViewModel
    private lateinit var gestureRouter: GestureRouter

    /**
     * Setup button click listeners
     */
    private fun setupButtonClickListeners() {
        // Every listener reads inCallViewModel or gestureRouter only when tapped, so both must be
        // assigned before the first click. Reading either earlier throws
        // UninitializedPropertyAccessException.
        getInCallBinding().main.apply {
            // The two checks are independent: if photo mode and document sharing are both active,
            // both are exited, photo mode first.
            clearSharedContentButton.apply {
                setOnClickListener { view ->
                    if (inCallViewModel.isPhotoMode()) {
                        inCallViewModel.exitPhotoMode()
                    }

                    if (inCallViewModel.isDocSharing()) {
                        inCallViewModel.documentExit()
                    }
                }

            }

            // This does the same as shareMyCameraButton in the preview. Both share the local
            // participant's own camera.
            buttonShareCamera.setOnClickListener { view ->
                val localParticipantId = inCallViewModel.localParticipant.participantId
                inCallViewModel.onShareParticipantLiveView(localParticipantId)
            }

            barButtonMainMenu.setOnClickListener { view ->
                onMainMenuSelected()
            }

            barButtonMic.setOnClickListener { view ->
                onMute(view)
            }

            barButtonCameraToggle.setOnClickListener { view ->
                onButtonCameraToggleSelected()
            }

            onScreenButtonCameraSwap.setOnClickListener { view ->
                onButtonCameraSwapSelected()
            }

            barButtonShare.setOnClickListener { view ->
                onShareMenuSelected()
            }

            barButtonHangupMenu.setOnClickListener { view ->
                onHangupMenuSelected()
            }

            barButtonMerge.setOnClickListener { view ->
                onButtonMergeToggleSelected()
            }

            barButtonParticipantsMenu.setOnClickListener { view ->
                onParticipantMenuSelected()
            }

            barButtonChat.setOnClickListener { view ->
                onChatButtonSelected()
            }

            // The logged freeze state is read before onFreeze() runs, so the log records the state
            // from before the tap.
            onScreenButtonFreeze.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("Freeze"))
                HLClient.hlGaldrClient.sendUserLogEvent(
                    LogLevel.INFO, "user touched freeze & current state: ${inCallViewModel.isFrozen()}")
                onFreeze()
            }

            onScreenButtonScreenCapture.setOnClickListener { view ->
                onScreenCapture()
            }

            barButtonAnnotationUndo.setOnClickListener { view ->
                onTelestrationUndo()
            }

            // Local drawings are cleared in the gesture layer before the view model is told, so
            // both sides end up empty.
            barButtonAnnotationErase.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("ClearAll"))
                gestureRouter.clearAllTelestrations()
                inCallViewModel.onTelestrationClearAllPressed()
            }

            // A null call quality, meaning no value has been emitted yet, counts as "not
            // AUDIO_PLUS", so the first tap switches to AUDIO_PLUS. Otherwise the button toggles
            // between AUDIO_PLUS and video.
            callQualityButton.setOnClickListener { view ->
                val currentCallQuality: HLCallQuality? =
                    inCallViewModel.getCallQuality().value as HLCallQuality?
                if (currentCallQuality?.status == HLCallQuality.Status.AUDIO_PLUS) {
                    inCallViewModel.returnToVideoMode()
                } else {
                    inCallViewModel.setCallQuality(HLCallQuality.Status.AUDIO_PLUS)
                }
            }

            // The "disabled" event is posted only when the edit button is both shown and on. A
            // null state skips the event but still opens the telestration menu.
            telestrationWrapper.setOnClickListener { view ->
                val secondaryActionBarState =
                    inCallViewModel.getSecondaryActionBarUiState().value as SecondaryBarStateProcessor.SecondaryActionBarUiState?
                if (secondaryActionBarState?.editQKOButtonUiState?.isShown == true && secondaryActionBarState.editQKOButtonUiState.isOn) {
                    EventBus.getDefault()
                        .post(AnalyticsEvent("knowledge_overlay_select_mode", "disabled"))
                }
                onTelestrationMenuSelected(view)
            }

            barButtonQuickKnowledge.setOnClickListener { view ->
                onTelestrationQuickKnowledgeListener()
            }

            // The "enabled" event fires only for a known state whose edit button is currently off.
            // The listener runs even when the state is null.
            barButtonEditQuickKnowledge.setOnClickListener { view ->
                val secondaryActionBarState =
                    inCallViewModel.getSecondaryActionBarUiState().value as SecondaryBarStateProcessor.SecondaryActionBarUiState?
                if (secondaryActionBarState != null) {
                    if (!secondaryActionBarState.editQKOButtonUiState.isOn) {
                        EventBus.getDefault()
                            .post(AnalyticsEvent("knowledge_overlay_select_mode", "enabled"))
                    }
                }
                onTelestrationEditQuickKnowledgeListener()
            }

            uploadCancelButton.setOnClickListener { view ->
                inCallViewModel.cancelResourceUploadRequest()
            }

            // The controller may be null. onScreenSharingStopped() still runs, so the UI leaves
            // screen-sharing either way.
            screenSharingView.stopScreenSharingButton.setOnClickListener { view ->
                val sharingController = getScreenSharingController()
                sharingController?.stopScreenSharing()
                onScreenSharingStopped()
            }

            // The event name is chosen from the recording flag before toggleCallRecording() flips
            // it, so it describes the action the tap requests.
            recordView.setOnClickListener { view ->
                EventBus.getDefault().post(
                    AnalyticsEvent(
                        if (inCallViewModel.getCallRecordingEnabled()) "stop_recoding_clicked" else "start_recording_clicked"
                    )
                )
                inCallViewModel.toggleCallRecording()
            }

            // This opens the same share menu as barButtonShare.
            videoSourcePreview.moreShareOptions.setOnClickListener { view ->
                onShareMenuSelected()
            }

            videoSourcePreview.shareMyCameraButton.setOnClickListener { view ->
                val localParticipantId = inCallViewModel.localParticipant.participantId
                inCallViewModel.onShareParticipantLiveView(localParticipantId)
            }

            backToLiveVideoButton.setOnClickListener { view ->
                inCallViewModel.backToLastLiveVideo()
            }

            onScreenButtonZoomControl.setOnClickListener { view ->
                inCallViewModel.onZoomControlButtonClicked()
            }

            onScreenButtonZoomControlIn.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("Zoom in"))
                inCallViewModel.onZoomInButtonClicked()
            }

            onScreenButtonZoomControlOut.setOnClickListener{view ->
                EventBus.getDefault().post(AnalyticsEvent("Zoom out"))
                inCallViewModel.onZoomOutButtonClicked()
            }

            barButtonLiveCaptionsMenu.setOnClickListener { view ->
                EventBus.getDefault().post(AnalyticsEvent("Live captions"))
                showLiveCaptionsMenu()
            }

            barButtonAiHelper.setOnClickListener { view ->
                onAiChatButtonSelected()
            }

        }
    }

}
