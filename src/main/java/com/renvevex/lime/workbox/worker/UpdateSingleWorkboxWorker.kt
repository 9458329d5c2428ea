package com.renvevex.lime.workbox.worker

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import com.renvevex.libballyhooj.exceptions.BallyhooException
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import timber.log.Timber

/**
 * Simple worker that will fetch a single workbox by its id from the server in order to refresh this workbox.
 * This is useful when we know the workbox id.
 */
class UpdateSingleWorkboxWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted private val workerParams: WorkerParameters,
    private val workboxRepository: WorkboxRepository
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): ListenableWorker.Result {
        val inputData = inputData
        // Int.MIN_VALUE marks a missing "workbox_id" key. createRequest always sets the key, so
        // this value appears only when the caller passed it or the data came from elsewhere.
        val workboxId = inputData.getInt("workbox_id", Int.MIN_VALUE)

        // A missing id fails the work permanently, because running it again cannot supply the id.
        if(workboxId == Int.MIN_VALUE)
            return Result.failure()

        return try {
            val workbox = workboxRepository.syncWorkboxById(workboxId, )
            Timber.d("Updated workbox: $workbox")
            Result.success()
        } catch (ballyhooEx: BallyhooException) {
            Timber.e(ballyhooEx)
            // If the server reports the workbox as not found, the work still succeeds, so no
            // failure is recorded for a workbox that no longer exists.
            val isWorkboxNotFound = BallyhooExceptionDB.isWorkboxNotFoundException(ballyhooEx)
            if (isWorkboxNotFound) {
                // Workbox not found, so we don't need to update it
                Result.success()
            } else{
                // Other errors fail the work
                Result.failure()
            }
        } catch (ex: Exception) {
            // Any other exception also fails the work, and it is not retried.
            Timber.e(ex)
            Result.failure()
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(
            appContext: Context,
            params: WorkerParameters
        ): UpdateSingleWorkboxWorker
    }

    companion object {
        /**
         * One unique name per workbox id, for example 42 gives "update_workbox_42".
         */
        fun getUniqueName(workboxId: Int) = "update_workbox_${workboxId}"

        /**
         * Create a request for a worker that refreshes the workbox with the given id.
         */
        fun createRequest(workboxId: Int): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val builder = OneTimeWorkRequest.Builder(UpdateSingleWorkboxWorker::class.java)

            val data = Data.Builder()
                .putInt("workbox_id", workboxId)
                .build()

            builder.setInputData(data)
                .setConstraints(constraints)

            // Expedited requests are only made on API 31 and up. If the expedited quota runs out,
            // the request runs as ordinary work instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }

            return builder.build()
        }
    }
}
