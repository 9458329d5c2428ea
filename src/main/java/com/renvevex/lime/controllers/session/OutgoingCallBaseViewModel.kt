/*
 * Drives the outgoing-call screen by turning EventBus events about a video request into LiveData
 * the UI observes: a ringtone flag, a progress flag, toast messages, navigation to the main screen
 * and a finish signal. mOutgoingCallState moves to OUTGOING_CALL_STARTED when the request
 * succeeds, CALL_INITIATED when the callee accepts and CALL_STARTED when the call is ready. A
 * failed request either builds a Bundle with the callee's name and id for navigation or posts a
 * toast. Subclasses can change endCall and shouldPlayRingtone, and their overrides of the
 * @CallSuper handlers must call super.
 */
package com.renvevex.lime.controllers.session

import android.os.Bundle

import androidx.annotation.CallSuper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.R
import com.renvevex.lime.controllers.session.SessionMessage.SessionMessageWithResourceAndUserName
import com.renvevex.lime.controllers.session.SessionMessage.SessionMessageWithResourceAndUsernameWithParams
import com.renvevex.lime.events.VideoRequestAcceptedEvent
import com.renvevex.lime.events.VideoRequestDeclinedEvent
import com.renvevex.lime.events.VideoRequestedEvent
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

open class OutgoingCallBaseViewModel : ConnectionToSessionViewModel() {
    /**
     * Stays null until the first handler that sets it runs; later events overwrite it with no
     * check of the previous state.
     */
    var mOutgoingCallState: OutgoingCallBase.OutgoingCallState? = null
    /**
     * Starts as an empty string; handleUserNotReachable replaces a null or empty value with the id
     * from the event.
     */
    var mContactId: String? = ""

    var mContactName: String? = ""

    var mContactAvatarUrl: String? = ""

    private val _mediaPlayerPlay = MutableLiveData(false)
    /**
     * True asks the UI to play the ringtone and false asks it to stop; only requestPlayMusic and
     * stopPlayMusic write it.
     */
    val mediaPlayerPlay: LiveData<Boolean> = _mediaPlayerPlay

    private val _shouldShowProgress = MutableLiveData(false)
    /**
     * Raised when the request succeeds and lowered when the callee accepts, so progress shows only
     * while the callee is being rung.
     */
    val shouldShowProgress: LiveData<Boolean> = _shouldShowProgress

    @Subscribe
    public override fun onCallReady(event: CallReadyEvent) {
        // The state is updated before the parent handler runs.
        mOutgoingCallState = OutgoingCallBase.OutgoingCallState.CALL_STARTED
        super.onCallReady(event)
    }

    private fun requestPlayMusic() {
        // Only raises the flag when the hook allows it and never lowers it, so when
        // shouldPlayRingtone returns false the flag stays false.
        if (shouldPlayRingtone()) _mediaPlayerPlay.value = true
    }

    private fun stopPlayMusic() {
        _mediaPlayerPlay.value = false
    }

    /**
     * Hangup by the user: logs the action, cancels with the CALL_ENDED message and the app name,
     * then silences the ringtone.
     */
    fun onCancelCall() {
        Timber.v("onCancelCall")
        HLClient.sendUserLogEvent(LogLevel.INFO, "onCancelCall & user touched hangup button in outgoing call.")

        cancelCall(
            R.string.CALL_ENDED,
            appNameRepository?.appName)

        stopPlayMusic()
    }

    /**
     * Handle `VideoRequestDeclinedEvent` callback.
     *
     * @param event VideoRequestDeclinedEvent object.
     */
    @Subscribe
    fun onVideoRequestDeclined(event: VideoRequestDeclinedEvent) {
        Timber.d("onVideoRequestDeclined")

        // Maps the decline reason to a message, for example CALL_BUSY gives R.string.CALL_BUSY;
        // any reason not listed falls back to CALL_DECLINED.
        val messageResId: Int = when (event.reason) {
            NoAnswerReason.CALL_NO_ANSWER_TIMEOUT -> R.string.CALL_NO_ANSWER_TIMEOUT
            NoAnswerReason.CALL_BUSY -> R.string.CALL_BUSY
            NoAnswerReason.NO_EXPERTS_AVAILABLE -> R.string.NO_EXPERTS_AVAILABLE
            else -> R.string.CALL_DECLINED
        }

        // In the help space the reason-specific message is dropped in favour of CALL_ENDED with
        // the app name, or an empty string when no repository is present.
        if (isMyHelpSpace())
            showToast(
                R.string.CALL_ENDED,
                appNameRepository?.appName ?: ""
            )
        else showToast(messageResId, event.contactDisplayName)
        stopPlayMusic()

        // An empty wrapper navigates without callee extras.
        goProperMainScreenLiveData.value = BundleWrapper()
    }

