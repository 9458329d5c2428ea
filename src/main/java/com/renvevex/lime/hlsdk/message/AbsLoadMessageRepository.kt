/*
 * Keeps the chat message list as a state flow and merges messages delivered from the server with
 * messages the user has just sent but the server has not yet returned. Sending goes through
 * addPendingMessagesAndUpdateChatList, which builds pending entries and republishes the list
 * through onReceiveMessagesFromServer, where pending entries are appended after the server
 * messages. Later server messages get stable local ids from getMessageId, which pairs them with
 * matching pending entries and drops those entries. Thumbnail URIs that the resource repository
 * resolves later are folded back into the list, and the timestamp and downloading flags are
 * tracked in id collections. Nothing here synchronizes access to these mutable collections.
 */
package com.renvevex.lime.hlsdk.message

import com.renvevex.libballyhooj.message.MessageAttachment
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.misc.Event
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Subclasses supply the current user, the check for whether a sender is that user, and the text
 * body used for pending attachment messages.
 */
abstract class AbsLoadMessageRepository(
    protected val resourceRepository: ResourceRepository
) : LoadMessageRepository {

    protected abstract fun isMessageFromCurrentUser(participantId: String): Boolean

    private val _messages = MutableStateFlow<List<ChatMessageUi>>(emptyList())
    /**
     * Every update replaces the whole list rather than changing it in place, so collectors always
     * receive a new list.
     */
    override val messages: StateFlow<List<ChatMessageItem>> = _messages.asStateFlow()

    private val _updatedMessage = MutableStateFlow(Event<ChatMessageUi?>(null))
    /**
     * Starts as an Event holding null; onRowSelected posts a new Event for each toggled row
     * without replacing the list.
     */
    override val updatedMessageEvent = _updatedMessage.asStateFlow()

    // IDs of the messages that will show time
    protected val messagesIdsShowingTimestamp = mutableListOf<String>()

    /**
     * Ids of messages whose attachment is downloading, kept in step with the isDownloading copies
     * made in showDownloadingForMessageWithResource.
     */
    protected val messagedIdsShowingDownloading = mutableSetOf<String>()

    /**
     * Maps a server message id to the local id shown in the UI, so a message keeps one id across
     * refreshes and a sent message keeps its pending id once the server confirms it.
     */
    private val messageIdMap = hashMapOf<String, String>()

    /**
     * Entries are removed only when getNotRegisteredMessageId pairs them with a server message;
     * until then each refresh appends them after the server messages.
     */
    private val pendingMessages = mutableListOf<PendingMessage>()

    protected abstract fun getCurrentUserParticipant(): AbstractNamedAvatarIdentifiable?

    /**
     * Uses the [HLMarkdownUtils.getAttachmentsFromMessage] to get the MessageAttachment values
     * from the body text. Also sets the thumbnail values if a resourceId or thumbnailId require
     * them */
    protected fun createMessageAttachment(message: String): MessageAttachment? {
        val messageAttachment = HLMarkdownUtils.getAttachmentsFromMessage(message)

        val resourceUri = messageAttachment?.let { resourceRepository.getUriFromResourceId(it.resourceId) }
        val thumbnailUri = messageAttachment?.thumbnailId?.let { resourceRepository.getUriFromResourceId(it) }

        // A copy is made when at least one URI resolves, and it sets both URIs, so an unresolved
        // one is null. Otherwise the parsed attachment is returned unchanged, or null if the body
        // held none.
        return if (
            messageAttachment != null
            && (resourceUri != null || thumbnailUri != null)) {
            messageAttachment.copy(
                resourceUri = resourceUri,
                thumbnailUri = thumbnailUri,
            )
        }
        else {
            messageAttachment
        }
    }

    /**
     * Only the server messages passed in are scanned, not the pending entries appended to the
     * published list.
     */
    private suspend fun checkIfThumbnailUrlIsNeeded(messages: List<ChatMessageUi>) {
        // Find messages whose thumbnail URI is still missing
        messages.forEach { chatMessageUi ->
            chatMessageUi.messageAttachment?.let { messageAttachment ->
                // Thumbnail data
                messageAttachment.thumbnailId?.let { thumbnailId ->
                    if (messageAttachment.thumbnailUri == null) {
                        checkUriForThumbnail(thumbnailId, messageAttachment.mimeType)
                    }
                }
            }
        }
    }

    private suspend fun checkUriForThumbnail(
        resourceId: String,
        mimeType: String?) {
        // When any URI comes back, the whole current list is rescanned rather than only this
        // message.
        resourceRepository.getUriFromResId(resourceId, mimeType, true)?.let {
            processPreviewUri()
        }
    }

    private fun processPreviewUri() {
        // Reads the list at call time, after the suspend call, so messages published during the
        // lookup are included.
        val messages = _messages.value
        if (messages.isNotEmpty()) {
            updateChatMessages(
                messages.map { chatMessageUi ->
                    chatMessageUi.messageAttachment?.thumbnailId?.let {
                        if (chatMessageUi.messageAttachment?.thumbnailUri == null) {
                            chatMessageUi.messageAttachment?.let {
                                // The outer let runs only when thumbnailId is set, so the non-null
                                // assertion holds here.
                                val uri = resourceRepository.getUriFromResourceId(it.thumbnailId!!)
                                if (uri != null) {
                                    chatMessageUi.copy(
                                        messageAttachment = it.copy(
                                            thumbnailUri = uri
                                        )
                                    )
                                } else {
                                    chatMessageUi
                                }
                            }
                        } else {
                            chatMessageUi
                        }
                    } ?: chatMessageUi
                }
            )
        }
    }

    /**
     * Toggles the id: the first tap adds it and sets the flag true, and a second tap removes it
     * and sets it false. The message object is changed in place and emitted on its own.
     */
    protected fun onRowSelected(message: ChatMessageUi) {
        if (messagesIdsShowingTimestamp.contains(message.id)) {
            messagesIdsShowingTimestamp.remove(message.id)
        }
        else {
            messagesIdsShowingTimestamp.add(message.id)
        }
        message.isShowingTimeStamp = messagesIdsShowingTimestamp.contains(message.id)
        _updatedMessage.value = Event(message)
    }

    private fun updateChatMessages(chats: List<ChatMessageUi>) {
        _messages.value = chats
    }

    override fun showDownloadingForMessageWithResource(resourceId: String, show: Boolean) {
        // Only the first message with this resource id is affected; if none matches, nothing
        // changes and the flag sets stay as they were.
        val message = _messages.value.firstOrNull {
            it.messageAttachment?.resourceId == resourceId
        } ?: return

        if (show) {
            messagedIdsShowingDownloading.add(message.id)
        }
        else {
            messagedIdsShowingDownloading.remove(message.id)
        }
        val updatedMessages = _messages.value.map { chatMessageUi ->
            if (chatMessageUi.id == message.id) {
                chatMessageUi.copy(
                    isDownloading = show
                )
            } else {
                chatMessageUi
            }
        }
        updateChatMessages(updatedMessages)
    }

    /**
     * Each attachment becomes its own pending message, and the text, if any, becomes one more
     * after them.
     */
    override suspend fun addPendingMessagesAndUpdateChatList(
        attachments: List<AttachItem>?,
        message: String?
    ) {
        attachments?.forEach { attachItem ->
            val pendingMessage = createPendingMessage(null, attachItem)
            pendingMessage?.let {
                pendingMessages.add(pendingMessage)
            }
        }

        if (!message.isNullOrEmpty()){
            val pendingMessage = createPendingMessage(message, null)
            pendingMessage?.let {
                pendingMessages.add(pendingMessage)
            }
        }

        // Pending ids are filtered out of the current list because onReceiveMessagesFromServer
        // appends every pending entry again; without this filter, earlier pending rows would
        // appear twice.
        onReceiveMessagesFromServer(
            _messages.value.filter { chat -> pendingMessages.none { it.id == chat.id } }
        )
    }

    /**
     * Published order is server messages first, then pending entries in the order they were
     * created.
     */
    protected suspend fun onReceiveMessagesFromServer(chats: List<ChatMessageUi>) {
        val updatedMessages: MutableList<ChatMessageUi>

        if (pendingMessages.isNotEmpty()) {
            updatedMessages = ArrayList(chats)
            updatedMessages.addAll(pendingMessages.map { it.chatMessageUi })

            updateChatMessages(updatedMessages)
        }
        else {
            updateChatMessages(chats)
        }

        checkIfThumbnailUrlIsNeeded(chats)
    }

    protected fun getMessageId(
        messageBody: String,
        messageSender: String,
        serverMessageId: String,
        attachment: MessageAttachment?
    ): String {
        // The first sighting of a server id either takes a pending entry's id or gets a new random
        // id; later sightings return the stored id.
        return messageIdMap[serverMessageId] ?: getNotRegisteredMessageId(
            messageBody, messageSender, serverMessageId, attachment
        )
    }

    private fun getNotRegisteredMessageId(
        messageBody: String,
        messageSender: String,
        serverMessageId: String,
        attachment: MessageAttachment?
    ): String {
        // Check if it is in the pending message list
        if (
            pendingMessages.isNotEmpty()
            && isMessageFromCurrentUser(messageSender)
        ) {
            // Pairing is attempted only for the current user's messages while pending entries
            // exist. Attachments are matched by file name against the attachment's content name,
            // and text by the exact body. The first match wins, so with two identical pending
            // texts the older one is paired first.
            val isAttachment = HLMarkdownUtils.isAttachmentMessage(messageBody)

            val pendingMessage = if (isAttachment) {
                pendingMessages.firstOrNull {
                    it.attachItem?.fileName == attachment?.contentName
                }
            }
            else {
                pendingMessages.firstOrNull {
                    it.message == messageBody
                }
            }

            pendingMessage?.let {
                val messageId = pendingMessage.id
                messageIdMap[serverMessageId] = messageId

                // Removing the entry stops later refreshes from appending it, and the server copy
                // now shows under its id.
                pendingMessages.remove(pendingMessage)

                return messageId
            }
        }

        // The new random id is stored so repeat deliveries of the same server message keep the
        // same id.
        val messageId = UUID.randomUUID().toString()
        messageIdMap[serverMessageId] = messageId
        return messageId
    }

    private fun createPendingMessage(
        message: String?,
        attachItem: AttachItem?
    ): PendingMessage? {
        // This id names the pending row and is also the key under which the local file URI is
        // registered, so getUriFromResourceId can resolve the file before the server knows it.
        val id = UUID.randomUUID().toString()

        var messageBody = message

        val messageAttachment: MessageAttachment? =
            if (attachItem != null) {
                resourceRepository.setResourceIdUriItem(
                    id,
                    attachItem.uri
                )

                // For attachments the displayed body comes from the subclass. The PendingMessage
                // still stores the original message argument, which is null for attachments, so
                // pairing uses the file name instead.
                messageBody = createPendingMessageBody(attachItem)

                MessageAttachment(
                    id,
                    mimeType = attachItem.mimeType,
                    thumbnailId = null,
                    contentName = attachItem.fileName,
                    resourceUri = attachItem.uri
                )
            }
            else {
                null
            }

        // Creates the pending message if the message or attachment is valid
        if (
            attachItem != null
            || (
                message != null
                    && message.isNotEmpty()
                    && message.length > 0
            )
        ) {
            val currentUserParticipant = getCurrentUserParticipant()

            // Whole seconds as a Double, for example 1,700,000,123,456 ms becomes 1,700,000,123.0.
            val timeStamp = Timestamp(
                TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()).toDouble()
            )

            val chatMessageUi = ChatMessageUi(
                id,
                null,
                messageBody ?: "",
                timeStamp,
                currentUserParticipant,
                false,
                messageAttachment,
                true,
                onRowSelected = {
                    onRowSelected(it)
                },
                onItemLongClick = { _, _ -> },
                onItemClick = { _, _ -> },
                isDownloading = false
            )

            return PendingMessage(id, message, attachItem, chatMessageUi)
        }

        // Reached when there is no attachment and the text is null or empty; callers then add
        // nothing.
        return null
    }

    abstract fun createPendingMessageBody(attachItem: AttachItem): String
}
