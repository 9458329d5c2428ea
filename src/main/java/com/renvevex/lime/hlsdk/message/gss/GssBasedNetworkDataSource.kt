/*
 * Wraps the GSS network facade in suspend functions that report success as a Boolean. Subclasses
 * supply the chat id and the stream of chat messages. Each chat-bound call reads the id into a
 * local and, when it is null, returns false or does nothing without touching the facade.
 * Callback-based facade results are bridged with suspendCoroutine: the success block resumes with
 * true and the error block with false.
 */
package com.renvevex.lime.hlsdk.message.gss

import android.net.Uri
import com.renvevex.libballyhooj.deferred.Callback
import com.renvevex.libballyhooj.deferred.Errback
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.models.gss.GssNetworkFacade
import kotlinx.coroutines.flow.Flow
import timber.log.Timber
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

abstract class GssBasedNetworkDataSource(protected val gssNetworkFacade: GssNetworkFacade,
                                         private val messageMapper: GssMessageMapper) {

    /**
     * Null means no chat is available, and sendMessage, sendAttachment and
     * updateLastSeenMessageTimestamp then skip the facade.
     */
    protected abstract val chatId: String?

    fun getLocalParticipant(): StateParticipant {
        return gssNetworkFacade.localParticipant
    }

    abstract fun getChatMessagesFlow(): Flow<List<ChatMessage>?>

    suspend fun sendMessage(message: String): Boolean {
        return suspendCoroutine { cont ->
            val chatId = chatId
            // The property is read once into a local so the null check and the send use the same
            // value, even if the getter returns something else later.
            if (chatId == null) {
                cont.resume(false)
            } else {
                // Outgoing text is converted to the server's format here, and
                // GssLoadMessageRepository applies mapFromServerFormat when messages come back.
                val formattedMessage = messageMapper.mapToServerFormat(message)
                gssNetworkFacade.sendChat(chatId, formattedMessage)
                        .addBlocks(Callback { _: ChatMessage -> cont.resume(true) },
                                Errback { cont.resume(false) })
            }
        }
    }

    suspend fun sendAttachment(mimeType: String,
                               documentUri: Uri,
                               size: Int,
                               fileName: String): Boolean {
        return suspendCoroutine { cont ->
            val chatId = chatId
            if (chatId == null) {
                cont.resume(false)
            } else {
                // An exception thrown by the facade call is logged and resolves to false, and true
                // comes only from the completion lambda.
                try {
                    gssNetworkFacade.sendImageToChat(chatId,
                            null,
                            mimeType,
                            documentUri,
                            size,
                            fileName) { cont.resume(true) }
                } catch (e: Exception) {
                    Timber.e(e)
                    cont.resume(false)
                }
            }
        }
    }

    fun getUriFromResourceId(resourceId: String): Uri {
        return gssNetworkFacade.getUriFromResourceId(resourceId)
    }

    /**
     * Only success or failure is reported, and the value handed to the callback is ignored.
     */
    suspend fun downloadAndGetLocalUriForChat(resourceId: String, mimeType: String): Boolean {
        return suspendCoroutine { cont ->
            gssNetworkFacade.downloadAndGetLocalUriForChat(resourceId, mimeType)
                    .addBlocks(Callback<Any> { cont.resume(true) },
                            Errback { cont.resume(false) })
        }
    }

    fun getParticipantFromId(participantId: String): StateParticipant? {
        return gssNetworkFacade.getParticipantFromId(participantId)
    }

    fun updateLastSeenMessageTimestamp(timestamp: Double) {
        val chatId = chatId
        if (chatId != null) {
            gssNetworkFacade.updateLastSeenMessageTimestamp(chatId, timestamp)
        }
    }
}
