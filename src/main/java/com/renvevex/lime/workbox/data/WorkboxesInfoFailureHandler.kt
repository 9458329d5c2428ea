/*
 * Ends a suspended workboxes-info request in failure by logging the error with the user token and
 * then resuming the coroutine with the throwable.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.WorkboxesInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException
import timber.log.Timber

internal class WorkboxesInfoFailureHandler(private val userToken: String, private val continuation: Continuation<WorkboxesInfo>) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        Timber.e(throwable, "Failed to get workboxes info for user token: $userToken")
        // A continuation may be resumed only once, so this handler and the success handler must
        // not both fire for one request.
        continuation.resumeWithException(throwable)
    }
}
