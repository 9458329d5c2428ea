/*
 * Remote calls for one workbox's messages: cursor paging, fetches by id, time or direction, and
 * send, edit, delete and mark-read; send, edit and delete each return a BaseWorkboxChatMessage.
 */
package com.renvevex.lime.workboxmessages.data

import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import java.util.Date

interface WorkboxMessagesNetworkDataSource {
    /**
     * The after cursor is Any? while the returned page's after is String?, so a page's after can
     * be fed back to fetch the next page.
     */
    suspend fun getWorkboxMessagesPaginated(workboxId: Int, limit: Int, after: Any?): ItemsListPage

    suspend fun getWorkboxMessageUpdateSince(
        workboxId: Int,
        timestamp: Date,
        limit: Int
    ): List<BaseWorkboxChatMessage>

    suspend fun getWorkboxMessageById(workboxId: Int, messageId: Int): BaseWorkboxChatMessage

    suspend fun getWorkboxMessageHistoryByDirection(workboxId: Int, messageId: Int, direction: String, limit: Int): List<BaseWorkboxChatMessage>

    suspend fun getWorkboxMessageRecentHistory(workboxId: Int, limit: Int): List<BaseWorkboxChatMessage>

    suspend fun sendWorkboxMessage(
        workboxId: Int,
        message: BaseWorkboxChatMessage
    ): BaseWorkboxChatMessage

    suspend fun editWorkboxMessage(
        workboxId: Int,
        message: BaseWorkboxChatMessage,
    ): BaseWorkboxChatMessage

    suspend fun setWorkboxLastReadMessage(workboxId: Int, messageId: Int): Boolean

    suspend fun deleteWorkboxMessage(workboxId: Int, messageId: Int): BaseWorkboxChatMessage
}
