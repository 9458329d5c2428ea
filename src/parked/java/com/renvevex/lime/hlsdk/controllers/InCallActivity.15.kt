package com.renvevex.lime.hlsdk.controllers

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.gss.models.state.HLCallQuality
import com.renvevex.libballyhooj.gss.models.state.ShareMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PiPActivityController
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingService
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingServiceStatus
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.setMargins
import com.renvevex.lime.hlsdk.misc.extensions.setTextSizeDimen
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.views.RenderFrameLayout
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationColor
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class InCallActivity : InCallActivityBase(), ActionBarState,
        HLInCallDialogFragment.HLInCallDialogListener, BackPressListener, DocumentSharingListener, MainContainerHolder, InCallNotificationListener,
        ShareOptionClickListener, MergeDialogOwner, TelestrationMenuClickListener, OptionsMenuListener, HangupListener, ScreenSharingActivity, PiPControllerListener {

    private lateinit var inCallViewModel: InCallViewModel
    private var inCallActionTelestrationMenu: InCallActionsForTelestrationMenu? = null
    private var isGoingToMiniView = false
    private lateinit var renderFrame : RenderFrameLayout
    private var renderSurface: RenderSurfaceView? = null

    private lateinit var pipController: PiPActivityController

    /**
     * The capture result is handed to the screen sharing service, not used here. The service is
     * started first. The task is resumed only after the activity is resumed again and the service
     * reports READY.
     */
    private val requestScreenCapture: ActivityResultLauncher<Intent> = startForScreenSharingActivityResult { resultCode, data ->
        getScreenSharingController()?.setUiListener(null)
        val newIntent = Intent(this, ScreenSharingService::class.java)
        newIntent.action = ScreenSharingService.START_ACTION
        // The platform requires a service started this way to enter the foreground shortly after
        // start.
        this.startForegroundService(newIntent)

        // The controller is read once here so the coroutine uses the same instance that the
        // service intent was started for.
        val controller = getScreenSharingController()
        // This block runs only while the activity is at least RESUMED and is cancelled if the
        // activity is destroyed first. In that case the capture result is never passed on.
        lifecycleScope.launchWhenResumed {
            val status = controller?.awaitServiceBinding(newIntent)
            val task = controller?.localCaptureRequestIntent()

            // Both a pending capture task and a READY service are required. Otherwise resultCode
            // and data are logged and dropped.
            if (task != null && status == ScreenSharingServiceStatus.READY) {
                task.resume(resultCode, data)
                Timber.d("onScreenSharingServiceReady")
            } else {
                Timber.d("onCaptureRequestGiven or onScreenSharingServiceReady is null! Cannot resume capture!")
            }
        }
    }

    override fun onWhiteboard() {
        EventBus.getDefault().post(AnalyticsEvent("Whiteboard"))
        // A 160x90 bitmap gives a 16:9 aspect ratio (160 / 90 = 1.78). It is filled white as the
        // whiteboard background.
        val image = Bitmap.createBitmap(160,90, Bitmap.Config.ARGB_8888)
        Canvas(image).drawColor(Color.WHITE)
        // The current share mode is exited before the whiteboard share starts.
        inCallViewModel.exitFromCurrentShareMode()
        startGHoP(image, ShareMode.Whiteboard)
    }

    override fun onFaceToFaceChosen() {
        inCallViewModel.startFaceToFaceMode()
    }

    override fun onDismiss() {
        unselectActionBarButtons()
    }

    override fun getCameraArray() : Array<String> {
        return getCameraController()?.getCameraArrayForMerge() ?: arrayOf()
    }

    override fun getActiveCamera() : Int {
        return getCameraController()?.getActiveCameraForMerge() ?: 0
    }

    override fun chooseCamera(position: Int) {
        getCameraController()?.swapToCameraForMerge(position)
    }

    override fun onParticipantChosen(participant: StateParticipant) {
        // Precondition: a fragment tagged "share" is attached. The non-null cast throws otherwise.
        val dialog = supportFragmentManager.findFragmentByTag("share") as DialogFragment
        dialog.dismiss()

        val participantId = participant.participantId
        inCallViewModel.onShareParticipantLiveView(participantId)
    }

    override fun onShareKnowledge() {
        EventBus.getDefault().post(AnalyticsEvent("ShareQuickKnowledge"))
        inCallViewModel.selectKnowledgeForShare()
    }

    override fun onShareScreen() {
        // A null LiveData value counts as not sharing.
        if (inCallViewModel.isSelfScreenSharing().value == true) {
            showToast(R.string.already_sharing_your_screen)
        } else {
            EventBus.getDefault().post(AnalyticsEvent("Share Screen"))
            val controller = getScreenSharingController()
            // With no screen sharing controller, the request does nothing.
            if (controller != null) {
                requestScreenCapture.launch(controller.screenShareIntent)
            }
        }
    }

    override fun onColorSelected(color: TelestrationColor) {
        EventBus.getDefault().post(AnalyticsEvent(color.colorName))
        inCallViewModel.setTelestrationColor(color)
    }

    override fun onPinSelected() {
        EventBus.getDefault().post(AnalyticsEvent("2DPinOnOff"))
        setTelestrationTool(TelestrationTool.PIN)
    }

    override fun onPenSelected() {
        EventBus.getDefault().post(AnalyticsEvent("PencilOnOff"))
        setTelestrationTool(TelestrationTool.PEN)
    }

    override fun onArrowSelected() {
        EventBus.getDefault().post(AnalyticsEvent("ArrowOnOff"))
        setTelestrationTool(TelestrationTool.ARROW)
    }

    override fun onTelestrationMenuDismissed() {
        inCallViewModel.hideTelestrationMenu()
        inCallActionTelestrationMenu = null
    }

    override fun onDebugSelected(selected: Boolean) {
        if (selected) {
            showDebugStats()
        } else {
            findViewById<View>(R.id.in_call_stats_view).visibility = View.GONE
        }
    }

    override fun onFlashLightSelected(selected: Boolean) {
        EventBus.getDefault().post(AnalyticsEvent("Torch"))
        // The flashlight state is logged before the new state is applied, so the log shows the
        // state prior to the touch.
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "user touched flashlight & current state: ${getCameraController()?.isFlashlightOn()}")
        inCallViewModel.setFlashlightOn(selected)
    }

    override fun onMinimizeCall() {
        // The flag makes repeated minimize requests pause, notify and finish only once. It is
        // never reset in this instance.
        if (!isGoingToMiniView) {
            Timber.d("onMinimizeCall")
            isGoingToMiniView = true
            // Rendering is paused before the view model is told and the activity finishes.
            renderSurface?.onPause()
            inCallViewModel.onMinimizeCall()
            finish()
        }
    }

    override fun onCallQualitySelected(callQuality: HLCallQuality.Status) {
        EventBus.getDefault().post(AnalyticsEvent("CallQuality"))
        inCallViewModel.setCallQuality(callQuality)
    }

    override fun onLeaveCall() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        Timber.d("onHangup")
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched YES to confirm hangup.")
        // This posts the same analytics event and end reason as onExitCall.
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    override fun onEndCallForAll() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallForAll"))
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched END_CALL_FOR_ALL to confirm hangup.")
        showEndCallForAllDialog()
    }

    override fun onCancelEndCall() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallNo"))
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched NO to cancel hangup.")
    }

    override fun onExitCall() {
        EventBus.getDefault().post(AnalyticsEvent("EndCallYes"))
        inCallViewModel.sendUserLogEvent(LogLevel.INFO, "user touched YES to confirm hangup.")
        endCall(CallEndReason.LOCAL_HUNGUP, false)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        Timber.d("onPictureInPictureModeChanged: $isInPictureInPictureMode")
        // The UI is only restored while the activity is in CREATED state, that is, stopped. It
        // always returns to the full-screen layout, whatever the new PiP mode is.
        if (lifecycle.currentState == Lifecycle.State.CREATED) {
            updateUiForPip(false)
        }
    }

    private fun updateUiForPip(isInPictureInPictureMode: Boolean) {
        // Below API 26 this method changes nothing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val views = getPipDependentViews()
            for (view in views) {
                if (isInPictureInPictureMode) {
                    view.hide()
                } else {
                    view.show()
                }
            }

            // The PiP view inside the render frame is shown only outside PiP mode.
            renderFrame.setShowPiPView(!isInPictureInPictureMode)

            inCallBinding.main.screenSharingView.nowScreenSharingLabel.setTextSizeDimen(
                if (isInPictureInPictureMode)
                    R.dimen.screen_sharing_label_pip_text_size
                else
                    R.dimen.screen_sharing_label_text_size)

            inCallBinding.main.screenSharingView.nowScreenSharingLabel.setMargins(
                top = resources.getDimensionPixelSize(
                    if (isInPictureInPictureMode)
                        R.dimen.screen_sharing_label_pip_top_offset
                    else
                        R.dimen.screen_sharing_label_top_offset)
            )

            // In face-to-face mode the renderer streams are refreshed after the layout change.
            if (getLocalRoleType() == RoleType.FACE_TO_FACE) {
                updateRendererParticipantStreams()
            }
        }
    }

    override fun toggleMicControl() {
        Timber.d("PiP control: toggleMicControl")
        // Passing null means no view is tied to this mute toggle.
        onMute(null)
    }

    override fun toggleCameraControl() {
        Timber.d("PiP control: toggleCameraControl")
        onButtonCameraToggleSelected()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        pipController.onLeaveScreen()
    }

    /**
     * These views are hidden in PiP and shown again outside it. A view listed here gets both
     * treatments.
     */
    private fun getPipDependentViews() : Array<View> {
        val bar = inCallBinding.main.barPrimary
        val bar2 = inCallBinding.main.barSecondary
        val stopScreenSharing = inCallBinding.main.screenSharingView.stopScreenSharingButton
        val myCamera = inCallBinding.main.videoSourcePreview.getShareMyCameraButton()
        val moreShareOptions = inCallBinding.main.videoSourcePreview.getMoreShareOptions()
        return arrayOf(bar, bar2, stopScreenSharing, myCamera, moreShareOptions)
    }

    override fun getActivity(): ComponentActivity {
        return this
    }

    override fun onScreenSharingStarted() {
        inCallViewModel.onScreenSharingStarted()
    }

    override fun onScreenSharingStopped() {
        inCallViewModel.onScreenSharingStopped()
    }
}
