/*
 * Turns user actions on a workbox chat into local database rows and background WorkManager jobs,
 * and keeps those rows in step with the server. New outgoing messages are built here and stored
 * through localDataSource. They are then handed to unique work named by the message uuid, so a
 * later cancel or replace by that uuid reaches the same job; attachments chain an upload request
 * ahead of the send request. Sync methods read anchors from the local store (oldest sent, newest
 * sent or last edited synced message) and pull pages from networkDataSource in ascending or
 * descending order. Deletes and edits change the local row first, then either call the server or
 * queue a worker.
 */
package com.renvevex.lime.workboxmessages

import android.database.sqlite.SQLiteException
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.work.ExistingWorkPolicy
import androidx.work.Operation
import androidx.work.WorkManager
import androidx.work.await
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.utils.s3uploader.FileUtils
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxMessagesClient
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.workboxmessages.data.ItemsListPage
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesLocalDataSource
import com.renvevex.lime.workboxmessages.data.WorkboxMessagesNetworkDataSource
import com.renvevex.lime.workboxmessages.data.entity.AudioWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage.Status
import com.renvevex.lime.workboxmessages.data.entity.DocumentWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ImageWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.QRWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.VideoWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.WorkboxMessagesSerializer
import com.renvevex.lime.workboxmessages.data.entity.metadata.ProcedureStateMessageMetadata
import com.renvevex.lime.workboxmessages.worker.DeleteWorkboxMessageWorker
import com.renvevex.lime.workboxmessages.worker.SendWorkboxMessageWorker
import com.renvevex.lime.workboxmessages.worker.UploadAWSS3Worker
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * In every method that creates a message, the row is inserted locally before any work is queued,
 * because the worker requests carry only a uuid, a message id or workbox ids and not the message
 * itself.
 */
