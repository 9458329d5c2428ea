/*
 * Contract for observing the minimized call, if any, and for resuming or ending the active call.
 */
package com.renvevex.lime.hlsdk.core.android_util.miniview

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LiveData

interface CallViewHolder {
    val minimizedCall: LiveData<OngoingCallInfo?>
    fun isCallMinimized(): Boolean
    fun returnToActiveCall()
    fun endActiveCall(context: FragmentActivity)
}
