/*
 * Lock session that, when ended, passes itself and the update command to the callback supplied at
 * construction.
 */
package com.renvevex.lime.hlsdk.models.gss.locks

import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager

class QKOLockSession(
    videoManager: HLGssVideoManager,
    private val sessionEndListener: (LockSession, Deferred) -> Unit
) : TelestrationLockSession(videoManager) {

    override fun onSessionEnded(updateCommand: Deferred) {
        sessionEndListener(this, updateCommand)
    }
}
