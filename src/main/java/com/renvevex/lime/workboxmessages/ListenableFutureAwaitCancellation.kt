/*
 * Cancels the wrapped future without interrupting it, whatever cause it is handed.
 */
package com.renvevex.lime.workboxmessages

import com.google.common.util.concurrent.ListenableFuture

class ListenableFutureAwaitCancellation(
    private val future: ListenableFuture<Any?>
) : Function1<Throwable, Unit> {
    override fun invoke(cause: Throwable) {
        future.cancel(false)
    }
}
