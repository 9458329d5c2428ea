/*
 * Success callback for resolving an invite link. It deserializes the entire response map for the
 * client's current user and resumes the waiting coroutine with the resulting workbox.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import timber.log.Timber

private class GetWorkboxFromInviteLinkSuccessHandler(
        private val link: String,
        private val dataSource: WorkboxNetworkDataSourceImpl,
        private val continuation: Continuation<Workbox>
) : (Map<String, Any?>) -> Unit {
    override fun invoke(map: Map<String, Any?>) {
        Timber.d("Obtained workbox from invite link: $link")
        // As with the lookup by token, any token in the result is not stored here.
        val workbox = WorkboxSerializer.deserialize(map, dataSource.client.currentUserId)
        continuation.resume(workbox)
    }
}
