package com.renvevex.lime.hlsdk.controllers

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.controllers.pip.PiPActivityController
import com.renvevex.lime.hlsdk.controllers.pip.PiPControllerListener
import com.renvevex.lime.hlsdk.controllers.screenSharing.ScreenSharingActivity
import com.renvevex.lime.hlsdk.events.AnalyticsEvent
import com.renvevex.lime.hlsdk.events.NewSubscriberEvent
import com.renvevex.lime.hlsdk.fragments.HLInCallDialogFragment
import com.renvevex.lime.hlsdk.message.ai.AiChatBoxFragment
import com.renvevex.lime.hlsdk.message.gss.ChatBoxFragment
import com.renvevex.lime.hlsdk.misc.AnimUtils
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockAcquiredEvent
import com.renvevex.lime.hlsdk.models.gss.events.PhotoLockDeniedEvent
import com.renvevex.lime.hlsdk.services.InCallService
import com.renvevex.lime.hlsdk.views.GestureRouter
import com.renvevex.lime.hlsdk.views.RenderSurfaceView
import com.renvevex.lime.hlsdk.views.actionbar.ActionBarState
import com.renvevex.lime.hlsdk.views.incallnotification.NotificationColorType
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * This tag both locates the chat fragment and lets a second tap on the chat button close it.
 */
private const val CHAT_BOX_TAG = "ChatBoxFragment"

private const val AI_CHAT_BOX_TAG = "AiChatBoxFragment"

