package com.renvevex.lime.hlsdk.controllers

import android.graphics.drawable.AnimatedStateListDrawable
import android.text.Html
import android.text.TextUtils
import android.view.View
import com.shockwave.pdfium.PdfiumCore
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.DocSharingMode
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.AudioPlusSourceSelectionUiState
import com.renvevex.lime.hlsdk.controllers.state.AudioPlusSourceSelectionStateProcessor.SourceSelectionTextMode
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.AnimUtils
import com.renvevex.lime.hlsdk.misc.PictureManager
import com.renvevex.lime.hlsdk.models.gss.GssResourceTransmissionState
import com.renvevex.lime.hlsdk.models.gss.events.FirstFrameReadyEvent
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationDismissType
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationKillEvent
import timber.log.Timber

class InCallActivity : InCallActivityBase(), ActionBarState, HLInCallDialogFragment.HLInCallDialogListener, BackPressListener, DocumentSharingListener, MainContainerHolder, InCallNotificationListener, ShareOptionClickListener, MergeDialogOwner, TelestrationMenuClickListener, OptionsMenuListener, HangupListener, ScreenSharingActivity, PiPControllerListener {
   
  private lateinit var inCallViewModel: InCallViewModel
  private lateinit var pdfiumCore: PdfiumCore

  private lateinit var gestureRouter: GestureRouter

  private lateinit var inCallNotificationManager: InCallNotificationManager
  /**
   * Starts as off, so the first non-off mode seen counts as sharing having just started. It is
   * overwritten at the end of updateDocSharingMode.
   */
  private var oldDocSharingMode = DocSharingMode.DOC_SHARING_OFF




  private var isTelestrationOn: Boolean = false




