package com.renvevex.lime.workbox.worker.procedures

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
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.job.core.FBJobManager
import com.talsatra.common.persistence.DataBaseManager
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import timber.log.Timber

class UpdateProcedureStateWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted private val workerParams: WorkerParameters,
    private val workboxRepository: WorkboxRepository
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): ListenableWorker.Result {
        return try {
            val inputData = inputData
            val taskUuid = inputData.getString("task_uuid") ?: ""
            val updateTime = inputData.getLong("action_time", 0)
            // A missing or unknown state name makes valueOf throw. The catch then retries the
            // work.
            val procedureState = ProcedureState.valueOf(inputData.getString("state") ?: "")
            val workboxId = inputData.getInt("workbox_id", 0)
            var taskId = inputData.getInt("task_id", 0)

            Timber.d("Update procedure $taskUuid state to $procedureState")

            if (taskId == 0) {
                Timber.d("Procedure id is 0, try getting updated id from local DB")
                // The id is read again from the local table on every run. A retry picks up the id
                // as soon as forwarding has stored it there.
                taskId = DataBaseManager.getInstance().getTicketTaskIdByUuidSync(taskUuid)
            }

            // Task id is 0, procedure wasn't attached to a ticket on server yet, try rescheduling
            if (taskId <= 0)
                throw IllegalStateException("Task id is 0, procedure wasn't attached to a ticket on server yet -> rescheduling")

            // The workbox id must be positive. It comes from the input data and is never looked up
            // again, so a failed check ends the work instead of retrying it.
            if (workboxId <= 0) {
                Timber.e("Can't forward procedure to offline workbox($workboxId) -> giving up")
                return Result.failure()
            }

            // If procedure is ended/canceled/deleted while there are still some jobs pending for this
            // procedure (i.e. uploads) we should first wait for all upload jobs to finish, before
            // updating the procedure state.
            if ((procedureState == ProcedureState.CANCELED || procedureState == ProcedureState.ENDED || procedureState == ProcedureState.DELETED) && FBJobManager.isProcedureUploadJobsPresent(taskUuid)) {
                // Throwing here leads to a retry, so ending, cancelling or deleting waits until no
                // upload jobs remain for this uuid. All other states are applied at once.
                throw IllegalStateException("Postponing setting the procedure state to $procedureState for procedure $taskUuid due to upload jobs pending")
            }

            // Update the procedure state in its workbox
            workboxRepository.updateProcedureState(
                workboxId = workboxId,
                taskUuid = taskUuid,
                taskId = taskId,
                state = procedureState.name,
                actionTime = updateTime
            )

            Timber.d("$taskUuid procedure state changed to: $procedureState")

            Result.success()
        } catch (ex: java.lang.Exception) {
            Timber.e(ex, "Unable to update procedure state -> reschedule")
            // Every exception retries here, so the checks above that throw act as postponement.
            // Retries follow WorkManager's backoff policy.
            Result.retry()
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(
            appContext: Context,
            params: WorkerParameters
        ): UpdateProcedureStateWorker
    }

    companion object {
        fun createRequest(taskUuid: String,
                          taskId: Int,
                          workboxId: Int,
                          state: ProcedureState): OneTimeWorkRequest {

            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val builder = OneTimeWorkRequest.Builder(UpdateProcedureStateWorker::class.java)

            val data = Data.Builder()
                .putString("task_uuid", taskUuid)
                .putInt("task_id", taskId)
                .putInt("workbox_id", workboxId)
                .putLong("action_time", System.currentTimeMillis())
                .putString("state", state.name)
                .build()

            builder.setInputData(data)
                .setConstraints(constraints)

            // Expedited only on API 31 and up, and it falls back to ordinary work when the quota
            // is exhausted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }

            return builder.build()
        }
    }
}
