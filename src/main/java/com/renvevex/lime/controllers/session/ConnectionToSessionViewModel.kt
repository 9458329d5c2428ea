/*
 * Turns call and help-space events from the default EventBus into LiveData signals that a screen
 * observes: toast messages and a request to go back to a main screen. The view model registers on
 * the bus when it is built and unregisters in onCleared. If a call is already running at that
 * moment, it calls onCallReady directly so mJoiningCall still gets set. The toast and navigation
 * values stay set until the screen calls the matching consumed method. Subclasses can override the
 * event handlers and cancelCall.
 */
package com.renvevex.lime.controllers.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.OnHelpSpaceSessionReceivedEvent
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

open class ConnectionToSessionViewModel : ViewModel() {

    /**
     * Null means no link was given, so isMyHelpSpace falls back to the active session check.
     */
    private var myHelpSpaceLink: String? = null

    protected val finishEventLiveData = MutableLiveData<Boolean>(false)
    val finishEven: LiveData<Boolean> = finishEventLiveData
    protected val finishWithTaskRootCheckEventLiveData = MutableLiveData<Boolean>(false)
    val finishWithTaskRootCheckEvent: LiveData<Boolean> = finishWithTaskRootCheckEventLiveData

    protected val showToastMessageLiveData = MutableLiveData<SessionMessage?>(null)
    val showToastMessage: LiveData<SessionMessage?> = showToastMessageLiveData
    protected val goProperMainScreenLiveData = MutableLiveData<BundleWrapper?>(null)
    val goProperMainScreen: LiveData<BundleWrapper?> = goProperMainScreenLiveData

    /**
     * Set to true by onCallReady; nothing in this class sets it back to false.
     */
    var mJoiningCall = false

    protected var appNameRepository: AppNameRepository? = null

    init {
        registerEventBus()
        // Bus handlers only see events posted after registration, so a call that is already
        // running is handled here by hand.
        if (HLClient.isInCall())
            onCallReady(CallReadyEvent())
    }

    /**
     * With a link set, only that link is compared with the current user's help space URL, even if
     * the active session is the user's own. With no link, the active session check decides.
     */
    fun isMyHelpSpace(): Boolean {
        return myHelpSpaceLink?.let {
            return@let (myHelpSpaceLink == HLClient.currentUser.helpSpaceUrl)
        }
            ?: isActiveSessionMyHelpSpace()
    }

    fun isActiveSessionMyHelpSpace() = HLClient.isActiveSessionMyHelpSpace()

    fun onShowMessageEventConsumed() {
        showToastMessageLiveData.value = null
    }

    fun onGoProperMainScreenEventConsumed() {
        goProperMainScreenLiveData.value = null
    }

    @Subscribe
    fun onCallFinished(event: CallFinishedEvent) {
        Timber.d("andr-2090 onCallFinished %s", event.callEndReason)
        HLClient.stopCurrentCall()
    }

    @Subscribe
    open fun onReceivedHelpSpaceSession(event: OnHelpSpaceSessionReceivedEvent) {
        // Only a failed lookup does anything here. Whichever error it is, a toast is shown and the
        // screen is sent to the main screen.
        event.error?.let {
            if (BallyhooExceptionDB.isLinkCallEndedException(it)) {
                showToast(R.string.LINK_CALL_OVER)
            } else {
                showToast(R.string.INVALID_HELP_SPACE_LINK_MESSAGE)
            }
            goProperMainScreenLiveData.value = BundleWrapper()
        }

    }

    /**
     * A sticky subscription still gets a rejection that was posted before this view model
     * registered.
     */
    @Subscribe(sticky = true)
    open fun onParticipantRejected(event: ParticipantRejectedEvent) {
        Timber.d("onParticipantRejected ${event.reason}")
        val hlVideoEntryInfo = HLClient.activeHLVideoEntryInfo
        // Only acts when both the session id and the user id match the active entry and the
        // current user.
        if (hlVideoEntryInfo?.sessionId == event.sessionId // Check sessionId
            && HLClient.currentUser.id.toString() == event.userId
        ) {

            // A rejection by the owner only shows a toast and navigates away. A schema mismatch
            // and every other reason also cancel the call.
            when (event.reason) {
                RejectedReason.REJECTED_BY_OWNER -> {
                    showToast(R.string.CALL_ENDED, appNameRepository?.appName)
                    goProperMainScreenLiveData.value = BundleWrapper()
                }
                RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID -> {
                    // The empty fallback keeps the toast in its resource-and-string form even when
                    // there is no app name.
                    val appName = appNameRepository?.appName ?: ""
                    cancelCall(R.string.incompatible_gss_schema_message, appName)
                }
                else -> cancelCall(R.string.CALL_DECLINED, event.calleeName)
            }
        }

        // Removed whether or not it matched, so the next view model that registers does not get it
        // again.
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    open fun onCallReady(event: CallReadyEvent) {
        Timber.d(">>>> onVideoSessionDidStart")
        mJoiningCall = true
    }

    /**
     * Shows the toast first, then cancels the call through HLClient, then asks for the main
     * screen.
     */
    protected open fun cancelCall(messageRes: Int, message: String? = null) {
        Timber.d("cancelCall")
        showToast(messageRes, message)
        HLClient.cancelCall()
        goProperMainScreenLiveData.value = BundleWrapper()
    }

    protected fun showToast(messageRes: Int, message: String? = null) {
        if (message == null)
            showToastMessageLiveData.value = SessionMessage.SessionMessageWithResource(messageRes)
        else
            showToastMessageLiveData.value =
                SessionMessage.SessionMessageWithResourceAndString(messageRes, message)
    }

    private fun registerEventBus() {
        // EventBus throws if the same subscriber registers twice, so this check stops that from
        // happening.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Stops the bus from calling handlers on a view model that has been cleared.
        EventBus.getDefault().unregister(this)
    }

    fun setupAppNameRepository(appNameRepository: AppNameRepository?) {
        this.appNameRepository = appNameRepository
    }

    fun setMyHelpSpaceLink(link: String?) {
        myHelpSpaceLink = link
    }

}
