/*
 * Serves as the shared base for screens shown while a call or session is being connected. On
 * creation it registers itself as the client's delegate, records where to go after the call, keeps
 * the screen awake, and then binds to a view model whose one-shot events drive toasts, finishing
 * and navigation. Call-level callbacks and cancellation all end by routing to the proper main
 * screen and closing this one. When it is destroyed while finishing, any still-active video
 * session is left unless a call has taken over or is being joined.
 */
package com.renvevex.lime.controllers.session

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar

import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.lime.annotation.CallHandling
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.controllers.ClientActivity
import com.renvevex.lime.controllers.welcome.WelcomeActivity
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLCall
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.HLClientDelegate
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.services.CallHandlingServiceType

import timber.log.Timber

/**
 * Subclasses supply the concrete view model type through T and expose it via viewModel.
 */
@CallHandling(service = CallHandlingServiceType.NOOP)
abstract class ConnectingToSessionActivity<T : ConnectionToSessionViewModel> : ClientActivity(), HLClientDelegate {
    /**
     * As a lateinit property, reading it before a subclass assigns it throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var mJoinProgressView: ProgressBar

    protected abstract val viewModel: T

    /**
     * Returns -1 unless a subclass overrides it.
     */
    protected open fun getWorkboxId(): Int = -1

    /**
     * These overrides switch off in-call features and leave several delegate callbacks empty on
     * this screen.
     */
    override fun isMinimizeCallEnabled(): Boolean = false
    override fun isShareKnowledgeEnabled(): Boolean = false
    override fun onShareKnowledge() {}
    override fun isShareQuickKnowledgeEnabled(): Boolean = false
    override fun onSelectKnowledgeQuickOverlay() {}
    override fun onHLConnectionStatusChanged(status: HLConnectionStatus) {}
    override fun supportsAnonymousLogin(): Boolean {
        return true
    }

    override fun onInviteThirdParticipant() {}

    override fun unregisterEventBusOnStop(): Boolean {
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        HLClient.sendUserLogEvent(LogLevel.INFO, "entered $localClassName screen.")
        // The task stack is recorded here and again after authentication, because the target
        // screen depends on whether the current user is anonymous.
        createTaskStackForCall()
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        // Registering the delegate lets client callbacks such as onCallEnded reach this activity.
        HLClient.setHLClientDelegate(this)
        // The view model is set up before its events are observed.
        setupViewModel(savedInstanceState)
        observeViewModel()
    }

    override fun onScreenCaptured(call: HLCall, image: Bitmap) {}

    protected open fun setupViewModel(savedInstanceState: Bundle?) {
        // Setup runs only on a fresh start, not when the activity is restored from saved state; a
        // missing intent or data URI passes null as the link.
        if (savedInstanceState == null) {
            viewModel.setupAppNameRepository(appNameRepository)
            viewModel.setMyHelpSpaceLink(intent?.data?.toString())
        }
    }

    private fun observeViewModel() {
        viewModel.finishEven.observe(this) { finish: Boolean ->
            if (finish) {
                finish()
            }
        }
        viewModel.finishWithTaskRootCheckEvent.observe(this) { finish: Boolean ->
            if (finish) {
                // As the task root, the activity also removes the task. Otherwise it plain
                // finishes, exposing the activity beneath it.
                if (isTaskRoot) {
                    finishAndRemoveTask()
                } else {
                    finish()
                }
            }
        }

        // Null values are ignored, and each shown message is reported as consumed so it is not
        // shown again.
        viewModel.showToastMessage.observe(this) { message: SessionMessage? ->
            if (message != null) {
                when (message) {
                    is SessionMessage.SessionMessageWithResource -> showToast(message.resourceId)
                    is SessionMessage.SessionMessageWithResourceAndString -> showToast(message.resourceId, message.message)
                    is SessionMessage.SessionMessageWithResourceAndUserName -> {
                        // A null or empty username, for example "", is replaced by the localized
                        // anonymous-user label.
                        val username = if (message.username.isNullOrEmpty())
                            getString(R.string.anonymous_user)
                        else
                            message.username
                        showToast(message.resourceId, username)
                    }
                    is SessionMessage.SessionMessageWithResourceAndUsernameWithParams -> {
                        val username = if (message.username.isNullOrEmpty()) {
                            getString(R.string.anonymous_user)
                        } else {
                            message.username
                        }
                        // The resource is formatted with two arguments, the username first and the
                        // status second.
                        val msg = getString(message.resourceId, username, message.status)
                        showToast(msg)
                    }
                }
                viewModel.onShowMessageEventConsumed()
            }
        }

        // The wrapper's inner bundle is forwarded, so an unreachable-user payload reaches the main
        // screen's extras.
        viewModel.goProperMainScreen.observe(this) { bundle ->
            if (bundle != null) {
                goToProperMainScreen(bundle.bundle)
                viewModel.onGoProperMainScreenEventConsumed()
            }
        }

    }

