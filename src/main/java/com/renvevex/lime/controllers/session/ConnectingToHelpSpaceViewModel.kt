/*
 * Drives the screen shown while connecting to a help space by turning EventBus session events into
 * LiveData signals that the view observes. Subscribers for rejection, join, acceptance and request
 * events either cancel the call, route to the main screen, or emit a one-shot event choosing the
 * owner or caller layout. Each one-shot LiveData has a matching Consumed method that the view must
 * call to reset it, so a stale value is not re-applied. obtainMeetLink suspends until the intent's
 * link is resolved, and records it in linkUri.
 */
package com.renvevex.lime.controllers.session

import android.content.Intent
import android.net.Uri
import android.text.TextUtils
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.lime.R
import com.renvevex.lime.events.VideoRequestAcceptedEvent
import com.renvevex.lime.events.VideoRequestCanceledEvent
import com.renvevex.lime.events.VideoRequestedEvent
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantRejectedEvent
import com.renvevex.lime.misc.ModulesAuthFlowManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

open class ConnectingToHelpSpaceViewModel : OutgoingCallBaseViewModel() {

    /**
     * Written only by obtainMeetLink, with either the Firebase deep link or the intent's own data
     * Uri.
     */
    var linkUri: Uri? = null
    /**
     * Becomes true when the requested session is the current user's own help space;
     * onSetupOwnerViewEventConsumed puts it back to false.
     */
    private val _setupOwnerViewEvent = MutableLiveData(false)
    val setupOwnerViewEvent: LiveData<Boolean> = _setupOwnerViewEvent
    private val _setupCallerViewEvent = MutableLiveData<ActiveEntryWrapper?>()
    val setupCallerViewEvent: LiveData<ActiveEntryWrapper?> = _setupCallerViewEvent
    private val _isAnonymousTimeoutVisible = MutableLiveData(false)
    val isAnonymousTimeoutVisible: LiveData<Boolean> = _isAnonymousTimeoutVisible
    /**
     * Null means no pending event; it becomes true only when Firebase link resolution fails.
     */
    private val _failedToDecodeFirebaseLinkEvent = MutableLiveData<Boolean?>(null)
    val failedToDecodeFirebaseLinkEvent: LiveData<Boolean?> = _failedToDecodeFirebaseLinkEvent

    @Subscribe(sticky = true)
    override fun onParticipantRejected(event: ParticipantRejectedEvent) {
        Timber.d("andr-2061 onParticipantRejected %s", event.reason.toString())
        val sessionId = HLClient.activeHLVideoEntryInfo?.sessionId
        val userId = HLClient.currentUser.id.toString()

        // Rejections for another session or another user are ignored, but the sticky event is
        // still removed below.
        if (sessionId == event.sessionId && userId == event.userId) {
            when (event.reason) {
                RejectedReason.REJECTED_BY_OWNER -> {
                    goProperMainScreenLiveData.value = BundleWrapper()
                }
                RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID -> {
                    showToast(R.string.incompatible_gss_schema_message, appNameRepository?.getAppName())
                    goProperMainScreenLiveData.value = BundleWrapper()
                }
                else -> {
                    cancelCall(R.string.CALL_ENDED, appNameRepository?.getAppName())
                }
            }
        }
        EventBus.getDefault().removeStickyEvent(event)
    }

    @Subscribe
    override fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        Timber.d("andr-2061 onGssSessionJoined success: %s", event.isSuccessful)
        // User-exceeded is checked before schema-invalid, so an event with both flags shows only
        // the user-exceeded message.
        if (!event.isSuccessful) {
            if (event.isSessionUserExceeded) {
                cancelCall(R.string.SESSION_USER_EXCEEDED)
            } else if (event.isSchemaInvalid) {
                cancelCall(R.string.incompatible_gss_schema_message, appNameRepository?.getAppName())
            } else {
                cancelCall(R.string.CALL_ANSWERED_CONNECT_FAILED)
            }
        }
    }

    @Subscribe
    override fun onVideoRequestAccepted(event: VideoRequestAcceptedEvent) {
        Timber.d("onVideoRequestAccepted")
        // Acceptance without an active entry cannot be continued, so the screen is asked to
        // finish.
        if (HLClient.activeHLVideoEntryInfo == null) {
            Timber.d("Error accepting call?")

            finishEventLiveData.value = true
        }
    }

    @Subscribe
    override fun onVideoRequested(event: VideoRequestedEvent) {
        // The base handler runs first; this override adds nothing when the event carries an error.
        super.onVideoRequested(event)

        if (event.error == null) {
            val hlVideoEntryInfo = HLClient.activeHLVideoEntryInfo
            if (hlVideoEntryInfo == null) {
                cancelCall(R.string.outgoingCallError)
            } else {
                // TextUtils.equals is null-safe and treats two nulls as equal, so a null session
                // id with a null help-space id also selects the owner view.
                if (TextUtils.equals(hlVideoEntryInfo.sessionId, HLClient.currentUser.helpSpaceSessionId)) {
                    _setupOwnerViewEvent.value = true
                } else {
                    _setupCallerViewEvent.value = ActiveEntryWrapper(hlVideoEntryInfo)
                }
            }
        }
    }

    // Dynamic links are resolved through Firebase; any other link is used as is.
    suspend fun obtainMeetLink(intent: Intent) = suspendCancellableCoroutine<String> { continuation ->
        val intentData = intent.data
        // A null intent data makes this comparison false, so control falls to the branches below.
        if ("r.meetlinks.example" == intentData?.host) {
            FirebaseDynamicLinks
                .getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener {
                    if (it != null) {
                        val deepLink = it.link
                        if (deepLink != null) {
                            linkUri = deepLink
                            continuation.resume(deepLink.toString())
                        }
                    }
                }.addOnFailureListener { ex ->
                    Timber.e(ex, "Error getting firebase link")
                    // The failure flag is set for the view before the exception is rethrown to the
                    // suspended caller.
                    _failedToDecodeFirebaseLinkEvent.value = true
                    continuation.resumeWithException(ex)
                }
        } else if (intentData != null) {
            linkUri = intentData
            continuation.resume(intentData.toString())
        } else {
            // An intent without data fails the coroutine rather than leaving it suspended.
            continuation.resumeWithException(IllegalArgumentException("Intent has no data"))
        }
    }

    fun handleVideoRequestCanceled(dataCenter: String?, event: VideoRequestCanceledEvent) {
        // Proceeds when dataCenter is not equal to the empty string, which includes null, or when
        // the event timed out; for example, an empty dataCenter with isTimeout false does nothing.
        if (!TextUtils.equals(dataCenter, "") || event.isTimeout) {
            // An anonymous user is logged out before either UI signal is emitted.
            if (HLClient.currentUser.isAnonymous) {
                ModulesAuthFlowManager.userLogout()
            }
            // A timeout shows the anonymous timeout view instead of finishing the screen.
            if (event.isTimeout) {
                _isAnonymousTimeoutVisible.value = true
            } else {
                finishEventLiveData.value = true
            }
        }
    }

    /**
     * The view calls this after handling the owner event, so the same value is not acted on again.
     */
    fun onSetupOwnerViewEventConsumed() {
        _setupOwnerViewEvent.value = false
    }

    /**
     * Resetting to null marks the caller-view event as handled.
     */
    fun onSetupCallerViewConsumed() {
        _setupCallerViewEvent.value = null
    }

    /**
     * Resetting to null marks the link-failure event as handled.
     */
    fun onFailedToDecodeFirebaseLinkEventConsumed() {
        _failedToDecodeFirebaseLinkEvent.value = null
    }

}
