/*
 * Turns Help Lightning session data into entries for the Talsatra session banner, and routes
 * banner taps and call endings into the app's call and post-call flow. The banner list is a live
 * mapping of the galdr client's active sessions, so it updates whenever that source emits. Joining
 * is refused while a call is running; otherwise the session is looked up and a call is started.
 * When a call ends, the path depends on whether the call was minimized and whether enterprise
 * Talsatra is enabled.
 */
package com.renvevex.lime.misc.field_bit

import android.content.Context
import android.content.Intent

import androidx.lifecycle.LiveData
import androidx.lifecycle.map

import com.talsatra.common.help_lightning.TorvaTorActiveSessionsHandler
import com.renvevex.lime.LimeApp
import com.renvevex.lime.controllers.PostCallActivity
import com.renvevex.lime.controllers.post_call_workbox.WorkboxLoadingActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.ui.session_banner.BannerSession
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.misc.DialogUtils
import com.renvevex.lime.misc.NotificationUtil
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.hlsdk.client.model.JoinActiveSessionCall
import com.renvevex.lime.services.HLInCallService

import timber.log.Timber

/**
 * Bridges Help Lightning sessions and calls into the Talsatra banner and post-call flow.
 */
object HLActiveSessionsHandler : TorvaTorActiveSessionsHandler {
    override fun getSessionsData(): LiveData<List<BannerSession>?> {
        // The mapping re-runs on each emission of activeSessions, and a null list stays null
        // instead of becoming empty.
        return HLClient.hlGaldrClient.activeSessions.map {
            // Each entry uses an empty string when the session id is null, lists only the users
            // other than the current user, and is flagged as joining when its id matches
            // joiningActiveSessionId.
            it?.map { session: GaldrSession ->
                BannerSession(
                    session.id ?: "", GaldrSession.getUserNames(session.getOtherUsers(HLClient.currentUser.id).asList()),
                    session.updatedAt,
                    session.id.equals(HLClient.hlGaldrClient.joiningActiveSessionId)
                )
            }
        }
    }

    override fun onSessionJoin(context: Context, session: BannerSession) {
        Timber.d("onSessionJoin: $session")
        // While a call is running, only the leave-call dialog is shown, and the incoming-call
        // notification is left in place.
        if (HLClient.isInCall()) {
            DialogUtils.showLeaveCallDialog(context)
            return
        }

        NotificationUtil.cancelIncomingCallNotification(context)

        // The call starts only after the asynchronous session lookup completes.
        HLClient.getSessionById(session.id).done { galdrSession: GaldrSession? ->
            HLClient.startCall(JoinActiveSessionCall(galdrSession!!), HLInCallService::class.java)
        }
    }

    fun onCallEnded() {
        if (HLClient.isCallMinimized()) {
            onCallFinishedInMinimizedMode()
        } else {
            // The ended call's id is read before either screen is built, so the post-call screen
            // can refer to it.
            val callId = HLGssVideoManager.callId
            //Start post-call screen (or field bit loading screen)
            val postCallIntent =
                if (HLClient.hlGaldrClient.isEnterpriseTalsatraEnabled) {
                    WorkboxLoadingActivity.createIntent(LimeApp.getContext(), callId)
                } else {
                    PostCallActivity.createIntent(LimeApp.getContext(), callId)
                }
            // NEW_TASK is required because the activity is started from the application context
            // rather than from an Activity.
            postCallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            LimeApp.getContext().startActivity(postCallIntent)
        }
    }

    private fun onCallFinishedInMinimizedMode() {
        Timber.d("onCallFinished while in minimized mode")
        // With Talsatra disabled, ending a minimized call does nothing beyond logging.
        if (HLClient.hlGaldrClient.isEnterpriseTalsatraEnabled) {
            // The listener only logs the result, so a failure here never reaches the user.
            SessionWorkboxProcessor.obtainPostCallWorkbox((LimeApp.getContext()),
                object : SessionWorkboxProcessor.WorkboxOpenListener {
                    override fun onSuccess() {
                        Timber.d("Successfully obtained post call workbox")
                    }

                    override fun onFail() {
                        Timber.d("Failed to obtain post call workbox")
                    }
                }, true)
        }
    }

}
