/*
 * Wraps a Kotlin function as a jdeferred FailCallback, forwarding each rejection value unchanged.
 */
package com.renvevex.lime.workbox.data

import org.jdeferred2.FailCallback

internal class FailCallbackAdapter(private val function: (Any?) -> Unit) : FailCallback<Any?> {
    override fun onFail(result: Any?) = function(result)
}
