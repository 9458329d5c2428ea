/*
 * Failure callback for the paginated list request: it logs the error and resumes the suspended
 * coroutine with it.
 */
package com.renvevex.lime.workbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

import timber.log.Timber

private class GetWorkboxListPaginatedFailureHandler(
        private val continuation: Continuation<ItemsListPage>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.e(e, "Failed to get getWorkboxListPaginated")
        // Only one resume per continuation is allowed, so this must be the only completion of this
        // request.
        continuation.resumeWithException(e!!)
    }
}
