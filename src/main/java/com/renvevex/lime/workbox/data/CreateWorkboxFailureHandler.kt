/*
 * Failure callback that logs the error and resumes the waiting coroutine with it, so the suspended
 * caller sees the exception.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

import timber.log.Timber

private class CreateWorkboxFailureHandler(
        private val continuation: Continuation<Workbox>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.e(e, "Failed to create workbox")
        // A continuation can be resumed only once, so this must run at most once and never after a
        // success resume.
        continuation.resumeWithException(e!!)
    }
}
