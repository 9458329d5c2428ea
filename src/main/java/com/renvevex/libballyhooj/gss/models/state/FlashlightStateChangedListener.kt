package com.renvevex.libballyhooj.gss.models.state

// Notified of GSS session state changes affecting the flashlight.
interface FlashlightStateChangedListener {
    /**
     * Receives the whole updated state, not only the flashlight fields.
     */
    fun onGssSessionStateUpdated(gssSessionState: GssSessionState)
}
