/*
 * Local store of workbox chat messages, looked up by workbox, by Int id or by String uuid; callers
 * read a workbox's messages as a Flow and change single fields of stored messages through suspend
 * updates keyed by id or uuid.
 */
package com.renvevex.lime.workboxmessages.data

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import kotlinx.coroutines.flow.Flow

interface WorkboxMessagesLocalDataSource {
    /**
     * Returns a Flow instead of a one-shot list, so callers collect it rather than call it again.
     */
    fun getWorkboxMessages(workboxId: Int): Flow<List<BaseWorkboxChatMessage>>

    /**
     * Null when the workbox has no matching message.
     */
    suspend fun getLastSentSyncedMessage(workboxId: Int): BaseWorkboxChatMessage?

    suspend fun getOldestSentSyncedMessage(workboxId: Int): BaseWorkboxChatMessage?

    suspend fun getLastEditedOrDeletedSyncedMessage(workboxId: Int): BaseWorkboxChatMessage?

    suspend fun getWorkboxMessageByUuid(messageUuid: String): BaseWorkboxChatMessage?

    suspend fun getWorkboxMessageById(messageId: Int): BaseWorkboxChatMessage?

    suspend fun getProcedureStateMessageUuid(procedureUuid: String, state: ProcedureState): String?

    suspend fun insertMessage(message: BaseWorkboxChatMessage)

    suspend fun insertMessages(messages: List<BaseWorkboxChatMessage>)

    /**
     * Takes no time argument, so the stored time is chosen by the implementation.
     */
    suspend fun updateMessageSentTime(messageId: Int)

    suspend fun updateMediaMessageUrl(messageUuid: String, url: String)

    suspend fun updatePlaceholderUrlCopied(messageUuid: String, isCopied: Boolean)

    suspend fun updateUrlCopied(messageUuid: String, isCopied: Boolean)

    suspend fun updateMediaMessagePlaceholderUrl(messageUuid: String, placeholderRemoteUrl: String)

    suspend fun updateMessageStatus(messageId: Int, status: BaseWorkboxChatMessage.Status)

    suspend fun editMessage(messageId: Int, message: String)

    suspend fun setMessageDeleted(messageId: Int, isDeleted: Boolean)

    suspend fun updateMessages(messages: List<BaseWorkboxChatMessage>)

    suspend fun getMessageIdForInsert(): Int
}
