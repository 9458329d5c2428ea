/*
 * Starts workbox calls for the Talsatra side and supplies its post-call quality dialog. A call is
 * refused while another is running. Otherwise the outgoing-call contact screen opens first, and
 * then the call starts with the workbox session, the mini-view choice and the audio-only flag.
 */
package com.renvevex.lime.misc.field_bit

import android.content.Context

import androidx.fragment.app.DialogFragment

import com.talsatra.common.help_lightning.call.CalleeInfo
import com.talsatra.common.help_lightning.call.TorvaTorCallManager
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.LimeApp
import com.renvevex.lime.fragments.dialogs.HLCallQualityDialog
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.WorkboxCall
import com.renvevex.lime.misc.DialogUtils
import com.renvevex.lime.misc.IntentUtils
import com.renvevex.lime.services.HLInCallService

object HLCallManager : TorvaTorCallManager {
    override fun makeCall(
        context: Context,
        workboxId: Int,
        galdrSession: GaldrSession,
        calleeInfo: CalleeInfo,
        audioOnly: Boolean,
        startInMiniView: Boolean
    ) {
        // Returning here skips both the outgoing screen and the call start.
        if (HLClient.isInCall()) {
            DialogUtils.showLeaveCallDialog(context)
            return
        }

        // The intent is built with the application context but launched with the caller's context.
        context.startActivity(
            IntentUtils.getOutgoingCallContactIntent(
                LimeApp.getContext(),
                workboxId,
                calleeInfo.id,
                calleeInfo.name,
                calleeInfo.avatarUrl
            )
        )

        // startInMiniView goes into the call model, while audioOnly is passed straight to
        // startCall.
        HLClient.startCall(WorkboxCall(galdrSession, startInMiniView), HLInCallService::class.java, audioOnly)
    }

    override fun createPostCallDialog(callId: String): DialogFragment {
        return HLCallQualityDialog.newInstance(callId)
    }
}
