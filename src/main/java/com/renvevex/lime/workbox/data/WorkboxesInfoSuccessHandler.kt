/*
 * Ends a suspended workboxes-info request in success by logging it, converting the raw response
 * map with WorkboxSerializer.deserializeInfo and resuming the coroutine with the result.
 */
package com.renvevex.lime.workbox.data

import com.renvevex.lime.workbox.WorkboxesInfo
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import timber.log.Timber

internal class WorkboxesInfoSuccessHandler(private val userToken: String, private val continuation: Continuation<WorkboxesInfo>) : (Map<String, Any>) -> Unit {
    override fun invoke(response: Map<String, Any>) {
        Timber.d("Obtained workboxes info for $userToken")
        // If deserialization throws, the continuation is never resumed here.
        val workboxesInfo = WorkboxSerializer.deserializeInfo(response)
        continuation.resume(workboxesInfo)
    }
}