  private fun updateAudioPlusSourceSelectionUiState(stateMachine: AudioPlusSourceSelectionUiState) {
    Timber.d(">>>>showAudioPlusSourceSelectionDialog changed: %s", stateMachine)
    // Hidden in PiP and for the receiver role.
    inCallBinding.main.apChooseDocument.visibility = if (!isPiPOn() && inCallViewModel.getLocalRoleType().value != RoleType.RECEIVER) View.VISIBLE else View.GONE
    // Exactly one solid and one stroke button are visible, and the solid one marks the primary
    // action. PiP hides both.
    if (stateMachine.isTakePhotoPrimaryButton()) {
      inCallBinding.main.apChoosePhotoSolid.visibility = View.GONE
      inCallBinding.main.apChoosePhotoStroke.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
      inCallBinding.main.apTakePhotoSolid.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
      inCallBinding.main.apTakePhotoStroke.visibility = View.GONE
    } else {
      inCallBinding.main.apChoosePhotoSolid.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
      inCallBinding.main.apChoosePhotoStroke.visibility = View.GONE
      inCallBinding.main.apTakePhotoSolid.visibility = View.GONE
      inCallBinding.main.apTakePhotoStroke.visibility = if (isPiPOn()) View.GONE else View.VISIBLE
    }

    if (stateMachine.isShown()) {
      inCallBinding.main.apSourceSelectionDialog.visibility = View.VISIBLE
      inCallBinding.main.noSharedContentFrame.visibility = View.VISIBLE
      if (stateMachine.isBackgroundTransparent()) {
        inCallBinding.main.noSharedContentFrame.alpha = 0.5f
        inCallBinding.main.noSharedContentFrame.setOnClickListener { view -> inCallViewModel.closeAudioPlusResourceSelectionUi() }
      } else {
        inCallBinding.main.noSharedContentFrame.alpha = 1f
        inCallBinding.main.noSharedContentFrame.setOnClickListener(null)
      }
      // Returns true, so every touch on the frame is consumed and never reaches views underneath.
      // With an opaque background, touches are swallowed with no action. The lambda captures this
      // call's state, and a later call while shown replaces it.
      inCallBinding.main.noSharedContentFrame.setOnTouchListener { view, motionEvent ->
        if (stateMachine.isBackgroundTransparent()) {
          // Fires the click listener set above, which closes the selection UI, before the return
          // button is shown.
          view.performClick()
          inCallViewModel.showReturnBtn()
        }
        true
      }
    } else {
      // INVISIBLE rather than GONE keeps the dialog's layout space.
      inCallBinding.main.apSourceSelectionDialog.visibility = View.INVISIBLE
      if (stateMachine.isShowNoSharedContentFrame()) {
        inCallBinding.main.noSharedContentFrame.alpha = 1f
        inCallBinding.main.noSharedContentFrame.setOnClickListener(null)
        inCallBinding.main.noSharedContentFrame.visibility = View.VISIBLE
      } else {
        inCallBinding.main.noSharedContentFrame.visibility = View.INVISIBLE
      }
    }
    inCallBinding.main.apStartVideo.visibility = if (isPiPOn() || !stateMachine.isShowStartVideoButtonShown()) View.GONE else View.VISIBLE

    val receiverName = inCallViewModel.receiverName
    when (stateMachine.getSourceSelectionTextMode()) {
      SourceSelectionTextMode.AUDIO_PLUS_OFF_HELPER -> {
        // With no receiver name, this shows the same text as the camera-disabled receiver case.
        if (receiverName != null) {
          inCallBinding.main.apSourceSelectionText.text = getString(R.string.ap_mode_off_helper, receiverName)
        } else {
          inCallBinding.main.apSourceSelectionText.text = getString(R.string.ap_mode_off_receiver_camera_disabled)
        }
      }
      SourceSelectionTextMode.AUDIO_PLUS_ON_HELPER -> {
        if (inCallViewModel.receiverName != null) {
          inCallBinding.main.apSourceSelectionText.text = Html.fromHtml(getString(R.string.ap_mode_on_helper))
        } else {
          inCallBinding.main.apSourceSelectionText.text = getString(R.string.ap_mode_off_receiver_camera_disabled)
        }
      }
      SourceSelectionTextMode.AUDIO_PLUS_OFF_RECEIVER -> {
        val resId = if (stateMachine.isCameraDisabled()) R.string.ap_mode_off_receiver_camera_disabled else R.string.ap_mode_off_receiver
        inCallBinding.main.apSourceSelectionText.setText(resId)
      }
      SourceSelectionTextMode.AUDIO_PLUS_ON_RECEIVER -> {
        val resId = R.string.ap_mode_on_receiver
        inCallBinding.main.apSourceSelectionText.setText(resId)
      }
      else -> {}
    }
  }

  private fun updatePhotoMode(photoMode: PhotoMode) {
    when (photoMode) {
      PhotoMode.PHOTO_MODE_OFF -> {
        exitPhotoMode(inCallViewModel.lastPhotoMode)
      }
      PhotoMode.PHOTO_MODE_FREEZE, PhotoMode.PHOTO_MODE_GHOP -> {
        updateImageTypes()
        // Handled as if a first frame had arrived, so the view refreshes with the new image.
        onFirstFrameReady(FirstFrameReadyEvent())
      }
      else -> {}
    }
    // Stored only after handling, so exitPhotoMode receives the mode being left, not
    // PHOTO_MODE_OFF.
    inCallViewModel.lastPhotoMode = photoMode
  }

