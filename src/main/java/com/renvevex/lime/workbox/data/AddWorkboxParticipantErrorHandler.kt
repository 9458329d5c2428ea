/*
 * Handles a failure by rethrowing it unchanged, so no Workbox is ever returned.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

private object AddWorkboxParticipantErrorHandler : (Throwable) -> Workbox {
    override fun invoke(error: Throwable): Workbox = throw error
}
