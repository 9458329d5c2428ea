/*
 * Holds every chat of the current session in one immutable ChatState inside a MutableStateFlow,
 * and derives flows of public and AI chat messages and their unseen counts from it. Session
 * callbacks either replace that state or copy it through update, so collectors see each change as
 * a new snapshot. Messages in the internal AI chat are deserialized to find an enable message.
 * That message and the local co-host flag together drive aiChatEnabled. onSessionEnded resets all
 * three state flows, and when messaging is disabled, starting a session, creating a chat and
 * receiving a message do nothing.
 */
package com.renvevex.lime.hlsdk.models.gss

import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.gss.models.ChatMessage
import com.renvevex.lime.hlsdk.di.DaggerHolder
import com.renvevex.lime.hlsdk.message.ai.data.model.EnableAiChatMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import timber.log.Timber

// Purpose for AI chat
private const val AI_CHAT_PURPOSE = "hl-chat-ai"

// Purpose for AI chat (internal)
private const val AI_CHAT_INTERNAL_PURPOSE = "hl-chat-ai-internal"

internal class GssChatManager(
    private val networkFacade: GssNetworkFacade
) : OnGssSessionEndedListener {

    private val receivedEnableAiMessage = MutableStateFlow<EnableAiChatMessage?>(null)
    private val isCoHost = MutableStateFlow(false)
    /**
     * Emits true only while an enable message is stored and the local participant is co-host, so
     * if either flow goes back, the result goes back to false.
     */
    val aiChatEnabled = combine(receivedEnableAiMessage, isCoHost) { enableAiMessage, isCohost ->
        enableAiMessage != null && isCohost
    }

    private val _chatState = MutableStateFlow(ChatState())

    /**
     * getChat returns the first matching chat in the map's iteration order, so if several chats
     * match, only one of them is used here and in the flows below.
     */
    val chatPublicId: String?
        get() = getChat(_chatState.value) { it.isPublic }?.id
    val chatPublicMessages = getChatMessagesFlow { it.isPublic }

    val chatPublicUnseenMessageCount = getUnseenMessageCount { it.isPublic }

    val chatAiId: String?
        get() = getChat(_chatState.value) { it.purpose == AI_CHAT_PURPOSE }?.id
    val chatAiMessages = getChatMessagesFlow { it.purpose == AI_CHAT_PURPOSE }
    val chatAiUnseenMessageCount = getUnseenMessageCount { it.purpose == AI_CHAT_PURPOSE }

    val aiBotParticipantId: String?
        get() = receivedEnableAiMessage.value?.parameters?.participantId
    val aiBotParticipantName: Flow<String?> = receivedEnableAiMessage.map { it?.parameters?.participantName }

    //region lazy properties
    private val aiInternalMessageDeserializer by lazy { DaggerHolder.sdkComponent.aiInternalMessageDeserializer() }
    //endregion

    override fun onSessionEnded() {
        // With both maps empty, the message flows emit empty lists and the unseen counts emit 0.
        _chatState.value = ChatState(emptyMap(), emptyMap())
        receivedEnableAiMessage.value = null
        isCoHost.value = false
    }

    //region chat manager (sdk configuration params for messaging and chat)
    fun onSessionStarted(chats: List<Chat>, isMessagingEnabled: Boolean) {
        Timber.d("onSessionStarted: $chats")

        // Returning here also skips the co-host refresh at the end, so isCoHost keeps its previous
        // value.
        if (!isMessagingEnabled) return

        val chatsMap = HashMap<String, Chat>()
        chats.forEach {
            Timber.d("onSessionStarted: $it")
            chatsMap[it.id] = it
        }

        // Every chat starts at 0.0, so each message with a positive timestamp counts as unseen
        // until updateLastSeenMessageTimestamp moves that chat forward.
        val lastSeenTimestamps = HashMap<String, Double>()
        chats.forEach {
            lastSeenTimestamps[it.id] = 0.0
        }
        _chatState.value = ChatState(chatsMap, lastSeenTimestamps)

        // Check if AI is enabled in the session
        val aiInternalChat = getChat(_chatState.value) { it.purpose == AI_CHAT_INTERNAL_PURPOSE }
        // Each enable message overwrites the previous one, so the last EnableAiChatMessage in the
        // list is the one kept.
        aiInternalChat?.messages?.forEach(::checkMessageForAiEnabled)

        isCoHost.value = networkFacade.localParticipant.isCoHost
    }

    fun gssChatCreated(userId: String?, sessionId: String?, chat: Chat, messagingEnabled: Boolean) {
        Timber.d("gssChatCreated  $userId, $sessionId, $chat")
        if (!messagingEnabled) return

        // The messages are captured inside update but checked after it, because update may run its
        // lambda more than once when the state changes concurrently, and this keeps
        // deserialization and the flow write to a single pass.
        var aiInternalChatMessages: List<ChatMessage>? = null
        // A chat whose id already exists is replaced along with its messages, and no seen
        // timestamp is added, so its unseen count falls back to a last-seen time of 0.0.
        _chatState.update { current ->
            val newState = current.copy(chats = current.chats + (chat.id to chat))
            
            if (chat.purpose == AI_CHAT_INTERNAL_PURPOSE) {
                val aiChat = getChat(newState) { it.purpose == AI_CHAT_INTERNAL_PURPOSE }
                aiInternalChatMessages = aiChat?.messages
            }
            newState
        }

        // Check if AI is enabled in the session
        aiInternalChatMessages?.forEach(::checkMessageForAiEnabled)
    }

    fun gssChatMessageReceived(
        chatId: String,
        message: ChatMessage,
        isMessagingEnabled: Boolean
    ) {
        Timber.d("gssChatMessageReceived $chatId, $message")

        if (chatId.isEmpty() || !isMessagingEnabled) return

        _chatState.update { current ->
            val chat = current.chats[chatId]
            // A message for a chat id that is not in the state is dropped.
            if (chat != null) {
                val updatedMessages = chat.messages + message
                current.copy(chats = current.chats + (chatId to chat.copy(messages = updatedMessages)))
            } else {
                current
            }
        }

        // Reading the state after update means an unknown chat gives null here, so no AI check
        // runs for it.
        val latestChat = _chatState.value.chats[chatId]
        if (latestChat?.purpose == AI_CHAT_INTERNAL_PURPOSE) {
            checkMessageForAiEnabled(message)
        }
    }

    /**
     * Only moves forward. If 5.0 is stored, passing 3.0 keeps 5.0 and passing 7.0 stores 7.0. An
     * id not in the map is treated as 0.0, so an entry is added even for a chat absent from chats.
     */
    fun updateLastSeenMessageTimestamp(chatId: String, messageTimestamp: Double) {
        _chatState.update { current ->
            val lastSeenTimestamp = current.seenMessageTimestamps[chatId] ?: 0.0
            if (messageTimestamp > lastSeenTimestamp) {
                current.copy(seenMessageTimestamps = current.seenMessageTimestamps + (chatId to messageTimestamp))
            } else {
                current
            }
        }
    }

    fun gssChatRemoved(userId: String?, sessionId: String?, chatId: String) {
        Timber.d("gssChatRemoved $userId, $sessionId, $chatId")
        // The chat's seen timestamp entry is left in place.
        _chatState.update { current ->
            current.copy(chats = current.chats - chatId)
        }
    }

    fun gssChatUsersAdded(userId: String?, sessionId: String?, chatId: String, userIds: Array<String>) {
        Timber.d("gssChatUsersAdded $userId, $sessionId, $chatId")
        // Both this and the removal callback replace the chat's whole user list with userIds
        // instead of adding or removing single entries.
        updateUsersInChat(chatId, userIds)
    }

    fun gssChatUsersRemoved(userId: String?, sessionId: String?, chatId: String, userIds: Array<String>) {
        Timber.d("gssChatUsersRemoved $userId, $sessionId, $chatId")
        updateUsersInChat(chatId, userIds)
    }

    fun onLocalParticipantIsCoHostChanged(isCoHost: Boolean) {
        this.isCoHost.value = isCoHost
    }

    private fun updateUsersInChat(chatId: String, userIds: Array<String>) {
        _chatState.update { current ->
            val chat = current.chats[chatId]
            if (chat != null) {
                current.copy(chats = current.chats + (chatId to chat.copy(userIds = userIds.filterNotNull())))
            } else {
                current
            }
        }
    }

    /**
     * Messages that are not enable messages leave the stored one as it is. Only onSessionEnded
     * clears it.
     */
    private fun checkMessageForAiEnabled(message: ChatMessage) {
        val internalMessage = aiInternalMessageDeserializer.deserialize(message)
        when (internalMessage) {
            is EnableAiChatMessage -> receivedEnableAiMessage.value = internalMessage
            else -> Unit // ignore
        }
    }

    private fun getChatMessagesFlow(predicate: (Chat) -> Boolean): Flow<List<ChatMessage>> {
        return _chatState.map { state ->
            getChat(state, predicate)?.messages.orEmpty()
        }
    }

    private fun getChat(chatState: ChatState, predicate: (Chat) -> Boolean): Chat? {
        return chatState.chats.values.firstOrNull(predicate)
    }

    private fun getUnseenMessageCount(predicate: (Chat) -> Boolean): Flow<Int> {
        // Sums across every matching chat. With lastSeen 10.0 and messages at 8, 12 and 15, where
        // the one at 15 is from the local user, the count is 1. The local userId is read again on
        // each emission.
        return _chatState.map { state ->
            state.chats.values.filter(predicate).sumOf { chat ->
                val lastSeen = state.seenMessageTimestamps[chat.id] ?: 0.0
                // The comparison is strict, so a message whose timestamp equals lastSeen counts as
                // seen.
                chat.messages.count { message ->
                    message.timestamp > lastSeen && message.chatSender.id != networkFacade.localParticipant.userId
                }
            }
        }
    }

    //endregion


}
