/*
 * WorkManager worker that pushes a media chat message's files to remote storage in two stages,
 * first the placeholder image and then the main file, using the upload and copy calls delegated to
 * S3UploaderImpl. createRequest packs the workspace, workbox and message ids into the input data,
 * and doWork reads them back. doWork then checks the stored credentials against the workspace and
 * loads the message. For each stage it either uploads the local file or copies the existing remote
 * URL, depending on the message's copied flags, and writes the new URL back through the
 * repository. Transient errors and workspace mismatches return retry, while a missing file or a
 * non-media message enqueues deletion and returns failure.
 */
package com.renvevex.lime.workboxmessages.worker

import android.content.Context
import android.os.Build
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkerParameters
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.io.FileNotFoundException
import timber.log.Timber

class UploadAWSS3Worker @AssistedInject constructor(
    @Assisted private val appContext: Context,
    @Assisted private val workerParams: WorkerParameters,
    private val messagesRepository: WorkboxMessagesRepository,
    private val s3CredentialsProvider: S3CredentialsProvider
) :
    CoroutineWorker(appContext, workerParams),
    S3Uploader by S3UploaderImpl(s3CredentialsProvider) {
    /**
     * Input-data keys shared by createRequest and doWork, so both sides must use the same
     * constants.
     */
    companion object {
        private const val ARG_MESSAGE_ID = "message_id"
        private const val WORKSPACE_ID = "workspace_id"
        private const val WORKBOX_ID = "workbox_id"

        /**
         * Builds a one-shot request that only runs with a network connection. On API 31 and above
         * it is expedited, falling back to normal work when the expedited quota is used up.
         */
        fun createRequest(workspaceId: Int, workboxId: Int, messageId: Int): OneTimeWorkRequest {
            val constraints =
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val builder = OneTimeWorkRequest.Builder(UploadAWSS3Worker::class.java)
            val data =
                Data.Builder().putInt(ARG_MESSAGE_ID, messageId)
                    .putInt(WORKSPACE_ID, workspaceId).putInt(WORKBOX_ID, workboxId).build()
            val configuredBuilder = builder.setInputData(data).setConstraints(constraints)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                configuredBuilder.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
            }
            return configuredBuilder.build()
        }
    }

    override suspend fun doWork(): Result {
        // Missing keys read as -1 for the workbox, 0 for the workspace and 0 for the message id.
        val workboxId = workerParams.inputData.getInt(WORKBOX_ID, -1)
        val inputWorkspaceId = workerParams.inputData.getInt(WORKSPACE_ID, 0)
        val workspaceId = s3CredentialsProvider.s3Data()?.workspaceId
        // Retries until credentials exist and belong to the workspace the request was made for,
        // e.g. input workspace 5 with credentials for workspace 7 returns retry.
        if (workspaceId == null || workspaceId != inputWorkspaceId) {
            return Result.retry()
        }
        val messageId: Int = workerParams.inputData.getInt(ARG_MESSAGE_ID, 0)
        val message = messagesRepository.getWorkboxMessageById(messageId)

        // A null message fails without deleting anything, while a non-media message is enqueued
        // for deletion before failing.
        if (message !is MediaWorkboxChatMessage) {
            if (message != null) {
                Timber.d("Not a media message")
                messagesRepository.enqueueDeleteMessage(workboxId, message.uuid)
            }
            return Result.failure()
        }

        // The placeholder stage runs first, and any result other than a plain success ends the
        // work before the main file is touched.
        var result =
            if (!message.isPlaceholderUrlCopied) handlePlaceholderUpload(
                workboxId,
                message
            ) else handlePlaceholderCopy(message)
        if (result != Result.success()) {
            return result
        }
        result =
            if (!message.isUrlCopied) handleMainPartUpload(workboxId, message) else handleMainPartCopy(
                message
            )

        return result
    }

    /**
     * After a successful copy the new URL is stored and the copied flag cleared. On a later run
     * the upload path then sees a non-empty placeholderUrl and returns success at once. With no
     * placeholder URL, only the flag is cleared.
     */
    private suspend fun handlePlaceholderCopy(message: MediaWorkboxChatMessage): Result {
        if (!message.placeholderUrl.isNullOrEmpty() && message.placeholderUrl?.length ?: -1 > 0) {
            val url = try {
                copy(appContext, message.placeholderUrl, "image/jpeg")
            } catch (e: Exception) {
                Timber.e(e, "Failed to copy file %s", message.placeholderUrl)
                return Result.retry()
            }
            try {
                messagesRepository.updateMediaMessagePlaceholderUrl(message.uuid, url)
            } catch (e: Exception) {
                Timber.e(e, "Failed to copy file %s", message.placeholderUrl)
                return Result.retry()
            }
        }
        messagesRepository.updatePlaceholderUrlCopied(message.uuid, false)
        return Result.success()
    }

    private suspend fun handlePlaceholderUpload(
        workboxId: Int,
        message: MediaWorkboxChatMessage
    ): Result {
        // A placeholder that already has a remote URL is done, and a message with no local
        // placeholder also passes, so the placeholder stage never fails for lack of a file.
        if (!message.placeholderUrl.isNullOrEmpty()) return Result.success()
        if ((message.localPlaceholderUri?.length ?: -1) > 0) {
            try {
                val placeholderUrl =
                    upload(appContext, message.localPlaceholderUri!!, "image/jpeg")
                messagesRepository.updateMediaMessagePlaceholderUrl(message.uuid, placeholderUrl)
            } catch (e: FileNotFoundException) {
                Timber.e(e, "Failed to read file %s", message.localPlaceholderUri)
                messagesRepository.enqueueDeleteMessage(workboxId, message.uuid)
                return Result.failure()
            } catch (e: Exception) {
                Timber.e(e, "Failed to upload file %s", message.localPlaceholderUri)
                return Result.retry()
            }
        }
        return Result.success()
    }

    private suspend fun handleMainPartUpload(
        workboxId: Int,
        message: MediaWorkboxChatMessage
    ): Result {

        // A non-empty remote URL means an earlier run already uploaded the main file, so a retry
        // does not upload it again.
        if (message.url.length > 0) {
            return Result.success()
        }
        // Without a local file there is nothing to upload, so the message is deleted rather than
        // retried.
        if (message.localUri.isNullOrEmpty()) {
            Timber.d("local url is null")
            messagesRepository.enqueueDeleteMessage(workboxId, message.uuid)
            return Result.failure()
        }
        try {
            val url = upload(appContext, message.localUri, message.mimeType)
            messagesRepository.updateMediaMessageUrl(message.uuid, url)
        } catch (e: FileNotFoundException) {
            Timber.e(e, "Failed to read file %s", message.localUri)
            messagesRepository.enqueueDeleteMessage(workboxId, message.uuid)
            return Result.failure()
        } catch (e: Exception) {
            Timber.e(e, "Failed to upload file %s", message.localUri)
            return Result.retry()
        }
        return Result.success()
    }

    /**
     * Mirrors handlePlaceholderCopy for the main file, passing the message's own mime type instead
     * of image/jpeg and clearing the main copied flag on success.
     */
    private suspend fun handleMainPartCopy(message: MediaWorkboxChatMessage): Result {
        val url = try {
            copy(appContext, message.url, message.mimeType)
        } catch (e: Exception) {
            Timber.e(e, "Failed to copy file %s", message.placeholderUrl)
            return Result.retry()
        }
        try {
            messagesRepository.updateMediaMessageUrl(message.uuid, url)
        } catch (e: Exception) {
            Timber.e(e, "Failed to copy file %s", message.placeholderUrl)
            return Result.retry()
        }

        messagesRepository.updateUrlCopied(message.uuid, false)
        return Result.success()
    }

    /**
     * Assisted factory: the caller passes the context and worker parameters, and dependency
     * injection supplies the repository and credentials provider.
     */
    @AssistedFactory
    interface Factory {
        fun create(
            appContext: Context,
            params: WorkerParameters
        ): UploadAWSS3Worker
    }
}
