/*
 * Runs message searches through HLClient and turns each hit into a row model, pairing it with the
 * matching recent chat session for participant names and one-to-one status. Loading, the last
 * query, focus and the selected message live in one uiState LiveData, while results go to a
 * separate LiveData. Each row carries a click callback that stores its message as the selection,
 * which clearSelection undoes.
 */
package com.renvevex.lime.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.ui.util.toFormattedString
import timber.log.Timber
import java.util.Date
import java.util.concurrent.TimeUnit

class SearchMessagesViewModel : ViewModel() {

    private val _searchedMessages = MutableLiveData<List<SearchedMessageUi>>()
    val searchedMessages: LiveData<List<SearchedMessageUi>> = _searchedMessages

    private val _uiState = MutableLiveData(SearchMessagesUiState(
        loadingMessages = false,
        selectedMessage = null,
        hasFocusedSearch = false,
        lastQuery = ""
    ))
    val uiState: LiveData<SearchMessagesUiState> = _uiState

    fun hasFocusedSearch() {
        _uiState.value = _uiState.value?.copy(hasFocusedSearch = true)
    }

    fun clearSearch() {
        _uiState.value = _uiState.value?.copy(lastQuery = "")
    }

    fun clearSelection() {
        _uiState.value = _uiState.value?.copy(selectedMessage = null)
    }

    fun searchMessages(searchTerm: String) {
        // Loading is raised and the query stored before the request so the view can show progress;
        // the callback lowers loading once results are posted.
        _uiState.value = _uiState.value?.copy(loadingMessages = true, lastQuery = searchTerm)
        HLClient.searchSessionMessages(searchTerm, 0, 20).done {
            val searchedMessages = it.entries.map { message ->
                val session = getMatchingGaldrSession(message)
                SearchedMessageUi(
                    id = message.id,
                    senderName = message.ownerName.split(" ")[0],
                    groupName = GaldrSession.getUserNames(session.users.filterNot { user -> user.id.toString() == HLClient.currentUser.id.toString() }),
                    isOneToOneMessage = session.users.size < 3,
                    time = Date(TimeUnit.SECONDS.toMillis(message.timestamp.toLong())).toFormattedString(),
                    message = message.body,
                    otherUsers = session.getOtherUsers(HLClient.currentUser.id)
                ) {
                    // A row click stores this message as the selection.
                    selectMessage(message)
                }
            }
            _searchedMessages.value = searchedMessages
            _uiState.value = _uiState.value?.copy(loadingMessages = false)
        }
    }

    private fun getMatchingGaldrSession(sessionMessage: SessionMessage) : GaldrSession {
        // A null session list yields the fallback session; a list without a matching id makes
        // first throw NoSuchElementException, which is caught below and also yields the fallback.
        return try {
            (HLClient.getGaldrChatManager().recentSessionChatsLiveData.value)
                ?.first { it.id == sessionMessage.sessionId }
                ?: GaldrSession("asedr", "asdf", arrayOf(User()), Date(), false)
        } catch (e : NoSuchElementException) {
            Timber.e(e)
            GaldrSession("asedr", "asdf", arrayOf(User()), Date(), false)
        }
    }

    private fun selectMessage(sessionMessage: SessionMessage) {
        _uiState.value = _uiState.value?.copy(selectedMessage = sessionMessage)
    }
}
