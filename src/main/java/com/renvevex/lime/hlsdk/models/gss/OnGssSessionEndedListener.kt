/*
 * Session-end callback; HLVideoServiceManager and MicStateMachine clear per-session state in it.
 */
package com.renvevex.lime.hlsdk.models.gss

interface OnGssSessionEndedListener {
    fun onSessionEnded()
}
