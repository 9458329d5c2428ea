package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.state.GssSessionState

/**
 * This interface gives access to a GssSessionState object.
 */
interface GssSessionHolder {
    /**
     * Non-null, so implementations must always be able to supply a session state.
     */
    val gssSessionState: GssSessionState
}
