/*
 * Fetches the workbox info for one workspace as a network-constrained background job and retries
 * whenever any step fails. doWork reads the workspace id from the input data, turns the
 * callback-based client call into a suspended auth-token lookup, and then passes that token to the
 * repository. The companion object builds the matching request and a per-workspace unique name,
 * which callers can pair when they enqueue unique work.
 */
package com.renvevex.lime.worker.workers

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

class UpdateWorkspaceWorkboxesInfoWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted private val workerParams: WorkerParameters,
    private val workboxRepository: WorkboxRepository
) : CoroutineWorker(appContext, workerParams) {

    @AssistedFactory
    interface Factory {
        fun create(appContext: Context, params: WorkerParameters): UpdateWorkspaceWorkboxesInfoWorker
    }

    override suspend fun doWork(): Result {
        // When the id key is missing, the worker falls back to Int.MIN_VALUE rather than failing.
        // The lookup still runs with that value.
        val workspaceId = inputData.getInt(ARG_WORKSPACE_ID, Int.MIN_VALUE)
        try {
            val authToken = getWorkspaceAuthToken(workspaceId)
            val workboxesInfo = workboxRepository.getWorkboxesInfo(workspaceId, authToken)
            Timber.d("Updated workspace $workspaceId workboxes info: $workboxesInfo")
        } catch (e: Exception) { Timber.e(e); return Result.retry() }
        return Result.success()
    }

    /**
     * Bridges the done/fail callbacks into a suspend call. The coroutine stays suspended until one
     * of the two callbacks resumes it, and a continuation may be resumed only once.
     */
    private suspend fun getWorkspaceAuthToken(workspaceId: Int): String = suspendCoroutine { continuation ->
        HLClient.getWorkspaceAuthInfo(workspaceId)
            .done { results ->
                Timber.d("Obtained workspace auth info for $workspaceId")
                // The token is taken to be the first element of the results, cast to String.
                continuation.resume(results[0] as String)
            }
            .fail { error ->
                Timber.e(error, "Failed to get workspace auth token for: $workspaceId")
                continuation.resumeWithException(error)
            }
    }

    companion object {
        private const val ARG_WORKSPACE_ID = "workspace_id"

        /**
         * For example, workspace 7 gives "update_workspace_workboxes_7". createRequest does not
         * apply this name, so the caller has to pass it when enqueuing unique work.
         */
        fun getUniqueName(workspaceId: Int) = "update_workspace_workboxes_$workspaceId"

        fun createRequest(workspaceId: Int): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

           return OneTimeWorkRequestBuilder<UpdateWorkspaceWorkboxesInfoWorker>()
                .setInputData(Data.Builder()
                    .putInt(ARG_WORKSPACE_ID, workspaceId)
                    .build())
               .setConstraints(constraints)
               .apply {
                   // Expedited work is requested only on API 31 and above. OutOfQuotaPolicy lets
                   // the request run as ordinary work once the expedited quota is used up instead
                   // of being dropped.
                   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
               }
                .build()
        }
    }
}
