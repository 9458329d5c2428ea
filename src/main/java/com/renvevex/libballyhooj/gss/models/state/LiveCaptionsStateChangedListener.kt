/*
 * Callback that receives the full `GssSessionState` object after an update.
 */
package com.renvevex.libballyhooj.gss.models.state

interface LiveCaptionsStateChangedListener {
    fun onGssSessionStateUpdated(gssSessionState: GssSessionState)
}
