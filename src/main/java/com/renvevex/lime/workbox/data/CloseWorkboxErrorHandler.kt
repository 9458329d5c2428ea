/*
 * Rethrows the received error as it is, so it never yields a Workbox.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

private object CloseWorkboxErrorHandler : (Throwable) -> Workbox {
    override fun invoke(error: Throwable): Workbox = throw error
}
