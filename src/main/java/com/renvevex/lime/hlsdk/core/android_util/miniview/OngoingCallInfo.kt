/*
 * Pairs a minimized call's view with the title shown for it.
 */
package com.renvevex.lime.hlsdk.core.android_util.miniview

import android.view.View

data class OngoingCallInfo(
    val miniView: View,
    val callTitle: String,
)
