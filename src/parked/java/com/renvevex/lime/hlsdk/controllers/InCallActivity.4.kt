package com.renvevex.lime.hlsdk.controllers

import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import com.torvator.camera.FrozenState
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.Util
import com.renvevex.lime.hlsdk.models.gss.av.captions.LiveCaption
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.captions.CaptionsAdapter
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import timber.log.Timber

class InCallActivity : InCallActivityBase(),
    ShareOptionClickListener,
    InCallNotificationListener,
    HangupListener,
    ActionBarState,
    PiPControllerListener,
    BackPressListener,
    ScreenSharingActivity,
    HLInCallDialogFragment.HLInCallDialogListener,
    MainContainerHolder,
    DocumentSharingListener,
    MergeDialogOwner,
    OptionsMenuListener,
    TelestrationMenuClickListener {

    private lateinit var inCallNotificationManager: InCallNotificationManager
    private lateinit var inCallViewModel: InCallViewModel
    /**
     * Null when no timeout warning dialog is open.
     */
    private var timeoutWarningDialog: AlertDialog? = null
    private var waitingAloneDialog: AlertDialog? = null
    private val captionsAdapter = CaptionsAdapter()

    // Wires the view model's live data to the activity's UI updates, one observer per piece of state.
    private fun observeViewModel() {
        inCallViewModel.networkBarsNumber.observe(this) { numberOfBars: Int ->
            getInCallBinding().main.networkIndicatorView.numberOfBars = numberOfBars
        }
        // Null states are ignored, so the last applied UI state stays on screen.
        inCallViewModel.onScreenUiState.observe(this) { state ->
            state?.let { updateInCallOnScreenUiState(it) }
        }
        inCallViewModel.shouldShowAudioPlusDialog.observe(this) { shouldShow: Boolean -> updateShouldShowAudioPlusDialog(shouldShow) }
        inCallViewModel.localRoleType.observe(this) { roleType ->
            updateLocalRoleType(roleType)
        }
        inCallViewModel.unseenChatCount.observe(this) { unseenMessageCount ->
            updateUnseenChatCount(unseenMessageCount)
        }
        inCallViewModel.unseenAiChatCount.observe(this) { unseenAiMessageCount ->
            updateUnseenAiChatCount(unseenAiMessageCount)
        }

        // Runs once while wiring the observers, not on each later state change.
        updateMuteIcon()

        inCallViewModel.callQuality.observe(this) { callQuality ->
            updateCallQuality(callQuality)
        }

        inCallViewModel.audioPlusSourceSelectionUiState.observe(this) { state ->
            updateAudioPlusSourceSelectionUiState(state)
        }

        inCallViewModel.photoMode.observe(this) { photoMode ->
            updatePhotoMode(photoMode)
        }

        inCallViewModel.docSharingMode.observe(this) { mode ->
            updateDocSharingMode(mode)
        }

        // The resource value itself is not passed on. A non-null value only triggers a refresh.
        inCallViewModel.docSharingResource.observe(this) { resource ->
            resource?.let { updateDocSharingResource() }
        }

        inCallViewModel.gssResourceTransmissionState.observe(this) { state ->
            updateGssResourceTransmissionState(state)
        }

        inCallViewModel.shouldShowCancelButton.observe(this) { shouldShowCancel ->
            updateShouldShowCancelButton(shouldShowCancel)
        }

        // Uses the event's literal message when it is non-empty and otherwise its string resource.
        // After showing, the event is reported as handled so that the value LiveData redelivers to
        // a new observer is not shown twice.
        inCallViewModel.notificationEventLiveData.observe(this) { notificationEvent: NotificationEvent? ->
            notificationEvent?.let { event ->
                val messageStr = event.messageString.ifEmpty { getString(event.resourceId) }
                inCallNotificationManager.showInCallNotification(
                    message = messageStr,
                    notificationColorType = event.notificationColorType,
                    notificationDismissType = event.notificationDismissType,
                    notificationKillEvent = event.notificationKillEvent
                )
                inCallViewModel.onNotificationShown()
            }
        }

        // Same consume-after-handling pattern as notification events. A null value means there is
        // nothing to kill.
        inCallViewModel.notificationKillEventLiveData.observe(this) { notificationKillEvent: NotificationKillEvent? ->
            notificationKillEvent?.let { event ->
                inCallNotificationManager.onNotificationKillEvent(event)
                inCallViewModel.onNotificationKillEventHandled()
            }
        }

        // Only the top margin depends on the flag. The start margin is fixed and the end and
        // bottom margins are forced to 0. The params are reassigned and relayout requested so the
        // new margins take effect.
        inCallViewModel.shouldMoveRecordButton.observe(this) { shouldMove ->
            val recParams = getInCallBinding().main.recordView.layoutParams as ViewGroup.MarginLayoutParams
            recParams.setMargins(
                resources.getDimension(R.dimen.rec_view_margin_start).toInt(),
                when (shouldMove) {
                    true -> resources.getDimension(R.dimen.rec_view_margin_top_moved).toInt()
                    false -> resources.getDimension(R.dimen.rec_view_margin_top).toInt()
                },
                0,
                0
            )
            getInCallBinding().main.recordView.layoutParams = recParams
            getInCallBinding().main.recordView.requestLayout()
        }

        inCallViewModel.primaryActionBarUiState.observe(this) { primaryActionBarUiState ->
            updatePrimaryActionBarUiState(primaryActionBarUiState)
        }

        inCallViewModel.secondaryActionBarUiState.observe(this) { secondaryActionBarUiState ->
            updateSecondaryActionBarUiState(secondaryActionBarUiState)
        }

        inCallViewModel.screenButtonsUiState.observe(this) { state ->
            updateScreenButtonsUiState(state)
        }

        // Skips the image-type refresh only when the reported camera state already matches the
        // physical camera and the view is not frozen. Any mismatch, or a frozen frame, forces
        // updateImageTypes().
        inCallViewModel.isCameraOnLiveData.observe(this) { isCameraOn ->
            if (isCameraOn == getCameraController()?.isPhysicalCameraOn() &&
                getCameraController()?.frozenState == FrozenState.NOT_FROZEN) {
                return@observe
            }
            updateImageTypes()
        }

        // Both the self-share overlay and the camera controller follow the same flag. The overlay
        // is shown and sharing started on true, and the overlay hidden and sharing stopped on
        // false.
        inCallViewModel.isSelfScreenSharing().observe(this) { isSelfScreenSharing ->
            getInCallBinding().main.screenSharingView.selfScreenSharingView.visibility =
                when (isSelfScreenSharing) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            when (isSelfScreenSharing) {
                false -> getCameraController()?.onUserWantsToStopScreenShare()
                true -> getCameraController()?.onUserWantsToScreenShare()
            }
        }

        inCallViewModel.shouldShowMergerDialogLiveData.observe(this) { shouldShow ->
            Timber.d(">>ANDRSDK-1177 shouldShowMergerDialogLiveData: %s", shouldShow)
            if (shouldShow) showMergeDialog()
            else dismissMergeDialog()
        }

        // One-shot requests: each non-null value is acted on and then reported consumed, so a
        // redelivered value is not processed again. The same applies to the photo, QKO, toast and
        // Bluetooth error observers below.
        inCallViewModel.shareKnowledgeDocument.observe(this) { uri ->
            uri?.let {
                prepareDocumentForSharing(uri)
                inCallViewModel.onSharingDocumentConsumed()
            }
        }

        inCallViewModel.shareKnowledgePhoto.observe(this) { uri ->
            uri?.let {
                processSelectedImageUri(uri, ShareMode.QuickKnowledge)
                inCallViewModel.onSharingPhotoConsumed()
            }
        }

        inCallViewModel.qkoAddedUid.observe(this) { qkoAddedUid ->
            qkoAddedUid?.let {
                getInCallBinding().main.qkoSelectContainer.onQkoAdded(qkoAddedUid)
                inCallViewModel.onQkoAddedConsumed()
            }
        }

        // Only a true value triggers the refresh, and it is then reset through the view model.
        // False deliveries do nothing.
        inCallViewModel.photoMatrixUpdated.observe(this) { updated ->
            if (updated) {
                getInCallBinding().main.qkoSelectContainer.updateQko()
                inCallViewModel.onPhotoTransformationMatrixUpdateConsumed()
            }
        }

        inCallViewModel.showBluetoothSwitchError.observe(this) { showError ->
            if (showError) {
                Util.showAlertDialog(
                    getString(R.string.bluetooth_switch_error_title),
                    getString(R.string.bluetooth_switch_error_message),
                    this
                )
                inCallViewModel.onBluetoothSwitchErrorConsumed()
            }
        }

        inCallViewModel.renderablesUpdated.observe(this) { updated ->
            if (updated) {
                updateImageTypes()
                inCallViewModel.onRenderablesUpdateConsumed()
            }
        }

        inCallViewModel.showToastMessage.observe(this) { strRes ->
            strRes?.let {
                showToast(strRes)
                inCallViewModel.onToastMessageShown()
            }
        }

        // False dismisses any open dialog without clearing the field.
        inCallViewModel.showWaitingAloneDialog.observe(this) { showDialog ->
            if (showDialog) {
                showWaitingAloneDialog()
            } else {
                waitingAloneDialog?.dismiss()
            }
        }

        // A non-null value is the remaining time to show in the warning. Null dismisses the
        // dialog, and the field is cleared so a later warning starts fresh.
        inCallViewModel.showTimeoutWarningDialog.observe(this) { remainingTime ->
            if (remainingTime != null) {
                showTimeoutWarningDialog(remainingTime)
            } else {
                timeoutWarningDialog?.dismiss()
                timeoutWarningDialog = null
            }
        }

        // A non-empty list scrolls back to position 0 and shows the list unless picture-in-picture
        // is on. An empty list hides the list. The two branches stop caption fading with different
        // arguments.
        inCallViewModel.callCaptions.observe(this) { captions: List<LiveCaption> ->
            captionsAdapter.submitList(captions)
            if (captions.isNotEmpty()) {
                getInCallBinding().main.captionsList.scrollToPosition(0)
                getInCallBinding().main.captionsList.visibility =
                    if (!isPiPOn()) View.VISIBLE else View.GONE
                stopCaptionFading(hideList = true)
            } else {
                getInCallBinding().main.captionsList.visibility = View.GONE
                stopCaptionFading()
            }
        }

        inCallViewModel.aiChatEnabled.observe(this) { enabled ->
            updateAiChatEnabled(enabled)
        }
    }
}
