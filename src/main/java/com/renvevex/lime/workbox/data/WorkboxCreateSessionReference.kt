/*
 * Exposes the client's workboxCreateSession call as a function from a call token to a promise of a
 * GaldrSession.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import org.jdeferred2.Promise

internal class WorkboxCreateSessionReference(private val client: HLWorkboxClient) : (String) -> Promise<out GaldrSession, Throwable, out Void?> {
    override fun invoke(callToken: String): Promise<out GaldrSession, Throwable, out Void?> {
        // The token is forwarded as given, with no checks or transformation here.
        return client.workboxCreateSession(callToken)
    }
}
