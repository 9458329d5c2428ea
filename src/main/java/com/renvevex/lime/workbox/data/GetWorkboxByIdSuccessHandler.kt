/*
 * Success callback for fetching a workbox by id. It deserializes the response, saves any token it
 * carries and then resumes the waiting coroutine with the workbox.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.authentication.WorkboxTokenStore
import com.renvevex.lime.workbox.Workbox

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import timber.log.Timber

private class GetWorkboxByIdSuccessHandler(
        private val workboxId: Int,
        private val dataSource: WorkboxNetworkDataSourceImpl,
        private val continuation: Continuation<Workbox>
) : (Map<String, Any?>) -> Unit {
    override fun invoke(map: Map<String, Any?>) {
        Timber.d("Obtained workbox by id: $workboxId")
        val workbox = WorkboxSerializer.deserialize(map, dataSource.client.currentUserId)

        val token = workbox.token
        // Only a non-null token is saved, keyed by the requested workboxId; with no token the
        // store is not touched.
        if (token != null) {
            WorkboxTokenStore.storeToken(workboxId, token)
        }

        // The coroutine resumes after the token is stored, so code that runs after the suspended
        // call can already read the token.
        continuation.resume(workbox)
    }
}
