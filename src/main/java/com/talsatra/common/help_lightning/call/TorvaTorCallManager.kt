/*
 * Starts a call for a workbox with a session and callee, with options for audio only and mini
 * view. It also gives an optional dialog to show after a call.
 */
package com.talsatra.common.help_lightning.call

import android.content.Context
import androidx.fragment.app.DialogFragment
import com.renvevex.libballyhooj.client.models.GaldrSession

interface TorvaTorCallManager {
    fun makeCall(
        context: Context,
        workboxId: Int,
        galdrSession: GaldrSession,
        calleeInfo: CalleeInfo,
        audioOnly: Boolean,
        startInMiniView: Boolean
    )

    /**
     * Returns null when there is no dialog to show for the given call id.
     */
    fun createPostCallDialog(callId: String): DialogFragment?
}
