package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import org.jdeferred2.Promise

/**
 * Binds the client so that session creation becomes a function of the call token. The progress
 * type is Void.
 */
internal class WorkboxCreateSessionReference(receiver: HLWorkboxClient) : (String) -> Promise<out GaldrSession, Throwable, out Void?> {
    private val receiver_: HLWorkboxClient = receiver
    override fun invoke(_callToken: String): Promise<out GaldrSession, Throwable, out Void?> {
        return receiver_.workboxCreateSession(_callToken)
    }
}
