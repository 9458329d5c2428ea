/*
 * Deletes one workbox message in the background through WorkManager. createRequest puts the
 * workbox and message ids into the work input and requires a connected network. doWork later reads
 * the ids back and passes them to the repository's deleteMessage. Dagger builds the worker through
 * assisted injection: it supplies the repository, while WorkManager supplies the context and
 * parameters through Factory.
 */
package com.renvevex.lime.workboxmessages.worker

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
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import timber.log.Timber

class DeleteWorkboxMessageWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted private val workerParams: WorkerParameters,
    private val messagesRepository: WorkboxMessagesRepository
) : CoroutineWorker(appContext, workerParams) {

    @AssistedFactory
    interface Factory {
        fun create(
            appContext: Context,
            params: WorkerParameters
        ): DeleteWorkboxMessageWorker
    }

    override suspend fun doWork(): Result {
        // If a key is missing, the message id falls back to 0 and the workbox id to -1, and these
        // values are passed on unchanged.
        val messageId = inputData.getInt(ARG_MESSAGE_ID, 0)
        val workboxId = inputData.getInt(ARG_WORKBOX_ID, -1)

        Timber.d("Start deleting workbox message: $messageId")
        return try {
            messagesRepository.deleteMessage(
                workboxId = workboxId,
                messageId = messageId
            )
            Timber.d("End deleting workbox message: $messageId")
            Result.success()
        } catch (exception: Exception) {
            Timber.e(exception)
            // Any exception marks the work as failed rather than to be retried, so WorkManager
            // does not run it again.
            Result.failure()
        }
    }

    companion object {
        fun createRequest(workboxId: Int, messageId: Int): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val workRequest = OneTimeWorkRequestBuilder<DeleteWorkboxMessageWorker>()
                .setInputData(
                    Data.Builder()
                        .putInt(ARG_MESSAGE_ID, messageId)
                        .putInt(ARG_WORKBOX_ID, workboxId)
                        .build()
                )
                .setConstraints(constraints)
                .apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Expedited from Android 12 (S) upward. When the expedited quota runs out,
                        // the request runs as ordinary work instead.
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()

            return workRequest
        }

        private const val ARG_MESSAGE_ID = "message_id"
        private const val ARG_WORKBOX_ID = "workbox_id"
    }
}
