/*
 * Turns a raw result map into a SessionAuth by passing it straight to the shared Deserializer,
 * doing no checks of its own.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.client.models.SessionAuth
import com.renvevex.libballyhooj.comm.Deserializer

private object GetWorkboxActiveCallMapper : (Map<String, Any>) -> SessionAuth {
    override fun invoke(result: Map<String, Any>): SessionAuth {
        return Deserializer.deserializeSessionAuth(result)
    }
}
