/*
 * Wraps the client's closeWorkbox call as a function from an id string to the client's own
 * promise, passing the id through untouched.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient

import org.jdeferred2.Promise

private class CloseWorkboxCall(private val client: HLWorkboxClient)
    : (String) -> Promise<out Map<String, Any?>, Throwable, out Void?> {
    override fun invoke(id: String) = client.closeWorkbox(id)
}
