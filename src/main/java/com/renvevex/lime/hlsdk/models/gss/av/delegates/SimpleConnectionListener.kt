/*
 * Logs SDK connection creation and destruction to Timber and sends each as a DEBUG call log event
 * through the given CallLogSender. It keeps no state of its own, so every callback is handled on
 * its own.
 */
package com.renvevex.lime.hlsdk.models.gss.av.delegates

import com.opentok.android.Connection
import com.opentok.android.Session
import com.renvevex.lime.hlsdk.client.model.LogLevel
import com.renvevex.lime.hlsdk.models.galdr.CallLogSender
import timber.log.Timber

internal class SimpleConnectionListener(private val logSender: CallLogSender) : Session.ConnectionListener {
    override fun onConnectionCreated(session: Session, connection: Connection) {
        Timber.v("onConnectionCreated ${connection.connectionId}")
        // Only the created event reports the creation time. Both messages carry the connection id.
        logSender.sendCallLogEvent(LogLevel.DEBUG,
                "ConnectionListener.onConnectionCreated & creationTime: ${connection.creationTime}& ConnectionId: ${connection.connectionId}")
    }

    override fun onConnectionDestroyed(session: Session, connection: Connection) {
        Timber.d("onConnectionDestroyed")
        logSender.sendCallLogEvent(LogLevel.DEBUG,
                "ConnectionListener.onConnectionDestroyed & ConnectionId: ${connection.connectionId}")
    }
}
