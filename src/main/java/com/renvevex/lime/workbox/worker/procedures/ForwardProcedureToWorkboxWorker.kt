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
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.s3uploader.S3Manager
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import timber.log.Timber

/**
 * Sends a locally created procedure to its workbox on the server, then stores the server-assigned
 * task id in the local database.
 */
class ForwardProcedureToWorkboxWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted private val workerParams: WorkerParameters,
    private val workboxRepository: WorkboxRepository
) : CoroutineWorker(appContext, workerParams) {
    override suspend fun doWork(): ListenableWorker.Result {
        return try {
            val inputData = inputData
            val taskUuid = inputData.getString("task_uuid") ?: ""

            Timber.d("Start forwarding procedure $taskUuid to workbox")

            // Try in input data for workbox ID first.
            var workboxId = inputData.getInt("workbox_id", -1)

            // Otherwise obtain the workbox ID from the offline procedure's attached ticket.
            if (workboxId < 0) {
                // The -1 default marks a missing key. createRequest always writes the key, so this
                // fallback to the local ticket's id only applies when the caller passed a negative
                // id.
                workboxId = DataBaseManager.getInstance().getTicketTaskByUuidSync(taskUuid).ticketId
            }

            // The id must be positive after the fallback. The input id is the same on every
            // retry, so a failed check ends the work instead of retrying it.
            if (workboxId <= 0) {
                Timber.e("Can't forward procedure to offline workbox($workboxId) -> giving up")
                return Result.failure()
            }

            // Missing keys fall back to 0 or false.
            val procedureVersion = inputData.getInt("procedure_version", 0)
            val offline = inputData.getBoolean("offline", false)
            val procedureId = inputData.getInt("procedure_id", 0)
            val actionTime = inputData.getLong("action_time", 0)
            val ownerId = inputData.getInt("owner_id", 0)
            // A "values_json" value in the input wins. The URL is derived from the task uuid only
            // when that key is absent.
            val valuesUrl = inputData.getString("values_json") ?: S3Manager.getValuesUrlFromTicketTaskUuid(taskUuid)

            // Forward procedure to the server as a ticket task and add it to workbox
            val workbox = workboxRepository.addProcedureToWorkbox(
                workboxId = workboxId,
                procedureId = procedureId,
                procedureVersion = procedureVersion,
                state = "NEW",
                taskUuid = taskUuid,
                valuesUrl = valuesUrl,
                actionTime = actionTime,
                saveOffline = offline,
                ownerId = ownerId,
            )

            // Forwarding the offline procedure will also add this ticket task to server and retrieve a new ID which
            // needs to be updated in the procedure's table.
            val offlineTicketTask: TicketTask? = workbox.procedures.firstOrNull { it.taskUuid == taskUuid}
            // The local row is updated only if the returned workbox lists a procedure with the
            // same uuid. If none matches, the local row keeps its old id and the work still
            // succeeds.
            if (offlineTicketTask != null) {
                DataBaseManager.getInstance().updateTicketTaskIdAndProcedureUrl(offlineTicketTask)
            }

            Result.success()
        } catch (ex: java.lang.Exception) {
            // Every exception ends in a retry, so WorkManager runs this request again later.
            Timber.e(ex, "Unable to forward procedure to workbox -> reschedule")
            Result.retry()
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(
            appContext: Context,
            params: WorkerParameters
        ): ForwardProcedureToWorkboxWorker
    }

    companion object {
        /**
         * Create a request for a worker that forwards the procedure to its workbox.
         */
        fun createRequest(
            taskUuid: String,
            workboxId: Int,
            procedureVersion: Int,
            offline: Boolean,
            procedureId: Int,
            actionTime: Long,
            valuesJson: String,
            ownerId: Int
        ): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val builder = OneTimeWorkRequest.Builder(ForwardProcedureToWorkboxWorker::class.java)

            val data = Data.Builder()
                .putString("task_uuid", taskUuid)
                .putInt("workbox_id", workboxId)
                .putInt("procedure_version", procedureVersion)
                .putBoolean("offline", offline)
                .putInt("procedure_id", procedureId)
                .putLong("action_time", actionTime)
                .putString("values_json", valuesJson)
                .putInt("owner_id", ownerId)
                .build()

            // The tag is per workbox id, for example 7 gives "forward_procedure_to_workbox_7".
            // Requests for one workbox can then be queried or cancelled together.
            builder.setInputData(data)
                .setConstraints(constraints)
                .addTag(getTag(workboxId))

            // On API 31 and up the request is expedited, and it runs as ordinary work once the
            // quota is used up.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }

            return builder.build()
        }

        fun getTag(workboxId: Int) = "forward_procedure_to_workbox_$workboxId"
    }
}
