/*
 * Bridges a Guava ListenableFuture to a suspended coroutine by passing the future's result or
 * failure to the continuation when run.
 */
package com.renvevex.lime.workboxmessages

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.CancellationException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.CancellableContinuation

class ListenableFutureAwaitRunnable(
    private val cancellableContinuation: CancellableContinuation<Any?>,
    private val future: ListenableFuture<Any?>
) : Runnable {

    override fun run() {
        try {
            // get() blocks until the future is done.
            cancellableContinuation.resume(future.get())
        } catch (e: Throwable) {
            // Uses the wrapped failure, as held inside an ExecutionException, when present.
            val cause = e.cause ?: e
            if (e is CancellationException) {
                cancellableContinuation.cancel(cause)
            } else {
                cancellableContinuation.resumeWithException(cause)
            }
        }
    }
}
