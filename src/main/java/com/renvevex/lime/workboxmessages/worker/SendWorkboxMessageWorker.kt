/*
 * A WorkManager worker sends one stored workbox chat message, identified by the UUID in its input
 * data. It loads the message from the repository and fails when the message is missing or deleted.
 * An already-sent message counts as success without being sent again. Unsent or failed messages
 * are delivered, and any delivery exception marks the message Failed. createRequest builds the
 * matching network-constrained request, and Factory lets injection supply the repository while
 * WorkManager supplies the context and parameters.
 */
package com.renvevex.lime.workboxmessages.worker

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import timber.log.Timber

class SendWorkboxMessageWorker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted workerParams: WorkerParameters,
    private val messagesRepository: WorkboxMessagesRepository
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // Missing input data yields an empty UUID, which goes through the same lookup and
        // not-found failure as an unknown UUID.
        val uuid = inputData.getString(ARG_MESSAGE_UUID).orEmpty()
        Timber.d("Start sending workbox message: $uuid")

        val message = messagesRepository.getWorkboxMessageByUuid(uuid)
        if (message == null || message.deleted) {
            Timber.d("Message with this id not found - might've been delivered by some other means")
            return Result.failure()
        }

        // The when has no else branch, so a new Status value needs its own branch here.
        return when (message.status) {
            BaseWorkboxChatMessage.Status.Unsent,
            BaseWorkboxChatMessage.Status.Failed -> handleUnsentOrFailedMessage(message)
            BaseWorkboxChatMessage.Status.SentSuccessfully -> {
                Timber.d("Message was already delivered")
                Result.success()
            }
        }
    }

    private suspend fun handleUnsentOrFailedMessage(message: BaseWorkboxChatMessage): Result {
        return try {
            messagesRepository.deliverTextChatMessage(message.workboxId, message)
            Timber.d("Message was sent")
            Result.success()
        } catch (e: Exception) {
            Timber.d(e, "Failed to deliver workbox message")
            messagesRepository.updateMessageStatus(
                message.id,
                BaseWorkboxChatMessage.Status.Failed
            )
            Result.failure()
        }
    }

    @AssistedFactory
    interface Factory {
        fun create(appContext: Context, params: WorkerParameters): SendWorkboxMessageWorker
    }

    companion object {
        /**
         * The same key is written by createRequest and read by doWork, so both must use this
         * constant.
         */
        private const val ARG_MESSAGE_UUID = "message_uuid"

        fun createRequest(messageUuid: String): OneTimeWorkRequest {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            val request = OneTimeWorkRequestBuilder<SendWorkboxMessageWorker>()
                .setInputData(workDataOf(ARG_MESSAGE_UUID to messageUuid))
                .setConstraints(constraints)
                .apply {
                    // The request is expedited only on Android 12 (API 31) and above. When the
                    // expedited quota is exhausted, it runs as ordinary work instead of being
                    // dropped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    }
                }
                .build()
            return request
        }
    }
}
