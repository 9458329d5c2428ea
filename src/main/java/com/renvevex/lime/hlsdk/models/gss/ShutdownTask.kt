/*
 * A TimerTask that calls HLGssVideoManager.shutdownGssClient() each time its timer fires it.
 */
package com.renvevex.lime.hlsdk.models.gss

import java.util.TimerTask

class ShutdownTask internal constructor() : TimerTask() {
    override fun run() {
        HLGssVideoManager.shutdownGssClient()
    }
}
