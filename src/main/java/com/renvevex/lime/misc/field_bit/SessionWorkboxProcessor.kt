package com.renvevex.lime.misc.field_bit

import android.app.Activity
import android.content.Context
import android.content.Intent

import com.renvevex.lime.LimeApp
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import timber.log.Timber

object SessionWorkboxProcessor {

    /**
    Obtains a workbox according to parameters

    @param navigateToCloseOnly specifies whether to open obtained workbox only if it needs closing;
    if true - will only navigate to obtained workbox if user id is logged in and workbox owner id is the same
    if false - will always navigate to obtained workbox
     */
    fun obtainPostCallWorkbox(context: Context, listener: WorkboxOpenListener, navigateToCloseOnly: Boolean = false) {
        // With no network this fails synchronously on the caller's thread and launches nothing.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            Timber.d("unable to obtain workbox - no internet connection")
            listener.onFail()
            return
        }

        // The call id is read before the coroutine starts, so it is the id current at the time of
        // the call.
        val callId = HLClient.getCallId()
        // Listener callbacks run on an IO thread, not the main thread.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val workboxCallInfo = LimeApp.appComponent.workboxRepository.syncWorkboxByCallId(callId)
                // Closing is offered only for an auto-created workbox whose owner is the current
                // user. A non-Int user id never matches.
                val workboxNeedsClosing = workboxCallInfo.autoCreated && HLClient.currentUser.id.let { userId ->
                    userId is Int && userId == workboxCallInfo.ownerId
                }

                if (!navigateToCloseOnly || workboxNeedsClosing)
                    navigateToWorkbox(context, workboxCallInfo.workbox.id, callId, workboxNeedsClosing)
                else
                    Timber.d("Obtained workbox doesn't require closing - do nothing")

                // Reports success even when nothing was opened.
                listener.onSuccess()
            } catch (e: Exception) {
                Timber.e(e, "Failed to create workbox for starting procedure")
                listener.onFail()
            }
        }
    }

    fun navigateToWorkbox(context: Context, workboxId: Int, callId: String, promptClose: Boolean) {
        val intent = ContainerActivity.createPostCallWorkboxDisplayIntent(context, workboxId, promptClose, callId)
        // Starting an activity from a non-Activity context requires a new task.
        if (context !is Activity)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        context.startActivity(intent)
    }

    interface WorkboxOpenListener {
        fun onSuccess()
        fun onFail()
    }
}