    protected fun createTaskStackForCall() {
        val nextIntents = ArrayList<Intent>()
        // Passing null means the stored intent carries no unreachable-user extras.
        nextIntents.add(getNextIntent(null))
        HLClient.taskStackIntents = nextIntents
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // The safe call skips layouts that have no avatar_image view.
        findViewById<View?>(R.id.avatar_image)?.clipToOutline = true
    }

    override fun onDestroy() {
        // Only when the activity is really finishing, not being recreated, and no call took over or
        // is being joined (an accepted call closes this screen before it is ready), is an active
        // video session left with RECEIVER_DECLINED.
        if (isFinishing && !HLClient.isInCall() && !viewModel.mJoiningCall && HLGssVideoManager.isActive) {
            HLGssVideoManager.leaveVideoSessionFromApp(CallEndReason.RECEIVER_DECLINED)
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        HLClient.sendUserLogEvent(LogLevel.DEBUG, "${localClassName}.onBackPressed()")
        super.onBackPressed()
    }

    override fun onCallEnded(call: HLCall, reason: String) {
        Timber.d("andr-2061 onCallEnded: $reason")
        // The reason string is matched against the enum's string form.
        if (reason == RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID.toString()) {
            showToast(R.string.incompatible_gss_schema_message, appNameRepository?.appName)
        }
        // The client state is reset and the call stopped before navigating away.
        HLClient.hlGaldrClient.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.state)
        HLClient.stopCurrentCall()
        goToProperMainScreen(null)
    }

    protected open fun cancelCall(toastMessage: Int, vararg formatArgs: Any?) {
        Timber.d("cancelCall")
        // The spread operator forwards formatArgs as individual format arguments.
        showToast(toastMessage, *formatArgs)
        hlClient.cancelCall()
        goToProperMainScreen(null)
    }

    override fun onUserRefreshed(event: RefreshUserEvent) {}

    protected open fun goToProperMainScreen(unreachableUserBundle: Bundle?) {
        // The next screen is started before this one finishes.
        startActivity(getNextIntent(unreachableUserBundle))
        finish()
    }

    override fun onAuthenticationSuccess(info: HLAuthenticatedUser) {
        super.onAuthenticationSuccess(info)
        createTaskStackForCall()
    }

    private fun getNextIntent(unreachableUserBundle: Bundle?): Intent {
        val nextIntent: Intent
        // Anonymous users go to the welcome screen with a logout flag, and any bundle is ignored.
        // Signed-in users go to the main screen with the bundle's extras.
        if (HLClient.currentUser.isAnonymous) {
            nextIntent = Intent(this, WelcomeActivity::class.java)
            nextIntent.putExtra("doLogout", true)
        } else {
            nextIntent = Intent(this, AppMainScreen::class.java)
            if (unreachableUserBundle != null) {
                nextIntent.putExtras(unreachableUserBundle)
            }
        }

        // Assigning flags replaces any existing ones. With CLEAR_TOP, an existing instance of the
        // target in the task has the activities above it cleared.
        nextIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TOP
        return nextIntent
    }

}
