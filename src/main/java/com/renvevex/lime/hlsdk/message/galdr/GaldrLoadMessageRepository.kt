/*
 * Loads one session's chat history for display, turning server messages into UI rows and paging
 * around a starting message. init collects the facade's chat list flow and hands each mapped batch
 * to the base class through onReceiveMessagesFromServer. load, loadOlderMessages and
 * loadNewerMessages only ask the data source to fetch and return nothing to the caller. The three
 * loads share the isLoadingChats flag. After a successful first load, focusedMessageLiveData holds
 * the starting message id until onScrolledToFocusedMessage clears it.
 */
package com.renvevex.lime.hlsdk.message.galdr

import androidx.lifecycle.MutableLiveData
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.libballyhooj.model.AbstractNamedAvatarIdentifiable
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.message.AbsLoadMessageRepository
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.Timestamp
import com.renvevex.lime.hlsdk.models.galdr.GaldrChatManagerFacade
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem
import kotlinx.coroutines.delay

class GaldrLoadMessageRepository(
    private val sessionId: String,
    private val initialMessageId: String,
    private val users: Array<User>,
    resourceRepository: ResourceRepository,
    private val galdrChatDataSource: GaldrChatDataSource,
    val galdrChatManagerFacade: GaldrChatManagerFacade
) : AbsLoadMessageRepository(
    resourceRepository,
) {

    /**
     * This is true while any load runs; loadOlderMessages and loadNewerMessages return early while
     * it is set, so overlapping page requests are dropped rather than queued.
     */
    private var isLoadingChats = false

    private val _focusedMessageLiveData = MutableLiveData<String?>(null)
    val focusedMessageLiveData = _focusedMessageLiveData

    override suspend fun init(
    ) {
        // collect suspends for as long as the flow keeps emitting, so init does not return until
        // the flow completes; each emission is mapped as a whole list.
        galdrChatManagerFacade.getChatList(sessionId).collect { messages ->
            onReceiveMessagesFromServer(
                mapServerMessages(messages)
            )
        }
    }

    private fun mapServerMessages(serverMessages: List<SessionMessage>): List<ChatMessageUi> {
        return serverMessages.map {
            val attachment = createMessageAttachment(it.body)
            // The row id comes from getMessageId using body, sender, server id and attachment, and
            // this id, not the server id, is the key looked up in the timestamp and downloading
            // sets below.
            val msgId = getMessageId(
                messageBody = it.body,
                messageSender = it.sender,
                serverMessageId = it.id,
                attachment = attachment,
            )

            ChatMessageUi(
                id = msgId,
                serverId = it.id,
                chatMessage = it.body,
                timestamp = Timestamp(it.timestamp),
                participant = getUserNameFromId(it.sender),
                isShowingTimeStamp = messagesIdsShowingTimestamp.contains(msgId),
                messageAttachment = attachment,
                isMessageFromCurrentUser = isMessageFromCurrentUser(it.sender),
                origin = it,
                onRowSelected = { id ->
                    onRowSelected(id)
                },
                onItemLongClick = { _, _ ->  } ,
                onItemClick = { _, _ -> },
                isDownloading = messagedIdsShowingDownloading.contains(msgId),
            )
        }
    }

    override suspend fun load() {
        isLoadingChats = true
        val result = safeLoad()
        // Focus is set only when safeLoad reports true and a starting id was given; with an empty
        // id the focus stays null.
        if (result && initialMessageId.isNotEmpty()) {
            _focusedMessageLiveData.value = initialMessageId
        }
        isLoadingChats = false
    }

    /**
     * Makes up to three attempts (i = 1, 2, 3). Any exception is swallowed and followed by a
     * one-second wait, so three failures return false after about three seconds. A false result
     * from the data source is returned at once with no retry.
     */
    private suspend fun safeLoad(): Boolean {
        // Try 3 tries
        // Delaying 1 sec in between
        var i = 1
        while (i < 4) {
            try {
                return galdrChatDataSource
                    .loadMessagesAround(
                        sessionId = sessionId,
                        messageId = initialMessageId,
                    )
            } catch (e: Exception) { }

            // Delay 1 sec
            delay(1000)
            i++
        }

        return false
    }

    override fun setLastReadMessage(timestamp: Timestamp) {
        // Nothing to do here
    }

    fun setLastReadMessage(chatMessageUi: ChatMessageUi) {
        // Only rows that carry an origin are forwarded; the cast expects a SessionMessage, which
        // is what mapServerMessages stores.
        chatMessageUi.origin?.let {
            galdrChatDataSource.setLastReadMessage(sessionId, it as SessionMessage)
        }
    }

    suspend fun loadOlderMessages(messageId: String?) {
        if (isLoadingChats || messageId == null) { return }
        isLoadingChats = true
        galdrChatDataSource.loadOlderMessages(
            sessionId = sessionId,
            messageId = messageId
        )

        isLoadingChats = false
    }

    suspend fun loadNewerMessages(messageId: String?) {
        if (isLoadingChats || messageId == null) { return }
        isLoadingChats = true
        galdrChatDataSource.loadNewerMessages(
            sessionId = sessionId,
            messageId = messageId,
        )

        isLoadingChats = false
    }

    private fun getUserNameFromId(participantId: String): User? {
        return users.find {
            // Sender ids arrive as strings, so each user id is compared in its toString form; no
            // match gives a null participant.
            it.id.toString() == participantId
        }
    }
    override fun getCurrentUserParticipant(): AbstractNamedAvatarIdentifiable? {
        return users.find {
            it.id == HLClient.currentUser.id
        }
    }

    override fun isMessageFromCurrentUser(participantId: String): Boolean {
        return participantId != null &&
            participantId == HLClient.currentUser.id.toString()
    }

    override fun createPendingMessageBody(attachItem: AttachItem): String {
        // Builds the pending message body as attachment markdown from the item's file name and
        // mime type.
        return HLMarkdownUtils.generateAttachMessage(
            "galdr",
            attachItem.fileName,
            "STUB",
            null,
            attachItem.mimeType,
        )
    }

    /**
     * Call this once the view has scrolled to the focused message, so observers stop receiving the
     * same id.
     */
    fun onScrolledToFocusedMessage() {
        _focusedMessageLiveData.value = null
    }
}
