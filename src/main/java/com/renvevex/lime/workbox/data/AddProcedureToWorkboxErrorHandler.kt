/*
 * Rethrows whatever error it receives unchanged, so it never actually produces a Workbox.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

private object AddProcedureToWorkboxErrorHandler : (Throwable) -> Workbox {
    override fun invoke(error: Throwable): Workbox = throw error
}
