/*
 * Reacts to event-bus events about a video call request and a session join, turning failures into
 * toasts and signalling navigation or closing through LiveData inherited from
 * ConnectionToSessionViewModel. Joining a missed call is a two-step flow:
 * onUserTryingToJoinMissedCallSession stores the entry info and tries to join, and
 * onAuthenticationSuccess retries with that stored info. Until the entry info is stored,
 * joinTheSession does nothing.
 */
package com.renvevex.lime.controllers.session

import android.content.Context

import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.R
import com.renvevex.lime.events.VideoRequestAcceptedEvent
import com.renvevex.lime.events.VideoRequestCanceledEvent
import com.renvevex.lime.events.VideoRequestDeclinedEvent
import com.renvevex.lime.events.VideoRequestedEvent
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.misc.ModulesAuthFlowManager
import com.renvevex.lime.misc.field_bit.HLActiveSessionsHandler

import java.util.Date

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class IncomingCallViewModel : ConnectionToSessionViewModel() {
    /**
     * Set only by onUserTryingToJoinMissedCallSession; while null, both join paths silently do
     * nothing.
     */
    private var hlVideoEntryInfo: HLVideoEntryInfo? = null

    @Subscribe
    fun onVideoRequested(event: VideoRequestedEvent) {
        Timber.d(">>>> onVideoRequested")
        val error = event.error
        // A null error means the request went through, so no toast or navigation happens.
        if (error != null) {
            var name = event.name
            // A missing name becomes an empty string so the formatted toast still gets an
            // argument.
            if (name == null) name = ""

            if (BallyhooExceptionDB.isUserNotReachableException(error))
                showToast(R.string.USER_NOT_REACHABLE, name)
            else if (BallyhooExceptionDB.isCallBusyException(error))
                showToast(R.string.CALL_BUSY, name)
            else
                showToast(R.string.outgoingCallError)

            // Every error path ends by asking for the main screen with an empty bundle.
            goProperMainScreenLiveData.value = BundleWrapper()
        }
    }

    @Subscribe
    fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        Timber.d("onGssSessionJoined")
        // Both successful joins and failures caused by too many session users are ignored. For
        // example, isSuccessful=false with isSessionUserExceeded=true cancels nothing.
        if (!event.isSuccessful && !event.isSessionUserExceeded) {
            if (event.isSchemaInvalid) {
                // With no repository or app name, the schema message is formatted with an empty
                // name.
                val appName = appNameRepository?.appName ?: ""
                cancelCall(R.string.incompatible_gss_schema_message, appName)
            } else
                cancelCall(R.string.CALL_ANSWERED_CONNECT_FAILED)
        }
    }

    @Subscribe
    fun onVideoRequestAccepted(event: VideoRequestAcceptedEvent) {
        // Finish only when the accepted request belongs to the active session.
        val sessionId = event.galdrVideoEntryInfo?.sessionId ?: ""

        // Missing ids both become "", so an event without entry info still finishes when there is
        // no active session ("" == "").
        if (sessionId == (HLClient.activeHLVideoEntryInfo?.sessionId ?: ""))
                finishEventLiveData.value = true
    }

    @Subscribe
    fun onVideoRequestDeclined(event: VideoRequestDeclinedEvent) {
        Timber.d("onSessionVideoRequestDeclined: $event")

        // The toast appears only in the user's own help space, but the screen always finishes.
        if (isMyHelpSpace())
            showToast(R.string.CALL_ENDED, appNameRepository?.appName)

        finishEventLiveData.value = true
    }

    @Subscribe
    fun onVideoRequestCanceled(event: VideoRequestCanceledEvent) {
        Timber.d("onSessionVideoRequestCanceled")
        // If event is cancelled due to timeOut, show toast.
        if (event.isTimeout)
            showToast(R.string.CALL_ENDED, appNameRepository?.appName)

        // Anonymous users are logged out when the call is canceled.
        if (HLClient.currentUser.isAnonymous)
            ModulesAuthFlowManager.userLogout()

        // On timeout, finish with a task root check.
        if (event.isTimeout)
            finishWithTaskRootCheckEventLiveData.value = true
        else
            finishEventLiveData.value = true
    }

    /**
     * Works only if entry info was stored earlier by the missed-call path.
     */
    fun onAuthenticationSuccess(context: Context) {
        joinTheSession(context)
    }

    fun onUserTryingToJoinMissedCallSession(hlVideoEntryInfo: HLVideoEntryInfo, context: Context) {
        this.hlVideoEntryInfo = hlVideoEntryInfo
        // The inherited joining flag is set before joining starts.
        mJoiningCall = true
        joinTheSession(context)
    }

    private fun joinTheSession(context: Context) {
        hlVideoEntryInfo?.let {
            // When not authenticated, only a warning is logged; onAuthenticationSuccess is the
            // later retry.
            if (HLClient.authenticated())
                // The banner shows the contact display name, or an empty name when there is none.
                HLActiveSessionsHandler.onSessionJoin(context,
                    BannerSession(it.sessionId, it.contactDisplayName
                        ?: "", Date(), true)
                )
            else
                Timber.w("NOT AUTHENTICATED!")
        }
    }
}
