/*
 * Keeps the state of a minimized call, which is a small view plus a title, in LiveData that
 * callers of CallViewHolder observe. It also offers ways back into the call or out of it.
 * onCallMinimized builds the view from the current shared-content type, and builds the title from
 * the active session's other users. updateCallState and updateCallMiniView then repost only while
 * a value exists. onCallMinimizeExit pauses any render surface and posts null. postValue delivers
 * on the main thread later, so reading the value right after a post can still show the old state.
 */
package com.renvevex.lime.hlsdk.misc.miniview

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.content.Intent
import android.view.View

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.gss.models.state.TaskFieldType
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.controllers.HangupDialogFragment
import com.renvevex.lime.hlsdk.controllers.HangupListener
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.controllers.view.NoContentSharedMiniView
import com.renvevex.lime.hlsdk.controllers.view.ScreenSharedMiniView
import com.renvevex.lime.hlsdk.core.android_util.miniview.CallViewHolder
import com.renvevex.lime.hlsdk.core.android_util.miniview.OngoingCallInfo
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.views.RenderSurfaceView

import timber.log.Timber

class MiniviewCallHolder(private val context: Context) : CallViewHolder {
    /**
     * A non-null value means a call is minimized and null means none, which is what
     * isCallMinimized checks.
     */
    override val minimizedCall = MutableLiveData<OngoingCallInfo?>()

    override fun isCallMinimized() = minimizedCall.value != null

    fun onCallMinimized() {
        val callMiniView = getCallMiniView(HLGssVideoManager.gssSessionState.taskFieldType)
        // The view was built with this holder's context, so the title is resolved against that
        // same context.
        val context = callMiniView.context
        minimizedCall.postValue(OngoingCallInfo(callMiniView, getCallTitle(context)))
    }

    private fun getCallTitle(context: Context): String {
        // Looks up the active entry's session id in the recent sessions. If there is no active
        // entry or no matching session, the user list is empty.
        val currentGaldrCallSessionInfo =
            HLClient.hlGaldrClient.recentGaldrSessions[HLClient.hlGaldrClient.activeGaldrCallEntryInfo?.sessionId]
        val otherUsers =
            currentGaldrCallSessionInfo?.getOtherUsers(HLClient.currentUser.id)?.toList() ?: emptyList()
        // If the joined names are blank, for example when there are no other users, the guest
        // string stands in.
        val usersList = GaldrSession.getUserNames(otherUsers).let {
            if (it.isBlank()) {
                context.getString(R.string.guest)
            } else {
                it
            }
        }

        // The names fill a "waiting" text while there are no remote participants, and an "active
        // session" text otherwise.
        return if (HLGssVideoManager.remoteParticipants.isEmpty()) {
            context.getString(R.string.waiting_for_participant_join, usersList)
        } else {
            context.getString(R.string.active_session_with, usersList)
        }
    }

    fun updateCallState() {
        Timber.d("updateCallState")
        // Keeps the same view and refreshes only the title. It does nothing while no call is
        // minimized.
        minimizedCall.value?.let {
            val callMiniView = it.miniView
            val context = callMiniView.context
            minimizedCall.postValue(OngoingCallInfo(callMiniView, getCallTitle(context)))
        }
    }

    fun updateCallMiniView(taskFieldType: TaskFieldType) {
        Timber.d("updateCallMiniView")
        // The new view is built before the old one is paused. If nothing is minimized, the new
        // view is dropped and the old title is kept otherwise.
        val newMiniView = getCallMiniView(taskFieldType).also { cleanMiniView() }
        minimizedCall.value?.let {
            minimizedCall.postValue(OngoingCallInfo(newMiniView, it.callTitle))
        }
    }

    private fun cleanMiniView() {
        minimizedCall.value?.miniView?.let {
            // Only a RenderSurfaceView is paused. Other view types need no teardown here.
            if (it is RenderSurfaceView) {
                it.onPause()
            }
        }
    }

    fun onCallMinimizeExit() {
        Timber.d("onCallMinimizeExit")
        cleanMiniView()
        minimizedCall.postValue(null)
    }

    override fun returnToActiveCall() {
        val inCallActivityIntent = Intent(context, InCallActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        }

        // Starting an activity from a non-Activity context requires NEW_TASK. CLEAR_TOP with
        // SINGLE_TOP reuses an existing InCallActivity instead of stacking a new one.
        if (context !is Activity) {
            inCallActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(inCallActivityIntent)
    }

    /**
     * The parameter shadows the holder's context, so the dialog and the service start both use
     * this activity.
     */
    override fun endActiveCall(context: FragmentActivity) {
        val endHangupDialog = HangupDialogFragment(object : HangupListener {
            override fun onLeaveCall() {
                leaveCall(false)
            }

            override fun onEndCallForAll() {
                leaveCall(true)
            }

            override fun onCancelEndCall() {
                Timber.d("HangupDialog: onCancelEndCall")
            }

            override fun onDismiss() {
                Timber.d("HangupDialog: onDismiss")
            }

            override fun onExitCall() {
                // Exiting is handled as leaving only for this user, not ending the call for
                // everyone.
                onLeaveCall()
            }

            private fun leaveCall(endForAll: Boolean) {
                // Sends the HANGUP action to the in-call service. The extra is true to end the
                // call for all and false to leave it alone.
                context.startService(Intent(context, HLClient.inCallService).apply {
                    action = "com.renvevex.lime.HANGUP"
                    putExtra("com.renvevex.lime.HANGUP.end_for_all", endForAll)
                })
            }
        })
        endHangupDialog.show(context.supportFragmentManager, "endcall_tag")
    }


    private fun getCallMiniView(fieldType: TaskFieldType): View {
        // Screen sharing by this user gets ScreenSharedMiniView. Any other sharing, and the four
        // listed types, switch to the custom renderer before making a RenderSurfaceView. Every
        // other type shows NoContentSharedMiniView.
        return when (fieldType) {
            TaskFieldType.SCREEN_SHARING -> {
                if (HLGssVideoManager.isSelfScreenSharing()) {
                    ScreenSharedMiniView(context)
                } else {
                    HLGssVideoManager.switchToCustomRenderer()
                    RenderSurfaceView(context, null as AttributeSet?)
                }
            }
            TaskFieldType.GHOP,
            TaskFieldType.LIVE,
            TaskFieldType.FROZEN,
            TaskFieldType.GHOD_MARKUP -> {
                HLGssVideoManager.switchToCustomRenderer()
                RenderSurfaceView(context, null as AttributeSet?)
            }
            else -> {
                NoContentSharedMiniView(context)
            }
        }
    }
}
