/*
 * Success callback for the lookup by call id. It unpacks the response into a WorkboxCallInfo and
 * resumes the waiting coroutine with it.
 */
package com.renvevex.lime.workbox.data

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import timber.log.Timber

private class GetWorkboxByCallIdSuccessHandler(
        private val callId: String,
        private val dataSource: WorkboxNetworkDataSourceImpl,
        private val continuation: Continuation<WorkboxCallInfo>
) : (Map<String, Any?>) -> Unit {
    override fun invoke(map: Map<String, Any?>) {
        Timber.d("Obtained workbox by callId: $callId")
        // The "workbox" entry must be a map, or this cast throws; the client's current user id
        // goes into deserialization.
        val workbox = WorkboxSerializer.deserialize(map["workbox"] as Map<*, *>, dataSource.client.currentUserId)
        // A missing or differently typed auto_created or owner_id value makes these casts throw
        // before the continuation is resumed.
        val autoCreated = map["auto_created"] as Boolean
        val ownerId = map["owner_id"] as Int
        val workboxCallInfo = WorkboxCallInfo(workbox, autoCreated, ownerId)
        continuation.resume(workboxCallInfo)
    }
}