    @CallSuper
    @Subscribe
    open fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        // Successful joins are ignored; a failure ends the call as busy, naming the contact, when
        // the session is full, and otherwise as a connect failure.
        if (event.isSuccessful) return

        if (event.isSessionUserExceeded) endCall(R.string.CALL_BUSY, mContactName ?: "")
        else endCall(R.string.CALL_ANSWERED_CONNECT_FAILED)
    }

    /**
     * Handle `VideoRequestAcceptedEvent` callback.
     *
     * @param event VideoRequestAcceptedEvent instance.
     */
    @CallSuper
    @Subscribe
    open fun onVideoRequestAccepted(event: VideoRequestAcceptedEvent) {
        HLClient.sendUserLogEvent(LogLevel.DEBUG, "onCallDidInitiate")

        mOutgoingCallState = OutgoingCallBase.OutgoingCallState.CALL_INITIATED
        _shouldShowProgress.value = false
        stopPlayMusic()
    }

    /**
     * Handle `VideoRequestedEvent` callback.
     *
     * @param event An instance of `VideoRequestedEvent`.
     */
    @CallSuper
    @Subscribe
    open fun onVideoRequested(event: VideoRequestedEvent) {
        Timber.d("onVideoRequested: $event")
        // A null error marks the call as started, shows progress and requests the ringtone. Every
        // error falls through to handleVideoRequestError.
        if (event.error == null) {
            mOutgoingCallState = OutgoingCallBase.OutgoingCallState.OUTGOING_CALL_STARTED
            _shouldShowProgress.value = true
            requestPlayMusic()
            return
        }

        handleVideoRequestError(event)
    }

    private fun handleVideoRequestError(event: VideoRequestedEvent) {
        var bundle: Bundle? = null
        // Only the not-reachable case can produce a bundle; every error path still navigates, and
        // the wrapper holds null when no bundle was built.
        if (BallyhooExceptionDB.isUserNotReachableException(event.error)) bundle = handleUserNotReachable(event)
        else handleOtherExceptions(event)
        goProperMainScreenLiveData.value = BundleWrapper(bundle)
    }

    private fun handleUserNotReachable(event: VideoRequestedEvent): Bundle? {
        // Values already set are kept, and the event only fills in ones that are missing.
        mContactName = if (mContactName.isNullOrEmpty()) event.name else mContactName
        mContactId = if (mContactId.isNullOrEmpty()) event.id else mContactId

        val calleeId: Int

        // An id of "42" and the name "Ann" give callable_name "Ann" and callable_id 42; an empty
        // or non-numeric id such as "abc" fails toInt and returns null.
        if (mContactId == null || mContactName.isNullOrEmpty()) return null
        val calleeName: String = mContactName!!

        return try {
            calleeId = mContactId!!.toInt()
            val bundle = Bundle()
            bundle.putString(
                "callable_name",
                calleeName
            )
            bundle.putInt("callable_id", calleeId)
            bundle
        } catch (exception: NumberFormatException) {
            null
        }
    }

    private fun handleOtherExceptions(event: VideoRequestedEvent) {
        // The when has no else, so an error matching no branch posts no toast but still navigates.
        when {
            BallyhooExceptionDB.isCallBusyException(event.error) -> {
                showToastMessageLiveData.value =
                    SessionMessageWithResourceAndUserName(
                        R.string.CALL_BUSY,
                        event.name
                    )
            }

            BallyhooExceptionDB.isUserNotAvailableException(event.error) -> {
                val errorMessage = event.error.message

                // A non-empty server message picks the variant that includes the message text.
                if (!errorMessage.isNullOrEmpty())
                    showToastMessageLiveData.value =
                        SessionMessageWithResourceAndUsernameWithParams(
                            R.string.CALLEE_UNAVAILABLE_WITH_MESSAGE,
                            event.name,
                            errorMessage
                        )
                else showToastMessageLiveData.value =
                    SessionMessageWithResourceAndUserName(
                        R.string.CALLEE_UNAVAILABLE,
                        event.name
                    )
            }

            BallyhooExceptionDB.isPermissionDeniedException(event.error) -> {
                // Permission-denied errors show a toast only when this instance is a
                // ConnectingToCallRolloverViewModel; in other view models they are silent.
                if (this is ConnectingToCallRolloverViewModel) {
                    showToast(R.string.invalid_link)
                }
            }

            BallyhooExceptionDB.isWorkboxNotFoundException(event.error) -> {
                showToast(R.string.workbox_not_found)
            }
        }
    }

    /**
     * Shows the toast before raising the finish flag; messageParams defaults to null for messages
     * that take no argument.
     */
    protected open fun endCall(messageId: Int, messageParams: String? = null) {
        showToast(messageId, messageParams)
        finishEventLiveData.value = true
    }

    /**
     * By default, the ringtone is always played.
     */
    protected open fun shouldPlayRingtone(): Boolean {
        return true
    }
}
