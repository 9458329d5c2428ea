/*
 * Exposes the client's reopenWorkbox call as a plain function from a workbox id to a promise of a
 * string-keyed map.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import org.jdeferred2.Promise

internal class ReopenWorkboxReference(private val client: HLWorkboxClient) : (String) -> Promise<out Map<String, Any?>, Throwable, out Void?> {
    override fun invoke(workboxId: String): Promise<out Map<String, Any?>, Throwable, out Void?> {
        // Delegates directly, with no error handling or mapping added here.
        return client.reopenWorkbox(workboxId)
    }
}
