/*
 * Success callback for fetching a workbox by token. It deserializes the whole response map with
 * the client's current user id and resumes the coroutine with the result.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.Workbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import timber.log.Timber

private class GetWorkboxByTokenSuccessHandler(
        private val workboxToken: String,
        private val dataSource: WorkboxNetworkDataSourceImpl,
        private val continuation: Continuation<Workbox>
) : (Map<String, Any?>) -> Unit {
    override fun invoke(map: Map<String, Any?>) {
        Timber.d("Obtained workbox by token: $workboxToken")
        // Unlike the lookup by id, no token from the response is written to WorkboxTokenStore
        // here.
        val workbox = WorkboxSerializer.deserialize(map, dataSource.client.currentUserId)
        continuation.resume(workbox)
    }
}
