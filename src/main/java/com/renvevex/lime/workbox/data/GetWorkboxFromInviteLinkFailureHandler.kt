/*
 * Failure callback for resolving an invite link: it logs the error with the link text and resumes
 * the suspended coroutine with that exception.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

import timber.log.Timber

private class GetWorkboxFromInviteLinkFailureHandler(
        private val link: String,
        private val continuation: Continuation<Workbox>
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Timber.e(e, "Failed get workbox from invite link: $link")
        // The continuation may be resumed just once, so this must be the only completion of this
        // request.
        continuation.resumeWithException(e!!)
    }
}
