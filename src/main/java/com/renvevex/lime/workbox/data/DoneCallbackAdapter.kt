/*
 * Wraps a Kotlin function as a jdeferred DoneCallback, forwarding each resolved result unchanged.
 */
package com.renvevex.lime.workbox.data

import org.jdeferred2.DoneCallback

internal class DoneCallbackAdapter(private val function: (Any?) -> Unit) : DoneCallback<Any?> {
    override fun onDone(result: Any?) = function(result)
}
