/*
 * Failure callback for fetching a workbox by token: it logs the error along with the token and
 * resumes the suspended coroutine with that exception.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

import timber.log.Timber

private class GetWorkboxByTokenFailureHandler(
        private val workboxToken: String,
        private val continuation: Continuation<Workbox>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.e(e, "Failed get workbox by token: $workboxToken")
        // A continuation accepts a single resume, so this must be the only completion of this
        // request.
        continuation.resumeWithException(e!!)
    }
}
