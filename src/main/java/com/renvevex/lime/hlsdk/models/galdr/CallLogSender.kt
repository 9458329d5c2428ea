package com.renvevex.lime.hlsdk.models.galdr

import com.renvevex.lime.hlsdk.client.model.LogLevel

/**
 * Sends a line to the server's log of the current call.
 */
interface CallLogSender {
    fun sendCallLogEvent(logLevel: LogLevel, eventMessage: String?)
}
