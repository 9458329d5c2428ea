/*
 * Failure callback for the lookup by call id: it logs the error together with the call id, then
 * resumes the suspended coroutine with that exception.
 */
package com.renvevex.lime.workbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

import timber.log.Timber

private class GetWorkboxByCallIdFailureHandler(
        private val callId: String,
        private val continuation: Continuation<WorkboxCallInfo>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.e(e, "Failed get workbox by callId: $callId")
        // Resuming with the exception makes the awaiting call throw it, and a second resume of the
        // same continuation would fail.
        continuation.resumeWithException(e!!)
    }
}
