/*
 * Groups four listener callbacks that are passed together into state-command handling. The schema
 * handlers shown use only the session listener.
 */
package com.renvevex.libballyhooj.gss.models.state

data class GssStateChangedListeners(
    val sessionStateChangedListener: GssSessionStateChangedListener,
    val zoomingStateChangedListener: ZoomingStateChangedListener,
    val flashlightStateChangedListener: FlashlightStateChangedListener,
    val liveCaptionsStateChangedListener: LiveCaptionsStateChangedListener,
)
