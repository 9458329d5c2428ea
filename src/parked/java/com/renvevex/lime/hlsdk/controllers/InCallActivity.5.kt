package com.renvevex.lime.hlsdk.controllers

import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.captions.CaptionsAdapter
import timber.log.Timber

class InCallActivity constructor() : InCallActivityBase(),
    ActionBarState,
    HLInCallDialogFragment.HLInCallDialogListener,
    BackPressListener,
    DocumentSharingListener,
    MainContainerHolder,
    InCallNotificationListener,
    ShareOptionClickListener,
    MergeDialogOwner,
    TelestrationMenuClickListener,
    OptionsMenuListener,
    HangupListener,
    ScreenSharingActivity,
    PiPControllerListener {
    private var oldDocSharingMode: DocSharingMode = DocSharingMode.DOC_SHARING_OFF

    /**
     * Bound to the main looper, so the fade runnable touches views on the UI thread.
     */
    private val mainThreadHandler = Handler(Looper.getMainLooper())

    private val captionsAdapter = CaptionsAdapter()

    // Hides the captions list once the fade delay has passed
    private val captionFadeAwayRunnable = Runnable {
        inCallBinding.main.captionsList.isVisible = false
    }

    /**
     * Always cancels any pending fade first, so at most one fade is queued. With fadeAfterDelay
     * the full 5000 ms delay starts again from now; without it the captions stay visible until the
     * next call.
     */
    private fun stopCaptionFading(fadeAfterDelay: Boolean = false) {
        mainThreadHandler.removeCallbacks(captionFadeAwayRunnable)

        if (fadeAfterDelay) {
            mainThreadHandler.postDelayed(captionFadeAwayRunnable, CAPTIONS_FADE_THRESHOLD)
        }
    }

    private lateinit var inCallViewModel: InCallViewModel

    private fun unselectActionBarButtons() {
        inCallBinding.main.barButtonMainMenu.isSelected = false
        inCallBinding.main.barButtonShare.isSelected = false
        inCallBinding.main.barButtonHangupMenu.isSelected = false
        inCallBinding.main.telestrationSelectedBar.isSelected = false
        inCallBinding.main.barButtonMerge.isSelected = false
        inCallBinding.main.barButtonLiveCaptionsMenu.isSelected = false
    }

    /**
     * Replays the view model's current values onto freshly bound views. Values that are still null
     * are skipped, so those views keep their layout defaults.
     */
    private fun rebindUi() {
        inCallViewModel.onScreenUiState.value?.also {
            updateInCallOnScreenUiState(it)
        }
        inCallViewModel.shouldShowAudioPlusDialog.value?.also {
            updateShouldShowAudioPlusDialog(it)
        }
        inCallViewModel.localRoleType.value?.also {
            updateLocalRoleType(it)
        }
        inCallViewModel.unseenChatCount.value?.also {
            updateUnseenChatCount(it)
        }
        inCallViewModel.unseenAiChatCount.value?.also {
            updateUnseenAiChatCount(it)
        }
        updateMuteIcon()
        inCallViewModel.callQuality.value?.also {
            updateCallQuality(it)
        }

        inCallViewModel.audioPlusSourceSelectionUiState.value?.also {
            updateAudioPlusSourceSelectionUiState(it)
        }
        inCallViewModel.photoMode.value?.also {
            updatePhotoMode(it)
        }

        inCallViewModel.docSharingMode.value?.also {
            // The mode is applied only when it differs from oldDocSharingMode. Because that starts
            // as DOC_SHARING_OFF, an initial OFF value triggers no update.
            if (it != oldDocSharingMode) {
                updateDocSharingMode(it)
            }
        }
        // The resource value only decides whether the update runs; it is not passed along.
        inCallViewModel.docSharingResource.value?.also {
            updateDocSharingResource()
        }
        inCallViewModel.gssResourceTransmissionState.value?.also {
            updateGssResourceTransmissionState(it)
        }

        // A null value counts as false, so the cancel button is hidden until the view model says
        // otherwise.
        updateShouldShowCancelButton(inCallViewModel.shouldShowCancelButton.value == true)

        inCallViewModel.primaryActionBarUiState.value?.also {
            updatePrimaryActionBarUiState(it)
        }
        inCallViewModel.secondaryActionBarUiState.value?.also {
            updateSecondaryActionBarUiState(it)
        }
        inCallViewModel.screenButtonsUiState.value?.also {
            updateScreenButtonsUiState(it)
        }
        inCallBinding.main.screenSharingView.selfScreenSharingView.isVisible =
            inCallViewModel.isSelfScreenSharing.value == true
        inCallBinding.main.captionsList.adapter = captionsAdapter
    }

    private fun updateInCallOnScreenUiState(inCallOnScreenUiState: InCallOnScreenUiState) {
        with(inCallOnScreenUiState) {
            // Overlay controls are hidden whenever PiP is on, whatever the state asks for. The pdf
            // view and document mode buttons are not gated by PiP.
            inCallBinding.main.buttonShareCamera.isVisible = !isPiPOn() && isShareMyCameraShown
            inCallBinding.main.docSharingControls.isVisible =
                !isPiPOn() && docSharingControls.isShown
            inCallBinding.main.recordView.isVisible = !isPiPOn() && recButtonState.isShown
            inCallBinding.main.clearSharedContentButtonHolder.isVisible =
                !isPiPOn() && isClearSharedContentButtonShown
            inCallBinding.main.callQualityButtonContainer.isVisible =
                !isPiPOn() && isOnScreenCallQualityButtonShown
            // isInvisible keeps the pdf view's layout space while hidden.
            inCallBinding.main.pdfView.isInvisible = !docSharingControls.isPdfViewShown
            inCallBinding.main.navigationModeBtn.isVisible = docSharingControls.isNavigationModeButtonShown
            inCallBinding.main.markupModeButton.isVisible = docSharingControls.isMarkupModeButtonShown
            inCallBinding.main.docSharingPageNumber.text = docSharingControls.docSharingPageNumberText
            // This only opens the telestration menu; a false flag leaves an open menu as it is.
            if (isTelestrationMenuShown) {
                showTelestrationMenu()
            }
            inCallBinding.main.recordView.isEnabled = recButtonState.isEnabled
            inCallBinding.main.recordView.isSelected = recButtonState.isOn
            inCallBinding.main.backToLiveVideoButton.isVisible = !isPiPOn() && isBackToLiveVideoShown
        }

        updateAiChatEnabled(inCallViewModel.aiChatEnabled.value == true)
    }

    private fun updateAiChatEnabled(enabled: Boolean) {
        inCallBinding.main.barButtonAiChat.isVisible = enabled
        inCallBinding.main.barButtonAiHelperSeparator.isGone = !enabled

        // Disabling AI chat while it is open pops every back stack entry inclusively and
        // synchronously, not just the AI chat entry.
        if (!enabled && isAiChatOpened()) {
            supportFragmentManager.popBackStackImmediate(
                null, FragmentManager.POP_BACK_STACK_INCLUSIVE
            )
        }
    }

    private fun updateShouldShowAudioPlusDialog(shouldShow: Boolean) {
        // The tag lookup keeps at most one audio-plus dialog shown. Any fragment under this tag
        // must be a DialogFragment, or the cast below throws.
        val fragment = supportFragmentManager.findFragmentByTag(AUDIO_PLUS_FRAGMENT_TAG)

        if (shouldShow) {
            if (fragment == null) {
                val audioPlusFragment = HLInCallDialogFragment.newAudioPlusInstance(
                    getString(R.string.unstable_network_dialog_title),
                    getString(R.string.unstable_network_dialog_message)
                )
                showHlInCallDialogFragment(
                    audioPlusFragment!!,
                    AUDIO_PLUS_FRAGMENT_TAG
                )
            }
        } else if (fragment != null) {
            (fragment as DialogFragment).dismiss()
        }
    }

    private fun updateLocalRoleType(roleType: RoleType) {
        changeToRole(roleType)
        update3dProcessingIcon()
    }

    private fun updateUnseenChatCount(count: Int) {
        // Zero or a negative count hides the badge; the number is shown only when positive.
        if (count > 0) {
            inCallBinding.main.barButtonChatBadge.visibility = View.VISIBLE
            inCallBinding.main.barButtonChatBadge.text = count.toString()
        } else {
            inCallBinding.main.barButtonChatBadge.visibility = View.GONE
        }
    }

    private fun updateUnseenAiChatCount(count: Int) {
        if (count > 0) {
            inCallBinding.main.barButtonAiChatBadge.visibility = View.VISIBLE
            inCallBinding.main.barButtonAiChatBadge.text = count.toString()
        } else {
            inCallBinding.main.barButtonAiChatBadge.visibility = View.GONE
        }
    }

    private fun updateCallQuality(callQuality: HLCallQuality) {
        Timber.d("ANDRSDK-1111 callQuality changed: %s", callQuality.status)
        // In audio-plus mode the call is treated as having its first frame, the merge dialog is
        // closed, and the button offers to retry video. Any other status turns off the unstable
        // network dialog and offers a return to audio-plus.
        if (callQuality.status == HLCallQuality.Status.AUDIO_PLUS) {
            onFirstFrameReady(FirstFrameReadyEvent())
            hideHlInCallDialogFragment(MERGE_FRAGMENT_TAG)
            inCallBinding.main.callQualityButton.setText(R.string.retry_video_connection)
        } else {
            inCallViewModel.disabledUnstableNetworkDialog()
            inCallBinding.main.callQualityButton.setText(R.string.return_to_audio_plus)
        }
    }

    companion object {
        private const val MERGE_FRAGMENT_TAG = "merge"
        private const val AUDIO_PLUS_FRAGMENT_TAG = "audio_plus_mode_tag"

        private const val CAPTIONS_FADE_THRESHOLD: Long = 5000 // milliseconds
    }
}
