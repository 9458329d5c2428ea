/*
 * Rethrows the given error unchanged, so it never produces a SessionAuth value.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.libballyhooj.client.models.SessionAuth

private object GetWorkboxActiveCallErrorHandler : (Throwable) -> SessionAuth {
    override fun invoke(error: Throwable): SessionAuth = throw error
}
