/*
 * View model for one session chat. It reads the session id and users from saved state and passes
 * paging, focus and read-marker calls to the Galdr load repository. It also exposes deletion state
 * from ChatDeleteRepository, whose listener starts at construction and runs in viewModelScope.
 */
package com.renvevex.lime.message

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.di.Galdr
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.hlsdk.message.AbsChatViewModel
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.LoadMessageRepository
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.SendMessageRepository
import com.renvevex.lime.hlsdk.message.galdr.GaldrLoadMessageRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class SessionChatViewModel @AssistedInject constructor(
    @Galdr sendMessageRepository: SendMessageRepository,
    @Galdr private val resourceRepository: ResourceRepository,
    @Galdr loadMessageRepository: LoadMessageRepository,
    private val chatDeleteRepository: ChatDeleteRepository,
    @Assisted private val savedStateHandle: SavedStateHandle
) : AbsChatViewModel(sendMessageRepository, resourceRepository, loadMessageRepository) {
    /**
     * Falls back to an empty id and an empty array when the navigation arguments are absent.
     */
    val sessionId = savedStateHandle.get<String>("arg_session_id") ?: ""
    val users = savedStateHandle.get<Array<User>>("arg_session_users") ?: emptyArray()

    /**
     * The cast throws ClassCastException if the injected repository is any other
     * LoadMessageRepository implementation.
     */
    private val galdrLoadMessageRepository = loadMessageRepository as GaldrLoadMessageRepository

    val focusedMessageLiveData: MutableLiveData<String?> = galdrLoadMessageRepository.focusedMessageLiveData

    /**
     * Same StateFlow as the repository's, so a new collector at once gets the latest event.
     */
    val sessionChatUiState: StateFlow<ChatDeletedEvent> = chatDeleteRepository.chatDeletedEvent

    /**
     * The listener starts as soon as the view model exists and is cancelled with viewModelScope
     * when the view model is cleared.
     */
    init {
        viewModelScope.launch {
            chatDeleteRepository.init()
        }
    }

    fun onScrolledToFocusedMessage() {
        galdrLoadMessageRepository.onScrolledToFocusedMessage()
    }

    /**
     * The share menu is hidden for every message in this chat.
     */
    override fun isShareMenuItemVisible(message: ChatMessageUi): Boolean {
        return false
    }

    /**
     * Returns at once; the delete runs in viewModelScope and the result arrives through
     * sessionChatUiState.
     */
    fun deleteChat() {
        viewModelScope.launch {
            chatDeleteRepository.delete()
        }
    }

    /**
     * A null messageId is passed to the repository unchanged.
     */
    fun loadOlderMessages(messageId: String?) {
        viewModelScope.launch {
            galdrLoadMessageRepository.loadOlderMessages(messageId)
        }
    }

    fun loadNewerMessages(messageId: String?) {
        viewModelScope.launch {
            galdrLoadMessageRepository.loadNewerMessages(messageId)
        }
    }

    fun setLastReadMessage(chatMessageUi: ChatMessageUi) {
        viewModelScope.launch {
            galdrLoadMessageRepository.setLastReadMessage(chatMessageUi)
        }
    }

    /**
     * The current user is left out by id string, e.g. with users 1, 2 and 3 and current user 2,
     * only the names of users 1 and 3 form the title.
     */
    fun getMessageTitle(): String {
        return GaldrSession.getUserNames(users.filter { HLClient.currentUser.id.toString() != it.id.toString() })
    }

    /**
     * Dagger supplies the repositories, and the caller provides only the SavedStateHandle.
     */
    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<SessionChatViewModel>
}