class WorkboxMessagesRepositoryImpl @Inject constructor(
    private val networkDataSource: WorkboxMessagesNetworkDataSource,
    private val localDataSource: WorkboxMessagesLocalDataSource,
    private val messagesClient: HLWorkboxMessagesClient,
    private val workManager: WorkManager
): WorkboxMessagesRepository {

    override suspend fun enqueueTextChatMessage(
        message: String,
        workboxId: Int,
        procedureInfo: ProcedureInfo?
    ) {
        // Builds an unsent message from the current user with created and sent times both set to
        // now; the id comes from getMessageIdForInsert and the uuid from generateUuid, and that
        // uuid later names the send job.
        val textMessage = TextWorkboxChatMessage(
            message,
            localDataSource.getMessageIdForInsert(),
            workboxId,
            messagesClient.currentUserAsContact,
            messagesClient.currentUserAsContact.name,
            Status.Unsent,
            Date(),
            Date(),
            false,
            false,
            2,
            uuid = BaseWorkboxChatMessage.generateUuid(),
            procedureInfo = procedureInfo
        )

        localDataSource.insertMessage(textMessage)
        // KEEP makes a second enqueue under the same uuid a no-op while the first job is still
        // pending, so one message never gets two queued sends.
        workManager.enqueueUniqueWork(
            textMessage.uuid,
            ExistingWorkPolicy.KEEP,
            SendWorkboxMessageWorker.createRequest(textMessage.uuid)
        )
    }

    override suspend fun enqueueQRChatMessage(
        message: String,
        title: String?,
        workboxId: Int,
        procedureInfo: ProcedureInfo?
    ) {
        // Same build, insert and queue sequence as enqueueTextChatMessage, with the optional title
        // passed as the second argument.
        val qrMessage = QRWorkboxChatMessage(
            message,
            title,
            localDataSource.getMessageIdForInsert(),
            workboxId,
            messagesClient.currentUserAsContact,
            messagesClient.currentUserAsContact.name,
            Status.Unsent,
            Date(),
            Date(),
            false,
            false,
            2,
            uuid = BaseWorkboxChatMessage.generateUuid(),
            procedureInfo = procedureInfo
        )

        localDataSource.insertMessage(qrMessage)
        workManager.enqueueUniqueWork(
            qrMessage.uuid,
            ExistingWorkPolicy.KEEP,
            SendWorkboxMessageWorker.createRequest(qrMessage.uuid)
        )
    }

    override suspend fun enqueueAttachmentMessage(
        attachmentUri: Uri,
        filename: String,
        mimeType: String,
        workboxId: Int,
        workspaceId: Int,
        placeholderLocalUri: Uri?,
        procedureInfo: ProcedureInfo?,
        isCopyFromKnowledge: Boolean
    ) {
        // Knowledge copies take a separate builder that places the URI in different argument slots
        // and does not attach procedureInfo.
        val toSend = if(!isCopyFromKnowledge)
            createMessageBasedOnMimeType(mimeType, filename, attachmentUri, workboxId, placeholderLocalUri, procedureInfo)
        else
            createFromCopyMessageBasedOnMimeType(mimeType, filename, attachmentUri, workboxId, placeholderLocalUri)

        Timber.d("toSend = $toSend")

        // Must run before the requests are built: UploadAWSS3Worker receives only toSend.id and
        // SendWorkboxMessageWorker only toSend.uuid, so both rely on the stored row.
        localDataSource.insertMessage(toSend)

        // uploading goes first
        val uploadMediaWorker = UploadAWSS3Worker.createRequest(workspaceId, workboxId, toSend.id)
        // sending goes next
        val sendWorkboxMessageWorker = SendWorkboxMessageWorker.createRequest(toSend.uuid)

        // Both requests share the unique name toSend.uuid, and then() makes the send wait for the
        // upload to succeed; cancelling that name in enqueueDeleteMessage stops the whole chain.
        // KEEP ignores the call if a chain with that name is already pending.
        workManager
            .beginUniqueWork(toSend.uuid, ExistingWorkPolicy.KEEP, uploadMediaWorker)
            .then(sendWorkboxMessageWorker)
            .enqueue()
    }

    /**
     * Copy variant: the attachment URI goes into the first argument, and the first of the two
     * flags after the nullable slots is true; no procedureInfo is passed, so copied items carry
     * none.
     */
    private suspend fun createFromCopyMessageBasedOnMimeType(
        mimeType: String,
        filename: String,
        attachmentUri: Uri,
        workboxId: Int,
        placeholderLocalUri: Uri?
    ): MediaWorkboxChatMessage =
        when {
            // The image copy has no slot filled from placeholderLocalUri, so any placeholder
            // passed in is dropped here.
            ExtensionConstants.isImageMimeType(mimeType) -> ImageWorkboxChatMessage(
                attachmentUri.toString(),
                null,
                filename,
                mimeType,
                null,
                null,
                null,
                true,
                false,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid()
            )
            // For video (and the document branch below) the placeholder URI fills the fifth
            // argument and the second flag is true only when one was given, e.g. a null
            // placeholder yields a null fifth argument and false.
            ExtensionConstants.isVideoMimeType(mimeType) -> VideoWorkboxChatMessage(
                attachmentUri.toString(),
                null,
                filename,
                mimeType,
                placeholderLocalUri?.toString(),
                null,
                null,
                true,
                placeholderLocalUri != null,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid()
            )
            // Audio takes one fewer nullable argument than video and never receives
            // placeholderLocalUri.
            ExtensionConstants.isAudioMimeType(mimeType) -> AudioWorkboxChatMessage(
                attachmentUri.toString(),
                null,
                filename,
                mimeType,
                null,
                null,
                true,
                false,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid()
            )
            else -> DocumentWorkboxChatMessage(
                attachmentUri.toString(),
                null,
                filename,
                mimeType,
                placeholderLocalUri?.toString(),
                null,
                null,
                true,
                placeholderLocalUri != null,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid()
            )
        }

    // image/video/audio, anything else is sent as a document
    private suspend fun createMessageBasedOnMimeType(
        mimeType: String,
        filename: String,
        attachmentUri: Uri,
        workboxId: Int,
        placeholderLocalUri: Uri?,
        procedureInfo: ProcedureInfo?
    ): MediaWorkboxChatMessage =
        when {
            // Fresh uploads pass the attachment URI in the sixth argument and the placeholder in
            // the seventh, with both flags false, unlike the copy builder above.
            ExtensionConstants.isImageMimeType(mimeType) -> ImageWorkboxChatMessage(
                "",
                null,
                filename,
                mimeType,
                null,
                attachmentUri.toString(),
                placeholderLocalUri?.toString(),
                false,
                false,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid(),
                procedureInfo = procedureInfo
            )
            ExtensionConstants.isVideoMimeType(mimeType) -> VideoWorkboxChatMessage(
                "",
                null,
                filename,
                mimeType,
                null,
                attachmentUri.toString(),
                placeholderLocalUri?.toString(),
                false,
                false,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid(),
                procedureInfo = procedureInfo
            )
            // Audio again has no placeholder slot, so placeholderLocalUri is ignored for audio in
            // both builders.
            ExtensionConstants.isAudioMimeType(mimeType) -> AudioWorkboxChatMessage(
                "",
                null,
                filename,
                mimeType,
                null,
                attachmentUri.toString(),
                false,
                false,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid(),
                procedureInfo = procedureInfo
            )
            else -> DocumentWorkboxChatMessage(
                "",
                null,
                filename,
                mimeType,
                null,
                attachmentUri.toString(),
                placeholderLocalUri?.toString(),
                false,
                false,
                localDataSource.getMessageIdForInsert(),
                workboxId,
                messagesClient.currentUserAsContact,
                messagesClient.currentUserAsContact.name,
                Status.Unsent,
                Date(),
                Date(),
                false,
                false,
                2,
                uuid = BaseWorkboxChatMessage.generateUuid(),
                procedureInfo = procedureInfo
            )
        }

    override suspend fun enqueuePreviouslyFailedMessage(message: BaseWorkboxChatMessage) {
        // update sentTime before enqueueing the message again
        localDataSource.updateMessageSentTime(message.id)
        // Reuses the original uuid as the work name, so if a send for this message is still
        // pending, KEEP leaves it alone and nothing new is queued.
        workManager.enqueueUniqueWork(
            message.uuid,
            ExistingWorkPolicy.KEEP,
            SendWorkboxMessageWorker.createRequest(message.uuid)
        )
    }

    override suspend fun deliverTextChatMessage(
        workboxId: Int,
        message: BaseWorkboxChatMessage
    ) {
        // Ids of zero or below go through sendWorkboxMessage and positive ids through
        // editWorkboxMessage; the same path therefore serves both first delivery and later edits.
        val savedMessage: BaseWorkboxChatMessage = if (message.id <= 0)
            networkDataSource.sendWorkboxMessage(workboxId, message)
        else
            networkDataSource.editWorkboxMessage(workboxId, message)
        // Stores the message object returned by the server, not the one passed in.
        localDataSource.insertMessage(savedMessage)
    }

    /**
     * Reads only from localDataSource; the sync methods below are what bring server data into it.
     */
    override fun queryWorkboxMessages(workboxId: Int): Flow<List<BaseWorkboxChatMessage>> {
        return localDataSource.getWorkboxMessages(workboxId)
    }

    override suspend fun syncWorkboxMessages(workboxId: Int, limit: Int) {
        // get the last sent synced message
        val lastSentMessage = localDataSource.getLastSentSyncedMessage(workboxId)
        Timber.d("lastSentMessage = $lastSentMessage")
        // Having any sent, synced message locally picks the incremental update path; an empty
        // local history instead loads the most recent limit messages in one call.
        if (lastSentMessage != null) {
            syncMessagesUpdatesPage(workboxId, limit)
        } else {
            val messages = networkDataSource.getWorkboxMessageRecentHistory(workboxId, limit)
            localDataSource.insertMessages(messages)
        }
    }

    override suspend fun syncMessagesHistoryPage(workboxId: Int, limit: Int) {
        // reference is the oldest sent synced message, going DESC (newest to oldest)
        val oldestMessage = localDataSource.getOldestSentSyncedMessage(workboxId) ?: return
        // Asks for up to limit messages older than the current oldest id, so repeated calls walk
        // further back in time.
        val messages = networkDataSource.getWorkboxMessageHistoryByDirection(
            workboxId, oldestMessage.id, "DESC",limit
        )
        Timber.d("syncMessagesHistoryPage = $messages")
        localDataSource.insertMessages(messages)
    }

    override suspend fun syncMessagesUpdatesPage(workboxId: Int, limit: Int) {
        // Anchors are re-read after each full page because syncMessagesUpdateSince writes into the
        // same store they are read from.
        var reference = localDataSource.getLastEditedOrDeletedSyncedMessage(workboxId)
        var lastSentMessage = localDataSource.getOldestSentSyncedMessage(workboxId)
        do {
            // keep syncing updates page by page until a page is not full
            val referenceTime = reference?.editedTime ?: lastSentMessage?.sentTime ?: Date(0L)
            Timber.d("Reference message time: $referenceTime")

            val updated: Int =
                try {
                    // Any failure logs and returns from the whole method, so the ascending fetch
                    // for new messages at the end is skipped too.
                    syncMessagesUpdateSince(workboxId, referenceTime, limit)
                } catch (e: Exception) {
                    Timber.e(e)
                    return
                }
            Timber.d("Updated $updated messages for workbox $workboxId")

            // A short page means the server has no more updates: with limit 50, a page of 12 stops
            // the loop, while exactly 50 triggers another round from the new anchors.
            if (updated < limit)
                break

            reference = localDataSource.getLastEditedOrDeletedSyncedMessage(workboxId)
            lastSentMessage = localDataSource.getOldestSentSyncedMessage(workboxId)

        } while (true)

        //in case there are newly sent messages after the update
        val messages = networkDataSource.getWorkboxMessageHistoryByDirection(
            workboxId,
            localDataSource.getLastSentSyncedMessage(workboxId)?.id ?: return, "ASC", limit)
        Timber.d("syncMessagesUpdatesPage = $messages")
        localDataSource.insertMessages(messages)
    }

    override suspend fun syncMessagesUpdateSince(
        workboxId: Int,
        timestamp: Date,
        limit: Int
    ): Int {
        // Writes through updateMessages instead of insertMessages, as these are changes to
        // existing messages.
        val messages = networkDataSource.getWorkboxMessageUpdateSince(workboxId, timestamp, limit)
        localDataSource.updateMessages(messages)
        // The count is what syncMessagesUpdatesPage compares against limit to decide whether to
        // fetch another page.
        return messages.size
    }

    override suspend fun getWorkboxMessageById(messageId: Int): BaseWorkboxChatMessage? {
        return localDataSource.getWorkboxMessageById(messageId)
    }

    override suspend fun getWorkboxMessageByUuid(messageUuid: String): BaseWorkboxChatMessage? {
        return localDataSource.getWorkboxMessageByUuid(messageUuid)
    }

    override suspend fun syncWorkboxMessagesPage(
        workboxId: Int,
        limit: Int,
        after: Any?
    ): ItemsListPage {
        // Returns the server page directly; nothing from it is written to the local store here.
        val messagesPage = networkDataSource.getWorkboxMessagesPaginated(workboxId, limit, after)
        return messagesPage
    }

    override suspend fun updateMessageStatus(messageId: Int, status: BaseWorkboxChatMessage.Status) {
        localDataSource.updateMessageStatus(messageId, status)
    }

    override suspend fun deleteMessage(workboxId: Int, messageId: Int) {
        // Marks the row deleted before the network call so observers see it gone at once.
        localDataSource.setMessageDeleted(messageId, true)
        try {
            val deletedMessage = networkDataSource.deleteWorkboxMessage(workboxId, messageId)
            localDataSource.insertMessage(deletedMessage)
        } catch (exception: Exception) {
            // Rolls the local flag back if the server call fails and rethrows, leaving local and
            // server state matching.
            localDataSource.setMessageDeleted(messageId, false)
            throw exception
        }
    }

    override suspend fun enqueueDeleteMessage(workboxId: Int, messageUuid: String) {
        val message = localDataSource.getWorkboxMessageByUuid(messageUuid) ?: return
        // A uuid with no local row returns silently; the branch taken depends on how far the
        // message got.
        when(message.status) {
            // Cancelling by uuid stops the single send job or the whole upload-then-send chain,
            // since both are named by that uuid.
            Status.Unsent -> {
                // no need to send message to server if not sent yet
                localDataSource.setMessageDeleted(message.id, true)
                // stop worker that is trying to upload...
                val result = workManager.cancelUniqueWork(message.uuid).await()
                Timber.d("stop worker result = $result")
            }
            // Named from workbox and message ids, e.g. workbox 7 and message 42 give
            // "delete_7_42", so repeated delete requests for one message queue at most one pending
            // job.
            Status.SentSuccessfully -> {
                workManager.enqueueUniqueWork(
                    "delete_${workboxId}_${message.id}",
                    ExistingWorkPolicy.KEEP,
                    DeleteWorkboxMessageWorker.createRequest(workboxId, message.id)
                )
            }
            // A failed message was never stored by the server, so only the local flag changes.
            Status.Failed -> {
                localDataSource.setMessageDeleted(message.id, true)
            }
        }
    }

    override suspend fun editMessage(messageId: Int, content: String) {
        localDataSource.editMessage(messageId, content)
        // REPLACE, unlike the KEEP used elsewhere, cancels any pending send for this uuid and
        // queues a fresh one after the local content has been changed.
        localDataSource.getWorkboxMessageById(messageId)?.let { editedMessage ->
            workManager.enqueueUniqueWork(
                editedMessage.uuid,
                ExistingWorkPolicy.REPLACE,
                SendWorkboxMessageWorker.createRequest(editedMessage.uuid)
            )
        }
    }

    /**
     * These setters only touch the local row, keyed by uuid rather than id.
     */
    override suspend fun updateMediaMessageUrl(messageUuid: String, url: String) {
        localDataSource.updateMediaMessageUrl(messageUuid, url)
    }

    override suspend fun updateMediaMessagePlaceholderUrl(
        messageUuid: String,
        placeholderRemoteUrl: String
    ) {
        localDataSource.updateMediaMessagePlaceholderUrl(messageUuid, placeholderRemoteUrl)
    }

    override suspend fun setLastReadMessage(workboxId: Int, messageId: Int) {
        // Goes straight to the server; no local read state is stored here.
        networkDataSource.setWorkboxLastReadMessage(workboxId, messageId)
    }

    override suspend fun updatePlaceholderUrlCopied(messageUuid: String, isCopied: Boolean) {
        localDataSource.updatePlaceholderUrlCopied(messageUuid, isCopied)
    }

    override suspend fun updateUrlCopied(messageUuid: String, isCopied: Boolean) {
        localDataSource.updateUrlCopied(messageUuid, isCopied)
    }

    override suspend fun enqueueProcedureStateMessage(
        workboxId: Int,
        metadata: ProcedureStateMessageMetadata
    ) {
        val message = ProcedureStateWorkboxChatMessage(
            metadata.procedureName,
            ProcedureState.valueOf(metadata.procedureState),
            metadata.comment,
            metadata.procedureId,
            metadata.procedureUuid,
            metadata.knowledgeProcedureId,
            metadata.assigneeId,
            metadata.assigneeName,
            localDataSource.getMessageIdForInsert(),
            workboxId,
            messagesClient.currentUserAsContact,
            messagesClient.currentUserAsContact.name,
            Status.Unsent,
            Date(),
            Date(),
            false,
            false,
            2,
            uuid = BaseWorkboxChatMessage.generateUuid()
        )

        localDataSource.insertMessage(message)
        workManager.enqueueUniqueWork(
            message.uuid,
            ExistingWorkPolicy.KEEP,
            SendWorkboxMessageWorker.createRequest(message.uuid)
        )
    }

    @Throws(IllegalArgumentException::class)
    override suspend fun updateMessageFromEvent(
        workboxId: Int,
        messageId: Int,
        rawMessage: HashMap<String, Any?>
    ): BaseWorkboxChatMessage {
        // Declared to throw IllegalArgumentException; if deserialization throws, nothing reaches
        // the local store.
        val message = WorkboxMessagesSerializer.deserialize(rawMessage)
        try {
            // An SQLiteException here is only logged, so the parsed message is still returned to
            // the caller even when it could not be saved.
            localDataSource.insertMessage(message)
        } catch (e: SQLiteException) {
            Timber.e(e, "Unable to insert local message - probably workbox parent doesn't exist yet in local DB")
        }

        return message
    }

    override suspend fun getProcedureStateMessageUuid(
        procedureUuid: String,
        state: ProcedureState
    ): String? {
        // Answers from the local store only, matching on procedure uuid and state.
        return localDataSource.getProcedureStateMessageUuid(procedureUuid, state)
    }

    override suspend fun sendKnowledgeToWorkbox(
        items: List<KnowledgeBaseEntityDB>,
        workboxId: Int,
        workspaceId: Int
    ) = withContext(Dispatchers.IO) {
        // Runs the batch send on the IO dispatcher, so callers on the main thread are not blocked.
        sendKnowledgeToWorkboxItems(items, workboxId, workspaceId)
    }

    internal fun guessMimeTypeFromUrl(url: String?, filename: String?, knowledgeType: String?): String? {
        // The URL extension wins; the filename extension is used only when the URL yields null or
        // an empty one.
        var ext: String? = FileUtils.getExtension(url)
        val filenameExt: String? = FileUtils.getExtension(filename)
        if (ext.isNullOrEmpty()) {
            ext = filenameExt
        }
        // A null extension returns null; an empty one falls through to the knowledge-type default.
        return ext?.let { extension ->
            getMimeTypeFromFilename(extension, getDefaultMimeTypeForKnowledge(knowledgeType))
        }
    }

    private fun getDefaultMimeTypeForKnowledge(itemType: String?): String {
        // Fallback MIME types per knowledge item type; any other or null type gets the generic
        // binary type.
        return when (itemType) {
            "IMAGE" -> "image/jpeg"
            "VIDEO" -> "video/mp4"
            "DOCUMENT" -> "application/pdf"
            "AUDIO" -> "audio/mpeg"
            else -> "application/octet-stream"
        }
    }

    private fun getMimeTypeFromFilename(ext: String, defaultMime: String): String {
        var mimeType = defaultMime
        if (ext.isNotEmpty()) {
            val mime = MimeTypeMap.getSingleton()
            // Expects the extension to start with a dot, e.g. ".png" becomes "png" and maps to
            // "image/png"; an extension the platform map does not know, such as ".xyz" for a
            // "VIDEO" item, returns "video/mp4".
            val extension = ext.substring(1) // remove the leading dot
            mimeType = mime.getMimeTypeFromExtension(extension) ?: defaultMime
        }
        return mimeType
    }
}
