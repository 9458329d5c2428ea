/*
 * Declares the workbox chat-message store: a Flow of a workbox's messages, lookups by id or UUID,
 * paged syncs with the server, enqueueing of outgoing text, QR, attachment, delete and
 * procedure-state messages, and updates to status, media URLs and copy flags.
 */
package com.renvevex.lime.workboxmessages

import android.net.Uri

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.renvevex.lime.workboxmessages.data.ItemsListPage
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureInfo
import com.renvevex.lime.workboxmessages.data.entity.metadata.ProcedureStateMessageMetadata

import java.util.Date
import java.util.HashMap

import kotlinx.coroutines.flow.Flow

interface WorkboxMessagesRepository {

    /**
     * Returns a stream, so collectors receive the message list again whenever the implementation
     * emits.
     */
    fun queryWorkboxMessages(workboxId: Int): Flow<List<BaseWorkboxChatMessage>>

    suspend fun getWorkboxMessageById(messageId: Int): BaseWorkboxChatMessage?

    suspend fun getWorkboxMessageByUuid(messageUuid: String): BaseWorkboxChatMessage?

    suspend fun enqueuePreviouslyFailedMessage(message: BaseWorkboxChatMessage)

    suspend fun updateMessageStatus(messageId: Int, status: BaseWorkboxChatMessage.Status)

    suspend fun syncWorkboxMessages(workboxId: Int, limit: Int)

    /**
     * after is an untyped paging cursor; the fetched page comes back as an ItemsListPage.
     */
    suspend fun syncWorkboxMessagesPage(workboxId: Int, limit: Int, after: Any?): ItemsListPage

    suspend fun syncMessagesUpdatesPage(workboxId: Int, limit: Int)

    suspend fun syncMessagesUpdateSince(workboxId: Int, timestamp: Date, limit: Int): Int

    suspend fun updateMediaMessageUrl(messageUuid: String, url: String)

    suspend fun updateUrlCopied(messageUuid: String, isCopied: Boolean)

    suspend fun updatePlaceholderUrlCopied(messageUuid: String, isCopied: Boolean)

    suspend fun syncMessagesHistoryPage(workboxId: Int, limit: Int)

    /**
     * procedureInfo defaults to null, so plain chat text needs only the message and workbox.
     */
    suspend fun enqueueTextChatMessage(message: String, workboxId: Int, procedureInfo: ProcedureInfo? = null)

    suspend fun enqueueQRChatMessage(message: String, title: String?, workboxId: Int, procedureInfo: ProcedureInfo? = null)

    /**
     * Only the attachment URI, name, mime type, workbox, workspace and optional placeholder are
     * required; procedure info and the knowledge-copy flag default to null and false.
     */
    suspend fun enqueueAttachmentMessage( attachmentUri: Uri, filename: String, mimeType: String, workboxId: Int, workspaceId: Int, placeholderLocalUri: Uri?, procedureInfo: ProcedureInfo? = null, isCopyFromKnowledge: Boolean = false)

    suspend fun enqueueDeleteMessage(workboxId: Int, messageUuid: String)

    /**
     * Takes the event payload as a raw string-keyed map; the result is nullable.
     */
    suspend fun updateMessageFromEvent(workboxId: Int, messageId: Int, rawMessage: HashMap<String, Any?>): BaseWorkboxChatMessage?

    suspend fun deleteMessage(workboxId: Int, messageId: Int)

    suspend fun editMessage(messageId: Int, content: String)

    suspend fun deliverTextChatMessage(workboxId: Int, message: BaseWorkboxChatMessage)

    suspend fun setLastReadMessage(workboxId: Int, messageId: Int)

    suspend fun updateMediaMessagePlaceholderUrl(messageUuid: String, placeholderRemoteUrl: String )

    suspend fun enqueueProcedureStateMessage(workboxId: Int, metadata: ProcedureStateMessageMetadata)

    /**
     * Takes the same item list, workbox and workspace ids as the sendKnowledgeToWorkboxItems
     * extension.
     */
    suspend fun sendKnowledgeToWorkbox(items: List<KnowledgeBaseEntityDB>, workboxId: Int, workspaceId: Int)

    suspend fun getProcedureStateMessageUuid(procedureUuid: String, state: ProcedureState): String?
}
