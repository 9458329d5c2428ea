/*
 * Stores workbox chat messages in the app database and reads them back as domain messages. Each
 * saved message is split into a base row plus extra rows in per-type tables (media, system,
 * procedure state, procedure info, QR, guest added) and a sender contact row. All of these rows
 * are written inside one transaction. Reads go through WorkboxMessagesMapper, and most
 * single-field updates call a DAO method directly. Suspend methods run on Dispatchers.IO, while
 * getWorkboxMessages returns a Flow of mapped lists.
 */
package com.renvevex.lime.workboxmessages.data

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.renvevex.lime.data.database.AppDatabase
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.QRWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.SystemWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.UserWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.system.GuestAddedWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.mapper.BriefContactMapper
import com.renvevex.lime.workboxmessages.data.mapper.MessageProcedureInfoMapper
import com.renvevex.lime.workboxmessages.data.mapper.WorkboxMessagesMapper
import java.util.Date
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

class WorkboxMessagesLocalDataSourceImpl @Inject constructor(
    private val database: AppDatabase
) : WorkboxMessagesLocalDataSource {

    /**
     * Wraps every insert step in one transaction, so a failure in any step rolls back the whole
     * batch and no base row is left without its type rows. The isSynchronized flag only reaches
     * the base-row mapping.
     */
    private suspend fun executeMessagesInsert(messages: List<BaseWorkboxChatMessage>, isSynchronized: Boolean) =
        withContext(Dispatchers.IO) {
            database.runInTransaction {
                doInsertMessagesTransaction(messages, isSynchronized)
            }
        }

    /**
     * Every message in the batch is flagged as synchronized, unlike insertMessage, which flags its
     * message as not synchronized.
     */
    override suspend fun insertMessages(messages: List<BaseWorkboxChatMessage>) {
        executeMessagesInsert(messages, true)
    }

    /**
     * Must run inside the transaction opened by executeMessagesInsert. Type rows are picked with
     * filterIsInstance, so a message that is an instance of several of these types gets a row in
     * each matching table. An empty list reaches every DAO as an empty list.
     */
    private fun doInsertMessagesTransaction(
        messages: List<BaseWorkboxChatMessage>,
        isSynchronized: Boolean
    ) {
        // 1. Insert the workbox messages
        with(database.workboxChatMessagesDao()) {
            // Every message gets a base row, whatever its type.
            insertAll(messages.map { WorkboxMessagesMapper.toDatabaseEntity(it, isSynchronized) })
        }

        // 2. Insert media messages
        with(database.mediaChatMessageDataDao()) {
            insertAll(messages.filterIsInstance<MediaWorkboxChatMessage>()
                .map { WorkboxMessagesMapper.toMediaChatMessageDataDbEntity(it) })
        }

        // 3. Insert system messages
        with(database.systemChatMessageDataDao()) {
            insertAll(messages.filterIsInstance<SystemWorkboxChatMessage>()
                .map { WorkboxMessagesMapper.toSystemChatMessageDataDbEntity(it) })
        }

        // 4. Insert procedure state messages
        with(database.procedureStateMessageDataDao()) {
            insertAll(messages.filterIsInstance<ProcedureStateWorkboxChatMessage>()
                .map { WorkboxMessagesMapper.toProcedureStateMessageDataDbEntity(it) })
        }

        // 5. Insert message procedure info (for user messages)
        with(database.messageProcedureInfoDao()) {
            // Only user messages whose procedureInfo is not null produce a row, keyed by the
            // message's workboxId and uuid.
            insertAll(messages.filterIsInstance<UserWorkboxChatMessage>()
                .mapNotNull { userMessage ->
                    userMessage.procedureInfo?.let {
                        MessageProcedureInfoMapper.toDbEntity(
                            it,
                            userMessage.workboxId,
                            userMessage.uuid
                        )
                    }
                })
        }

        // 6. Insert QR message info
        with(database.qrMessageInfoDao()) {
            insertAll(messages.filterIsInstance<QRWorkboxChatMessage>()
                .map { WorkboxMessagesMapper.toQrMessageDataDbEntity(it) })
        }

        // 7. Insert guest added messages
        with(database.guestAddedMessageDao()) {
            insertAll(messages.filterIsInstance<GuestAddedWorkboxChatMessage>()
                .map { WorkboxMessagesMapper.toAddGuestMessageDataDbEntity(it) })
        }

        // 8. Insert message senders (BriefContact)
        with(database.briefContactDao()) {
            // Messages with no sender are skipped, and senders are deduplicated by id. For
            // example, three messages from contact 7 produce a single contact row.
            insertAll(messages.mapNotNull { it.sender }
                .distinctBy { it.id }
                .map { BriefContactMapper.toDatabaseEntity(it) })
        }
    }

    /**
     * Follows the same path as a batch insert, but the base row is flagged as not synchronized.
     */
    override suspend fun insertMessage(message: BaseWorkboxChatMessage) =
        executeMessagesInsert(listOf(message), false)

    /**
     * Only base rows are updated, each flagged as synchronized, and type tables are left as they
     * are. Senders are inserted again using the same null filter and deduplication as on insert.
     */
    override suspend fun updateMessages(messages: List<BaseWorkboxChatMessage>) =
        withContext(Dispatchers.IO) {
            database.runInTransaction {
                // 1. Update the workbox messages
                with(database.workboxChatMessagesDao()) {
                    updateAll(messages.map { WorkboxMessagesMapper.toDatabaseEntity(it, true) })
                }

                // 2. Insert message senders (BriefContact)
                with(database.briefContactDao()) {
                    insertAll(messages.mapNotNull { it.sender }
                        .distinctBy { it.id }
                        .map { BriefContactMapper.toDatabaseEntity(it) })
                }
            }
        }

    /**
     * The status is stored as the enum constant's name, so renaming a Status constant changes the
     * value written here.
     */
    override suspend fun updateMessageStatus(messageId: Int, status: BaseWorkboxChatMessage.Status) = withContext(Dispatchers.IO) {
        database.workboxChatMessagesDao().updateMessageStatus(messageId, status.name)
    }

    /**
     * Each database emission is mapped in full to domain messages.
     */
    override fun getWorkboxMessages(workboxId: Int): Flow<List<BaseWorkboxChatMessage>> {
        return database.workboxChatMessagesDao().getWorkboxMessages(workboxId)
            .map { list -> list.map { WorkboxMessagesMapper.fromDatabaseEntity(it) } }
    }

    /**
     * Returns an id below every stored one, so locally created messages get negative, decreasing
     * ids.
     */
    override suspend fun getMessageIdForInsert(): Int = withContext(Dispatchers.IO) {
        // Takes only the first value of the min-id Flow; an empty Flow or a null minimum counts as
        // 0.
        val intValue = database.workboxChatMessagesDao().getMinMessageId().firstOrNull() ?: 0
        // A minimum of 5 or 0 gives -1, and a minimum of -3 gives -4.
        val result = if (intValue > 0) {
            -1
        }else {
            intValue - 1
        }
        return@withContext result
    }

    /**
     * Returns null when no row has this id.
     */
    override suspend fun getWorkboxMessageById(messageId: Int): BaseWorkboxChatMessage? =
        withContext(Dispatchers.IO) {
            database.workboxChatMessagesDao().getMessageById(messageId)
                ?.let { WorkboxMessagesMapper.fromDatabaseEntity(it) }
        }

    /**
     * Returns null when no row has this uuid.
     */
    override suspend fun getWorkboxMessageByUuid(messageUuid: String): BaseWorkboxChatMessage? =
        withContext(Dispatchers.IO) {
            database.workboxChatMessagesDao().getMessageByUuid(messageUuid)
                ?.let { WorkboxMessagesMapper.fromDatabaseEntity(it) }
        }

    /**
     * Stamps the device's current time.
     */
    override suspend fun updateMessageSentTime(messageId: Int) = withContext(Dispatchers.IO) {
        database.workboxChatMessagesDao().updateMessageSentTime(messageId, Date())
    }

    /**
     * Only sets the deleted flag; the row itself is kept.
     */
    override suspend fun setMessageDeleted(messageId: Int, isDeleted: Boolean) =
        withContext(Dispatchers.IO) {
            database.workboxChatMessagesDao().markMessageDeleted(messageId, isDeleted)
        }

    override suspend fun getLastEditedOrDeletedSyncedMessage(workboxId: Int): BaseWorkboxChatMessage? =
        withContext(Dispatchers.IO) {
            database.workboxChatMessagesDao().getLastEditedOrDeletedSyncedMessage(workboxId)
                ?.let { WorkboxMessagesMapper.fromDatabaseEntity(it) }
        }

    override suspend fun getLastSentSyncedMessage(workboxId: Int): BaseWorkboxChatMessage? =
        withContext(Dispatchers.IO) {
            database.workboxChatMessagesDao().getLastSentSyncedMessage(workboxId)
                ?.let { WorkboxMessagesMapper.fromDatabaseEntity(it) }
        }

    override suspend fun getOldestSentSyncedMessage(workboxId: Int): BaseWorkboxChatMessage? =
        withContext(Dispatchers.IO) {
            database.workboxChatMessagesDao().getOldestSentSyncedMessage(workboxId)
                ?.let { WorkboxMessagesMapper.fromDatabaseEntity(it) }
        }

    /**
     * Replaces the text by message id; the result is discarded.
     */
    override suspend fun editMessage(messageId: Int, message: String) {
        withContext(Dispatchers.IO) {
            // Editing also sets the status to the literal text "Unsent", not to a Status name as
            // updateMessageStatus writes.
            database.workboxChatMessagesDao().editMessage(messageId, message, "Unsent")
        }
    }

    /**
     * This and the following media updates find rows by uuid, while the base-table updates above
     * use the Int id.
     */
    override suspend fun updateMediaMessageUrl(messageUuid: String, url: String) = withContext(Dispatchers.IO) {
        database.mediaChatMessageDataDao().updateMediaMessageUrl(messageUuid, url)
    }

    /**
     * Stores the remote URL of the placeholder for the media message with this uuid.
     */
    override suspend fun updateMediaMessagePlaceholderUrl(messageUuid: String, placeholderRemoteUrl: String) = withContext(Dispatchers.IO) {
        database.mediaChatMessageDataDao().updateMediaMessagePlaceholderUrl(messageUuid, placeholderRemoteUrl)
    }

    /**
     * Sets the copied flag for the placeholder URL of this uuid.
     */
    override suspend fun updatePlaceholderUrlCopied(messageUuid: String, isCopied: Boolean) = withContext(Dispatchers.IO) {
        database.mediaChatMessageDataDao().updatePlaceholderUrlCopied(messageUuid, isCopied)
    }

    /**
     * Sets the copied flag for the main media URL of this uuid.
     */
    override suspend fun updateUrlCopied(messageUuid: String, isCopied: Boolean) = withContext(Dispatchers.IO) {
       database.mediaChatMessageDataDao().updateUrlCopied(messageUuid, isCopied)
    }

    /**
     * Looks up the uuid of the message recording this procedure in this state, passing the state
     * by its enum name. Returns null when there is no such message.
     */
    override suspend fun getProcedureStateMessageUuid(
        procedureUuid: String,
        state: ProcedureState
    ): String? = withContext(Dispatchers.IO) {
        database.workboxChatMessagesDao().getProcedureStateMessageUuid(procedureUuid, state.name)
    }
}
