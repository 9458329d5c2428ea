/*
 * Failure callback for fetching a workbox by numeric id: it logs the error with that id and
 * resumes the suspended coroutine exceptionally.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

import timber.log.Timber

private class GetWorkboxByIdFailureHandler(
        private val workboxId: Int,
        private val continuation: Continuation<Workbox>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.e(e, "Failed get workbox by id: $workboxId")
        // The coroutine may only be resumed once, so this handler must not run after a success
        // handler has resumed it.
        continuation.resumeWithException(e!!)
    }
}
