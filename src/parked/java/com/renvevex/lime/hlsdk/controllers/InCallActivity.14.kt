package com.renvevex.lime.hlsdk.controllers

import android.content.pm.ServiceInfo
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.libballyhooj.gss.models.state.Feature
import com.renvevex.libballyhooj.gss.models.state.PhotoMode
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.misc.NotificationUtil
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.events.DisabledFeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.FeaturesUpdatedEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionAlertEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.TelestrationColor
import com.renvevex.lime.hlsdk.views.TelestrationTool
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import java.util.Optional
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class InCallActivity :
    InCallActivityBase(),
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
    private lateinit var inCallViewModel: InCallViewModel

    private var isShowDebugStats = false
    private lateinit var inCallNotificationManager: InCallNotificationManager
    private lateinit var gestureRouter: GestureRouter

    private var renderSurface: RenderSurfaceView? = null

    var service: InCallService? = null

    private var oldRoleType: RoleType? = null

    private var timeoutWarningDialog: AlertDialog? = null

    private var waitingAloneDialog: AlertDialog? = null

    private var imageSourceDialog: AlertDialog? = null

    private var toast: Toast? = null
    private var disabledFeaturesMessageShown = false

    /**
     * Updates the UI for the new role of the current user so that the correct screen elements
     * are visible.
     */
    private fun changeToRole(newRoleType: RoleType) {
        // Only a helper keeps the merge dialog open.
        if (newRoleType != RoleType.HELPER) {
            (supportFragmentManager.findFragmentByTag("merge")
                    as HLInCallDialogFragment?)?.let {
                it.dismiss()
            }
        }

        // This records the role held by the view model at this point, before any of the UI below
        // is changed.
        oldRoleType = inCallViewModel.localRoleType.value

        // No telestration in Face to Face mode.
        if (newRoleType == RoleType.FACE_TO_FACE) {
            // Leaving photo mode and closing the dialogs make sure no photo or PDF interaction
            // stays open in a role without telestration.
            gestureRouter.onNewRoleDoesNotSupportTelestration()
            // Leave photo mode and close the image source and PDF password dialogs if they are open.
            togglePhotoMode(false)
            inCallViewModel.resetPhotoTransformMatrix(false)
            imageSourceDialog?.dismiss()
            pdfPasswordDialog?.dismiss()
        }

        // The video source preview is only shown in SOURCE_PREVIEW mode.
        getInCallBinding()
            .main
            .videoSourcePreview
            .visibility = if (newRoleType == RoleType.SOURCE_PREVIEW) View.VISIBLE else View.GONE

        updateRenderFrame()
        updateImageTypes()
        // Update default color for new role type.
        inCallViewModel.localRoleType.value?.let { switchDefaultColor(it) }
    }

    /**
     * Logs the updated features and refreshes the image types of the render surface.
     */
    @Subscribe
    fun handleFeaturesUpdatedEvent(event: FeaturesUpdatedEvent) {
        Timber.d("received updated features list: %s", event.features)
        updateImageTypes()
    }

    /**
     * If there are any [Feature] that are disabled for the current user's role, they need to update to benefit from
     * the associated feature. The other role that causes these [Feature] to display as disabled need to update as well.
     *
     * Only one such message will show per In Call activity instance.
     */
    @Subscribe
    fun handleDisabledFeaturesUpdatedEvent(event: DisabledFeaturesUpdatedEvent) {
        Timber.d("received updated disabled features list: %s", event.disabledFeatures)
        // disabledFeaturesMessageShown is set only when a message is actually shown. If neither
        // upgrade check passes, a later event can still show one. The current-user check is tested
        // first and uses a blocking dialog, while the other-user case uses an in-call
        // notification.
        if (event.disabledFeatures.isNotEmpty() && !disabledFeaturesMessageShown) {
            if (inCallViewModel.shouldShowCurrentUserNeedsUpgradeMessage()) {
                Timber.d("current user needs to upgrade")
                disabledFeaturesMessageShown = true
                alertDialog(
                    resources.getString(android.R.string.dialog_alert_title),
                    resources.getString(R.string.this_client_out_of_date),
                )
            } else if (inCallViewModel.shouldShowOtherUserNeedsUpgradeMessage()) {
                Timber.d("other user needs to upgrade")
                disabledFeaturesMessageShown = true
                inCallNotificationManager.showInCallNotification(
                    getString(R.string.other_client_out_of_date),
                    NotificationColorType.ALERT,
                )
            }
        }
    }

    /**
     * Use the GssSessionAlert event to trigger an alert dialog presentation
     */
    @Subscribe
    fun handleGssSessionAlertEvent(event: GssSessionAlertEvent) {
        alertDialog(
            resources.getString(android.R.string.dialog_alert_title),
            event.message,
        )
    }

    /**
     * Updates the image types on the service for the current [renderSurface].
     */
    private fun updateImageTypes() {
        renderSurface?.let {
            service?.updateImageTypesForRenderSurface(it)
        }
    }

    // if the caller’s role is “receiver”, the default pen color is red
    // if the role is “observer” the default pen color is blue
    // if the role is “helper” the default pen color is yellow
    private var hasSetDefaultColor = false
    private fun switchDefaultColor(role: RoleType) {
        // The default pen color is applied only once per activity. FACE_TO_FACE and SOURCE_PREVIEW
        // do not use up the flag, so a later telestration role still gets its default. After that,
        // role changes keep the current tool and color.
        if (!hasSetDefaultColor && role != RoleType.FACE_TO_FACE && role != RoleType.SOURCE_PREVIEW) {
            when (role) {
                RoleType.RECEIVER -> gestureRouter.setToolAndColor(
                    TelestrationTool.PEN,
                    TelestrationColor.RED
                )
                RoleType.OBSERVER -> gestureRouter.setToolAndColor(
                    TelestrationTool.PEN,
                    TelestrationColor.BLUE
                )
                RoleType.HELPER -> gestureRouter.setToolAndColor(
                    TelestrationTool.PEN,
                    TelestrationColor.YELLOW
                )
                else -> {}
            }
            hasSetDefaultColor = true
        }
    }

    fun toggleLocalFreeze() {
        // This only records the photo mode. No freeze is started from here.
        inCallViewModel.lastPhotoMode = PhotoMode.PHOTO_MODE_FREEZE
    }

    fun onErrorCapturingFrozenImage() {
        showToast(R.string.error_saving_image)
        // After a capture fails, photo mode is exited so the UI does not stay in a frozen state
        // without an image.
        inCallViewModel.exitPhotoMode()
    }

    fun onLocalFieldUnfrozen() {
        updateImageTypes()
        inCallNotificationManager.showInCallNotification(
            getString(R.string.imageUnfrozenHeader),
            NotificationColorType.INFO,
        )
    }

    /**
     * End the call. Cleanup resources and call finish.
     */
    fun endCall(
        reason: CallEndReason,
        endForAll: Boolean,
    ) {
        Timber.d("endCall")
        // The surface is paused and cleared before leaving the session, so updateImageTypes does
        // nothing from this point on.
        renderSurface?.onPause()
        renderSurface = null
        // The reason argument is not forwarded; the view model always receives LOCAL_HUNGUP here,
        // and endForAll is passed through unchanged.
        inCallViewModel.leaveVideoSessionFromInCallActivity(CallEndReason.LOCAL_HUNGUP, endForAll)
        finish()
    }

    override fun isShowingDebugStats(): Boolean {
        return isShowDebugStats
    }

    override fun getCurrentTelestrationColor(): TelestrationColor {
        return gestureRouter.color
    }

    override fun getCurrentTelestrationTool(): TelestrationTool {
        return gestureRouter.tool
    }

    override fun isTelestrationEnabled(): Boolean {
        return gestureRouter.isTelestrationEnabled
    }

    /**
     * Checks whether the gss session contains any disabled features and handles them if they exist.
     */
    private fun checkForDisabledFeatures() {
        Timber.d("ANDR-854 disabledFeatures: %s", inCallViewModel.gssSessionState.disabledFeatures)
        // This goes through the event handler so that the rule of one message per activity also
        // covers this path. An empty list shows nothing.
        Optional.ofNullable(inCallViewModel.gssSessionState)
            .map { it.disabledFeatures }
            .ifPresent { disabledFeatures ->
                if (disabledFeatures.isNotEmpty()) {
                    handleDisabledFeaturesUpdatedEvent(DisabledFeaturesUpdatedEvent(disabledFeatures))
                }
            }
    }

    override fun hideMainContent() {
        // INVISIBLE keeps the container's layout space, so showing it again does not move the
        // surrounding views.
        getInCallBinding().mainFragmentContainer.visibility = View.INVISIBLE
    }

    override fun showMainContent() {
        getInCallBinding().mainFragmentContainer.visibility = View.VISIBLE
    }

    /**
     * Shows a toast. The previously shown toast is cancelled before a new one is shown.
     */
    private fun showToast(
        msg: Int,
        subString: String? = null,
    ) {
        // The previous toast is cancelled even while the activity is finishing, but no new toast
        // is created in that state.
        toast?.cancel()
        if (!isFinishing) {
            toast =
                Toast.makeText(
                    this,
                    if (subString != null) getString(msg, subString) else getString(msg),
                    Toast.LENGTH_LONG,
                )
            toast?.show()
        }
    }

    private fun showWaitingAloneDialog() {
        // The dialog is built once and kept, so later calls show the same instance again.
        if (waitingAloneDialog == null) {
            waitingAloneDialog = MaterialAlertDialogBuilder(this)
                // TODO: Localization
                .setMessage("Waiting for someone to join the call")
                .setPositiveButton(R.string.hangup_menu_leave_call) { _, _ ->
                    onLeaveCall()
                }
                .setNegativeButton(R.string.minimize_call) { _, _ ->
                    onMinimizeCall()
                }
                .setNeutralButton(R.string.waiting_alone_dialog_dismiss) { _, _ ->
                    inCallViewModel.onWaitingAloneDialogDismissed()
                }
                .create()
        }

        waitingAloneDialog?.show()
    }

    /**
     * The dialog is built and shown only once. Later calls with a new remainingTime only rewrite
     * the message on the open dialog.
     */
    private fun showTimeoutWarningDialog(remainingTime: Int) {
        if (timeoutWarningDialog == null) {
            // The waiting-alone dialog is closed first so that the two dialogs never show
            // together.
            if (waitingAloneDialog?.isShowing == true) {
                waitingAloneDialog?.dismiss()
            }

            timeoutWarningDialog = MaterialAlertDialogBuilder(this)
                .setTitle(R.string.waiting_alone_time_out_title)
                .setMessage(getString(R.string.waiting_alone_time_out_message, remainingTime))
                .setCancelable(false)
                .setPositiveButton(R.string.waiting_alone_time_out_extend) { _, _ ->
                    inCallViewModel.extendSession()
                }
                .setNegativeButton(R.string.hangup_menu_leave_call) { _, _ ->
                    onLeaveCall()
                }
                .create()

            timeoutWarningDialog?.show()
        } else {
            timeoutWarningDialog?.setMessage(
                getString(R.string.waiting_alone_time_out_message, remainingTime))
        }
    }

    private fun startInCallServiceForeground() {
        // From Android R the service is started with an explicit type built from the granted
        // permissions. Older versions take no type argument.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            val type = getForegroundServiceType()
            if (type > 0) {  // No service type without camera or microphone permission
                // NOTIFICATION_ID is the same in both branches, so the in-call notification always
                // uses one slot.
                service?.startForeground(
                    NOTIFICATION_ID,
                    NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
                    type,
                )
            }
        } else {
            service?.startForeground(
                NOTIFICATION_ID,
                NotificationUtil.buildInCallNotification(this, appNameRepository.appName),
            )
        }
    }

    /**
     * Returns a bit mask of the granted media types, such as CAMERA or MICROPHONE when both are
     * granted, or -1 when neither is granted. Callers must treat any value of zero or less as
     * meaning no type.
     */
    private fun getForegroundServiceType(): Int {
        val hasCameraPermission = PermissionsUtil.checkCameraPermission(this)
        val hasMicPermission = PermissionsUtil.checkMicrophonePermission(this)
        return if (hasCameraPermission) {
            if (hasMicPermission) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            }
        } else if (hasMicPermission) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            -1
        }
    }

    private fun bindWithService(activity: InCallActivity) {
        // This does nothing until the service is set. Either controller may be null and is then
        // skipped.
        service?.let {
            it.cameraController?.bindInCallActivity(activity)
            it.screenSharingController?.bindActivity(activity)
        }
    }

    private companion object {
        private const val NOTIFICATION_ID = 4
    }

    private var pdfPasswordDialog: AlertDialog? = null

    override fun onPermanentNotificationDismissed() {
        inCallViewModel.resetRecordingButtonPosition()
    }

    override fun onPermanentNotificationShowed() {
        inCallViewModel.moveRecordingButtonPosition()
    }

    override fun onTakePhoto() {
        // Analytics.
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))

        takePhoto()
    }

    override fun onGHoPChosen() {
        // Analytics.
        EventBus.getDefault().post(AnalyticsEvent("GiveHelpOnPhoto"))

        // This posts the same analytics name as onTakePhoto, so the two photo sources are not told
        // apart in analytics.
        chooseExistingImage(this)
    }

    override fun onGHoDChosen() {
        // Analytics.
        EventBus.getDefault().post(AnalyticsEvent("DocumentSharing"))

        onDocumentSharing()
    }
}
