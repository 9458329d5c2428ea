/*
 * Turns the data source's stream of server chat messages into UI rows for the base load
 * repository. init collects the flow and skips null emissions. It maps each full list into
 * ChatMessageUi items, which it passes to onReceiveMessagesFromServer. The timestamp and
 * downloading state of each row is looked up by message id in sets held by the base class, so ids
 * must stay stable across emissions.
 */
package com.renvevex.lime.hlsdk.message.gss

import android.content.Context
import android.view.View
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.libballyhooj.gss.models.ChatSender
import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.libballyhooj.message.MessageAttachment
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.message.AbsLoadMessageRepository
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.Timestamp
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import java.util.Objects

class GssLoadMessageRepository(private val networkDataSource: GssBasedNetworkDataSource,
                               resourceRepository: ResourceRepository,
                               private val messageMapper: GssMessageMapper) : AbsLoadMessageRepository(resourceRepository) {

    protected override fun getCurrentUserParticipant(): AbstractNamedAvatarIdentifiable? =
        networkDataSource.getLocalParticipant()

    /**
     * For example, a local id "abc:device" matches participant id "abc", and a local id with no
     * ':' is compared whole.
     */
    protected override fun isMessageFromCurrentUser(participantId: String): Boolean {
        val localParticipantId: String = networkDataSource.getLocalParticipant().getParticipantId()
        // Only the part before the first ':' of the local id is compared
        return participantId == localParticipantId.split(":")[0]
    }

    /**
     * Suspends for as long as the flow keeps emitting, and every non-null emission is mapped in
     * full.
     */
    override suspend fun init() {
        networkDataSource.getChatMessagesFlow()
                .collect { serverMessages: List<ChatMessage>? ->
                    if (serverMessages != null) {
                        onReceiveMessagesFromServer(mapServerMessages(serverMessages))
                    }
                }
    }

    /**
     * Nothing is fetched on demand, so messages arrive only through init's collection.
     */
    override suspend fun load() {}
    private fun mapServerMessages(serverMessages: List<ChatMessage>): List<ChatMessageUi> {
        val messages: MutableList<ChatMessageUi> = ArrayList(serverMessages.size)
        for (message in serverMessages) {
            // Built from body, sender id and timestamp, so two messages with the same three values
            // get the same id.
            val idForStringsAndEmojis: String = Objects.hash(
                    message.body,
                    message.chatSender.id,
                    message.timestamp).toString()
            val attachment: MessageAttachment? = createMessageAttachment(message.body)
            // This id keys the timestamp and downloading lookups below.
            val messageId = getMessageId(messageMapper.mapFromServerFormat(message.body), message.sender, idForStringsAndEmojis, attachment)
            val messageText = messageMapper.mapFromServerFormat(message.body)
            // The participant known to the data source is preferred, and the fallback built from
            // the message's own sender data ensures every row has one.
            var participant = networkDataSource.getParticipantFromId(message.sender)
            if (participant == null) {
                participant = message.chatSender.toStateParticipant()
            }
            val doesSenderShowTimestampForMessage = messagesIdsShowingTimestamp.contains(messageId)
            val isMessageFromCurrentUser = isMessageFromCurrentUser(message.chatSender.id)
            val timestamp = Timestamp(message.timestamp)
            val isDownloading = messagedIdsShowingDownloading.contains(messageId)
            // Click and long-click handlers do nothing here, and only row selection is forwarded
            // to the base class.
            messages.add(ChatMessageUi(
                    id = messageId,
                    serverId = idForStringsAndEmojis,
                    chatMessage = messageText,
                    timestamp = timestamp,
                    participant = participant as AbstractNamedAvatarIdentifiable?,
                    isShowingTimeStamp = doesSenderShowTimestampForMessage,
                    messageAttachment = attachment,
                    isMessageFromCurrentUser = isMessageFromCurrentUser,
                    onRowSelected = { onRowSelected(it) },
                    onItemLongClick = { _: View, _: ChatMessageUi -> },
                    onItemClick = { _: ChatMessageUi, _: Context -> },
                    isDownloading = isDownloading
            ))
        }
        return messages
    }

    /**
     * Builds the markdown body for an attachment that is still pending, from the item's file name
     * and MIME type plus fixed values.
     */
    override fun createPendingMessageBody(attachItem: AttachItem): String {
        return HLMarkdownUtils.generateAttachMessage(
                "gss",
                attachItem.fileName,
                "STUB",
                null,
                attachItem.mimeType
        )
    }

    /**
     * Nothing is sent when the data source has no chat id.
     */
    override fun setLastReadMessage(timestamp: Timestamp) {
        networkDataSource.updateLastSeenMessageTimestamp(timestamp.original)
    }
}

/**
 * Copies the sender's id, name, initials and avatar fields into a new participant.
 */
fun ChatSender.toStateParticipant(): StateParticipant {
    return StateParticipant.Builder()
            .setParticipantId(id)
            .setName(name)
            .setUserInitials(userInitials)
            .setAvatarUrl(avatarUrl)
            .setAvatarColor(avatarColor)
            .build()
}
