/*
 * Single-method callback that receives a GssSessionState; because it is a fun interface, a lambda
 * can implement it.
 */
package com.renvevex.libballyhooj.gss.models.state

fun interface ZoomingStateChangedListener {
    fun onGssSessionStateUpdated(
        gssSessionState: GssSessionState
    )
}