  private fun updateDocSharingMode(docSharingMode: DocSharingMode) {
    if (docSharingMode == DocSharingMode.DOC_SHARING_OFF) {
      // Gets the previous mode, which is still unchanged because oldDocSharingMode is only updated
      // afterwards.
      exitDocSharingMode(oldDocSharingMode)
    } else {
      if (oldDocSharingMode == DocSharingMode.DOC_SHARING_OFF && !inCallViewModel.isCurrentUserDocSharingPresenter()) {
        inCallNotificationManager.showInCallNotification(getString(R.string.startDocShare), NotificationColorType.INFO)
      }

      inCallViewModel.setPhotoTransformMatrixFromGSS()

      if (docSharingMode == DocSharingMode.NAVIGATION_MODE) {
        gestureRouter.disableTelestration()
        // Page 1 is uploaded only by the presenter, only on the switch from off, and only while
        // the session is still at page 0. Any other entry into navigation mode keeps the current
        // page.
        if (oldDocSharingMode == DocSharingMode.DOC_SHARING_OFF && inCallViewModel.isCurrentUserDocSharingPresenter() && inCallViewModel.gssSessionState.docSharingCurrentPage == 0) {
          try {
            inCallViewModel.documentUploadPage(1,
              PictureManager.getInstance().getDocumentPage(1, this, pdfiumCore, inCallViewModel.pdfUri, inCallViewModel.pdfPassword))
          } catch (e: IllegalStateException) {
            Timber.e(e, "couldn't open file")
            // A document that cannot be opened ends doc sharing rather than leaving an empty
            // session.
            inCallViewModel.documentExit()
          }
        }
      } else if (docSharingMode == DocSharingMode.MARKUP_MODE) {
        // Markup mode restores telestration only if it was on, since navigation mode always
        // disables it.
        if (isTelestrationOn) gestureRouter.enableTelestration()
        if (inCallViewModel.hasCurrentDocSharingPage()) showMarkupModeMessage()
      }
      update3dProcessingIcon()
    }
    oldDocSharingMode = docSharingMode
  }

  private fun updateDocSharingResource() {
    if (inCallViewModel.isDocSharing()) {
      updateImageTypes()
      onFirstFrameReady(FirstFrameReadyEvent())
    }
  }

  private fun updateGssResourceTransmissionState(gssResourceTransmissionState: GssResourceTransmissionState) {
    var message = when (gssResourceTransmissionState.mimeType) {
      GssResourceTransmissionState.MimeType.VIDEO -> getString(R.string.SENDING_VIDEO)
      GssResourceTransmissionState.MimeType.DOCUMENT -> getString(R.string.SENDING_DOCUMENT)
      else -> getString(R.string.SENDING_PHOTO)
    }
    Timber.d("ANDRSDK-761 on GssResourceTransmissionState updated:\n%s", gssResourceTransmissionState)
    // Stays empty if no participant's userId, compared as a string, matches the owner. If several
    // match, the last one wins.
    var owner = ""
    inCallViewModel.participants.forEach {
      if (TextUtils.equals(it.userId.toString(), gssResourceTransmissionState.owner)) {
        owner = it.name
      }
    }
    // Downloading always uses the receiving-photo text, even for video or document transfers.
    if (gssResourceTransmissionState.direction == GssResourceTransmissionState.Direction.DOWNLOADING) {
      message = getString(R.string.RECEIVING_PHOTO, owner)
    }
    // The permanent notification is raised only at 0% of an active transfer. Later updates only
    // move the progress bar.
    if (gssResourceTransmissionState.isTransmitting() && gssResourceTransmissionState.percentComplete == 0) {
      inCallNotificationManager.showInCallNotification(
        message,
        NotificationColorType.INFO,
        NotificationDismissType.PERMANENT,
        NotificationKillEvent.TRANSMITTING_PHOTO_OR_DOCUMENT)
    }
    // The flag passed is true once transmission is no longer active.
    inCallNotificationManager.changeProgressBar(gssResourceTransmissionState.percentComplete, !gssResourceTransmissionState.isTransmitting())
  }

  private fun updateShouldShowScreenCapture(showScreenCapture: Boolean) {
    if (showScreenCapture) {
      val animationDrawable: AnimatedStateListDrawable? = AnimUtils.createScreenCaptureAnimation(this)
      // If no animation is created, the existing background is kept.
      if (animationDrawable != null) {
        inCallBinding.main.onScreenButtonScreenCapture.background = animationDrawable
      }
    }
    inCallBinding.main.onScreenButtonScreenCapture.visibility = if (isPiPOn() || !showScreenCapture) View.GONE else View.VISIBLE
  }

  private fun updateShouldShowCancelButton(shouldShow: Boolean) {
    inCallBinding.main.uploadCancelButton.visibility = if (shouldShow) View.VISIBLE else View.GONE
  }

}