class InCallActivity : InCallActivityBase(), ActionBarState, HLInCallDialogFragment.HLInCallDialogListener,
    BackPressListener, DocumentSharingListener, MainContainerHolder, InCallNotificationListener, ShareOptionClickListener, MergeDialogOwner, TelestrationMenuClickListener, OptionsMenuListener, HangupListener, ScreenSharingActivity,
    PiPControllerListener {

    /**
     * Notification manager for showing in-call notifications.
     */
    private lateinit var inCallNotificationManager: InCallNotificationManager

    /**
     * The gesture router.
     */
    private lateinit var gestureRouter: GestureRouter

    /**
     * In-call service
     */
    private var service: InCallService? = null

    /**
     * Shared View Model.
     */
    private lateinit var inCallViewModel: InCallViewModel

    /**
     * Service connection to manage service.
     */
    private val inCallServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(name: ComponentName?) {
            Timber.v("onServiceDisconnected")
            // With no connected service there is nothing to tear down, so the view model is not
            // told of a disconnect that never followed a connection.
            if (service == null) {
                return
            }
            inCallViewModel.setServiceDisconnected()
            //TODO is there anything else that we should be handling here?
            service = null
        }

        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            Timber.v("onServiceConnected")
            // This cast throws if the binder is not the in-process ServiceLocalBinder, so the
            // service must run in this process.
            val inCallServiceBinder = binder as InCallService.ServiceLocalBinder
            val localService = inCallServiceBinder.getService()
            service = localService
            inCallViewModel.setHlUserId(localService.userId)
            inCallViewModel.setParticipantIds(localService.participantIds)
            // Read before bindWithService so the choice rests on the service's saved state. A call
            // that already finished is always treated as minimized.
            val localMinimizeState = localService.minimizeState || inCallViewModel.isCallFinished
            bindWithService(this@InCallActivity)
            if (localMinimizeState) {
                localService.minimizeCall()
                exitMiniView(true)
            } else {
                localService.maximizeCall()
            }
        }
    }

    /**
     * flag to indicate if this activity has been registered with the event bus
     */
    private var registeredToEventBus = false

    // Local User Role saved when the activity is paused.
    private var oldRoleType: RoleType? = null

    /**
     * Flag to specify if we are going to mini-view in to stop the flow of rendering frames on the [renderSurface]
     */
    private var isGoingToMiniView: Boolean = false

    /**
     * Surface view used for rendering the video content.
     */
    private var renderSurface: RenderSurfaceView? = null

    private lateinit var pipController: PiPActivityController
    /**
     * @see ActivityCompat.OnRequestPermissionsResultCallback.onRequestPermissionsResult
     *
     *
     * Shows a toast when the Bluetooth permission requested with [PermissionsUtil.PERMISSIONS_REQUEST_SCREEN] is denied.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            PermissionsUtil.PERMISSIONS_REQUEST_SCREEN -> {
                // Only the first requested permission is checked, and a toast is shown only when
                // it was Bluetooth and was denied.
                if (permissions.isNotEmpty() && permissions[0] == Manifest.permission.BLUETOOTH_CONNECT) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                        Timber.d("Bluetooth permission denied.")
                        Toast.makeText(this, getString(R.string.permission_rationale_Bluetooth), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            else -> {
                Timber.d("onRequestPermissionsResult - $requestCode")
            }
        }
    }

    override fun onStart() {
        super.onStart()

        //make sure the service is running first before binding
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The service is started as well as bound so that it keeps running after this activity
            // unbinds; with BIND_AUTO_CREATE alone it would stop when the last client unbinds.
            startService(Intent(this, HLClient.inCallService))
        } else {
            startService(Intent(this, HLClient.inCallService))
        }

        // Bind to in-call gss service
        bindService(Intent(this, HLClient.inCallService), inCallServiceConnection, Context.BIND_AUTO_CREATE)

        // The camera controller may be absent, in which case lifecycle calls are skipped.
        getCameraController()?.onActivityStarted(this)

    }


    override fun onStop() {
        super.onStop()


        getCameraController()?.onActivityStopped(this)

    }


    /**
     * Register to eventBus if not already registered
     */
    private fun registerToEventBus() {
        // Greenrobot EventBus throws if the same subscriber registers twice, so the flag guards
        // repeated calls.
        if (!registeredToEventBus) {
            EventBus.getDefault().register(this)
            registeredToEventBus = true
        }
    }

    /**
     * Unregister from eventBus if already registered
     */
    private fun unregisterFromEventBus() {
        if (registeredToEventBus) {
            EventBus.getDefault().unregister(this)
            registeredToEventBus = false
        }
    }

    override fun onDestroy() {
        Timber.v("onDestroy")
        super.onDestroy()

        getCameraController()?.onActivityDestroyed(this)

        bindWithService(null)

        // if you exit when a call is still active, you need to minimize it
        if (!HLGssVideoManager.isCallFinished) {
            onMinimizeCall()
        }
        // TODO: If minimized, release the surfaceView's surfaces and availableSurfaces list for freeing up memory
        if (!isGoingToMiniView) {
            renderSurface?.onPause()
        }
        renderSurface = null

        val inCallService = this.service
        // Unbind only after a connection was delivered. Clearing service here also makes a later
        // disconnect callback return early.
        if (inCallService != null) {
            unbindService(inCallServiceConnection)
            this.service = null
        }

        // When the activity is actually finishing, dispose the PiPActivityController so it can clean up all the handlers.
        if (isFinishing) {
            this.pipController.dispose()
        }

        unregisterFromEventBus()
    }

    override fun onResume() {
        Timber.v("onResume")
        super.onResume()

        // Touches are routed only between resume and pause; onPause clears this listener.
        getInCallBinding().main.inputFrame.setOnTouchListener(getTouchListener())

        //TODO we always resume the onDraw frame even if the activity in MiniView.
        renderSurface?.onResume()

        inCallViewModel.onMinimizeCallExit()

        if (inCallViewModel.isInCall) {
            getCameraController()?.onActivityResumed(this)
            inCallViewModel.checkReceptionList()
            configCameraAndMicStatusInApp()
        } else {
            // The call ended while this activity was not in the foreground. The sticky event is
            // handled here and then removed so a later resume does not handle it again; with no
            // event the call is ended with an unknown reason.
            val event = EventBus.getDefault().getStickyEvent(CallFinishedEvent::class.java)
            if (event != null) {
                onCallFinished(event)
                EventBus.getDefault().removeStickyEvent(event)
            } else {
                endCall(CallEndReason.UNKNOWN, false)
            }
        }
    }

    override fun onPause() {
        Timber.v("onPause")
        super.onPause()

        getCameraController()?.let {
            it.onActivityPaused(this)
            // The role is kept only while the call is active; otherwise it is reset to null.
            oldRoleType =
                if (inCallViewModel.isActive) inCallViewModel.localRoleType.value else null
        }


        getInCallBinding().main.inputFrame.setOnTouchListener(null)

        //TODO we always pause the onDraw frame even if the activity in MiniView.
        if (!isGoingToMiniView)
            renderSurface?.onPause()
    }

    override fun onBackPressed() {
        Timber.v("onBackPressed")
        val fragmentInSettings = supportFragmentManager.findFragmentById(R.id.settings_fragment_container)

        // The open settings fragment gets the first chance to consume back.
        if (fragmentInSettings is IOnBackPressedListener && fragmentInSettings.onBackPressed()) {
            return
        }

        // Pops every secondary screen at once. With nothing open, back asks to hang up rather than
        // leaving the call.
        if (supportFragmentManager.backStackEntryCount > 0)
            supportFragmentManager.popBackStack(null, POP_BACK_STACK_INCLUSIVE)
        else {
            HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.DEBUG, "InCallActivity.onBackPressed()")
            onHangupMenuSelected()
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System windows stay visible while the chat is open.
        if (hasFocus && !isChatOpened()) {
            hideSystemWindows()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return false
    }


    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun handlePhotoLockDeniedEvent(event: PhotoLockDeniedEvent?) {
        inCallViewModel.gssSessionState.photoLocks?.also { locks ->
            if (locks.isNotEmpty()) {
                // Only the first lock holder in the map is named, with "Anonymous" when the
                // participant is unknown. The event itself carries nothing that is used.
                locks.keys.firstOrNull()?.also { userId ->

                    val alertMessage = getString(R.string.userLockDescription,
                        inCallViewModel.getParticipantFromId(userId)?.name ?: "Anonymous")

                    inCallNotificationManager.showInCallNotification(alertMessage, NotificationColorType.ALERT)
                }
            }
        }
    }


    /**
     * Handle the [PhotoLockAcquiredEvent]s.
     *
     * @param [event] The [PhotoLockAcquiredEvent] to be handled.
     */
    @Subscribe
    fun handlePhotoLockAcquiredEvent(event: PhotoLockAcquiredEvent) {
        // Locks taken by the local participant are ignored; only remote acquisitions reach the
        // gesture router.
        if (event.participant != inCallViewModel.localParticipant) {
            gestureRouter.onRemoteAcquiredLock(event.lockType)
        }
    }

    /**
     * Handle the [NewSubscriberEvent]s.
     *
     * @param [event] A local notification signaling a new subscriber.
     */
    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onNewSubscriberEvent(event: NewSubscriberEvent?) {
        Timber.d("andrsdk-355 onNewSubscriberEvent")
        updateRenderFrame()
    }

    private fun showMergeDialog() {
        Timber.d(">>ANDRSDK-1177 showGiverCameraControlHint")
        // The "merge" tag stops a second dialog from stacking on one already shown.
        if (supportFragmentManager.findFragmentByTag("merge") == null) {
            getInCallBinding().main.barButtonMerge.isSelected = true
            MergeDialogFragment().show(supportFragmentManager, "merge")
        }
    }

    private fun dismissMergeDialog() {
        // Unlike dismissDialogByTag, this cast throws if the tagged fragment is not a
        // DialogFragment.
        supportFragmentManager.findFragmentByTag("merge")?.let {
            (it as DialogFragment).dismiss()
        }
    }

    /**
     * Show an [HLInCallDialogFragment] instance of dialogFragment with the provided [tag]
     */
    private fun showHlInCallDialogFragment(dialogFragment: HLInCallDialogFragment, tag: String, dismissIfShown: Boolean = false) {
        if (dismissIfShown) {
            dismissDialogByTag(tag)
        }
        dialogFragment.show(supportFragmentManager, tag)
    }

    /**
     * Dismiss the [DialogFragment] with the provided [tag]
     */
    private fun dismissDialogByTag(tag: String) {
        (supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dismiss()
    }

    /**
     * Hide the [HLInCallDialogFragment] instance of dialogFragment with the provided [tag]
     */
    private fun hideHlInCallDialogFragment(tag: String) {
        supportFragmentManager.findFragmentByTag(tag)?.let {
            // Hiding goes through the negative-click handler, as if the user cancelled. The cast
            // throws for any other fragment type.
            onDialogNegativeClick(it as HLInCallDialogFragment)
        }
    }

    /**
     * Executes rendering/animations for screen capture, as well as triggering the capture itself
     */
    private fun onScreenCapture() {
        EventBus.getDefault().post(AnalyticsEvent("screen_capture"))

        performScreenCapture()
    }

    /**
     * Captures a screen shot of the [renderSurface]
     */
    private fun performScreenCapture() {
        renderSurface?.apply {
            // The capture button stays disabled until the shutter fade-out ends or is cancelled,
            // so captures cannot overlap. With no render surface nothing changes.
            getInCallBinding().main.onScreenButtonScreenCapture.isClickable = false

            val shutterAnimationCallback = object : AnimUtils.AnimationCallback {
                override fun onAnimationEnd(view: View) {
                    getInCallBinding().main.onScreenButtonScreenCapture.isClickable = true
                }

                override fun onAnimationCancel(view: View) {
                    getInCallBinding().main.onScreenButtonScreenCapture.isClickable = true
                }
            }

            // The shutter fades in over 100 ms, then out over 100 ms, with no delay, so about 200
            // ms in all.
            AnimUtils.fadeIn(
                getInCallBinding().main.shutterView, 100, 0, object : AnimUtils.AnimationCallback {
                    // Once the shutter is shown, fade it out again
                    override fun onAnimationEnd(view: View) {
                        AnimUtils.fadeOut(view, 100, 0, shutterAnimationCallback)
                    }

                    override fun onAnimationCancel(view: View) {
                        shutterAnimationCallback.onAnimationCancel(view)
                    }
                })

            val shutterSound = MediaPlayer.create(this@InCallActivity, R.raw.screen_capture_shutter)
            // Each capture creates its own player and releases it when the sound completes.
            shutterSound.setOnCompletionListener {
                shutterSound.release()
            }
            shutterSound.start()

            // The capture starts right away and does not wait for the animation.
            screenCapture()
        }
    }

    private fun onParticipantMenuSelected() {
        Timber.d("onParticipantMenu Selected")
        showSecondaryFragment(ParticipantsFragment(), "Participants")
    }

    /**
     * Display dialog asking end call for all
     */
    private fun showEndCallForAllDialog() {
        // Throws if the factory returns null.
        val dialog = HLInCallDialogFragment.newAlertWithCancelInstance(null, getString(R.string.end_call_for_all_message))!!
        showHlInCallDialogFragment(dialog, "remove_all_participant_tag")
    }

    private fun onChatButtonSelected() {
        showSecondaryFragment(
            ChatBoxFragment.newInstance(
                inCallViewModel.localParticipant.userId as String
            ), CHAT_BOX_TAG
        )

    }

    private fun onAiChatButtonSelected() {
        showSecondaryFragment(
            AiChatBoxFragment.newInstance(
                inCallViewModel.localParticipant.userId as String
            ), AI_CHAT_BOX_TAG
        )

    }

    fun onSendChatMessageRequested(message: String) {
        showSecondaryFragment(
            ChatBoxFragment.newInstance(
                inCallViewModel.localParticipant.userId as String,
                message

            ), CHAT_BOX_TAG
        )
    }

    private fun showSecondaryFragment(fragment: Fragment, tag: String) {
        val fragmentInSettings = supportFragmentManager.findFragmentById(R.id.settings_fragment_container)

        // Selecting the open option again closes the settings screen, popping the whole back
        // stack.
        if (fragmentInSettings?.tag == tag) {
            //if the same option is selected again it should close the settings screen
            supportFragmentManager.popBackStackImmediate(null, POP_BACK_STACK_INCLUSIVE)
        } else {
            // The container is made visible before the replace. The back-stack entry lets back
            // close this screen.
            getInCallBinding().settingsFragmentContainer.show()
            supportFragmentManager.beginTransaction()
                .replace(R.id.settings_fragment_container, fragment, tag)
                .addToBackStack(null)
                .commit()
        }
    }

    private fun isChatOpened(): Boolean {
        val chatFragment = supportFragmentManager.findFragmentByTag(CHAT_BOX_TAG)
        return chatFragment != null && chatFragment.isVisible
    }

    private fun isAiChatOpened(): Boolean {
        val chatFragment = supportFragmentManager.findFragmentByTag(AI_CHAT_BOX_TAG)
        return chatFragment != null && chatFragment.isVisible
    }

    private fun onHangupMenuSelected() {
        HLClient.hlGaldrClient.sendUserLogEvent(LogLevel.INFO, "user touched hang up in call")
        HangupDialogFragment(this).show(supportFragmentManager, "endcall_tag")
        // The button stays selected while the hangup dialog is open.
        getInCallBinding().main.barButtonHangupMenu.isSelected = true
    }

    private fun onMute(view: View) {
        EventBus.getDefault().post(AnalyticsEvent("MicOnOff"))

        // Without permission the mic is not toggled; after the request the user has to tap again.
        if (!PermissionsUtil.checkMicrophonePermission(this)) {
            requestMicPermission()
            return
        }

        // While other calls need disconnecting, a toast is shown instead of toggling the mic.
        if (inCallViewModel.shouldShowActiveCallNotification()) {
            showToast(R.string.disconnect_other_calls, appNameRepository.appName)
        } else {
            inCallViewModel.toggleMic()
        }
    }

    private fun updateMuteIcon() {
        val uiState =
            inCallViewModel.primaryActionBarUiState.value?.microphoneButtonUiState
        // The off icon is shown only when the state says false; a missing state shows the on icon.
        val iconId = if (uiState?.isOn == false) {
            R.drawable.hltheme_ic_mic_off
        } else {
            R.drawable.hltheme_ic_mic_on
        }
        getInCallBinding().main.barButtonMic.setImageDrawable(ContextCompat.getDrawable(this, iconId))
    }

    private fun updateCameraIcon(hasVideo: Boolean) {
        val iconId = if (hasVideo) {
            R.drawable.hltheme_ic_camera_front_on
        } else {
            R.drawable.hltheme_ic_camera_front_off
        }
        getInCallBinding().main.barButtonCameraToggle.setImageDrawable(ContextCompat.getDrawable(this, iconId))
    }

    private fun onMainMenuSelected() {
        Timber.d("onMainMenuSelected")
        val oDialog = OptionsDialogFragment(this, isDebugScreenVisible())
        oDialog.show(supportFragmentManager, "option_menu")
        getInCallBinding().main.barButtonMainMenu.isSelected = true
        EventBus.getDefault().post(AnalyticsEvent("HamburgerMenu"))
    }
}
