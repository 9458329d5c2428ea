/*
 * Callbacks for maximizing or ending an ongoing call.
 */
package com.renvevex.lime.hlsdk.core.ui.ongoing_session

interface OngoingCallListener {
    fun onMaximizeCall()
    fun onEndCall()
}
