/*
 * Extends the shared chat view model with AI-specific repositories. Share requests become fields
 * of an immutable InCallUiState held in LiveData: each setter copies the current state with one
 * field changed, and a matching "shared" method clears that field once the fragment has acted on
 * it. The chat title and the local role come from the HLGssVideoManager singleton, and the role
 * decides whether attachments get a share item.
 */
package com.renvevex.lime.hlsdk.message.ai

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.di.AiChat
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.AbsChatViewModel
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.LoadMessageRepository
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.SendMessageRepository
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import javax.inject.Inject
import kotlinx.coroutines.launch

class AiChatBoxViewModel @Inject constructor(
    @AiChat private val sendMessageRepository: SendMessageRepository,
    @Gss private val resourceRepository: ResourceRepository,
    @AiChat loadMessageRepository: LoadMessageRepository
) : AbsChatViewModel(
    sendMessageRepository, resourceRepository, loadMessageRepository
) {
    private val videoManager = HLGssVideoManager

    private val inCallUiStateLiveData = MutableLiveData(InCallUiState())
    val inCallUiState: LiveData<InCallUiState> = inCallUiStateLiveData

    /**
     * Converts the manager's stream of bot names to LiveData, which collects only while observed.
     */
    val chatTitle = videoManager.getAiBotParticipantName().asLiveData()

    /**
     * A missing role counts as FACE_TO_FACE, which hides the share item.
     */
    val localRoleType: RoleType
        get() = HLGssVideoManager.localRoleType.value ?: RoleType.FACE_TO_FACE

    fun setPhotoUriForGHoP(resourceId: String) = videoManager.setPhotoUriForGHoP(resourceId)

    /**
     * Runs on viewModelScope; if the repository returns no URI, nothing is published.
     */
    fun onDocumentSharingRequested(resourceId: String, mimeType: String) = viewModelScope.launch {
        resourceRepository.getUriFromResId(resourceId, mimeType, false)?.let { uri ->
            startDocumentSharing(uri)
        }
    }

    fun onDocumentShared() =
        inCallUiStateLiveData.value?.let { uiState ->
            inCallUiStateLiveData.value = uiState.copy(documentSharingUri = null)
        }

    private fun startDocumentSharing(uri: Uri) {
        // The LiveData holds a state from construction and is only ever set to copies, so this
        // update is not skipped.
        inCallUiStateLiveData.value?.let { uiState ->
            inCallUiStateLiveData.value = uiState.copy(documentSharingUri = uri)
        }
    }

    /**
     * Publishes the message for the fragment to forward to the activity as a chat message.
     */
    override fun onShareToChatClick(message: String) {
        inCallUiStateLiveData.value?.let { uiState ->
            inCallUiStateLiveData.value =
                uiState.copy(shareMessageToChat = message)
        }
    }

    fun onChatMessageShared() =
        inCallUiStateLiveData.value?.let { uiState ->
            inCallUiStateLiveData.value =
                uiState.copy(shareMessageToChat = null)
        }

    /**
     * Example: a delivered PDF attachment shows the item when the role is neither FACE_TO_FACE nor
     * OBSERVER. The same attachment is hidden while the message is pending or when no role is
     * known.
     */
    override fun isShareMenuItemVisible(message: ChatMessageUi): Boolean {
        val mimeType = message.messageAttachment?.mimeType

        return mimeType != null
                && !message.isPendingMessage()
                && localRoleType != RoleType.FACE_TO_FACE
                && localRoleType != RoleType.OBSERVER
                && (ExtensionConstants.isNativelySupportedImageType(mimeType)
                || ExtensionConstants.isPDFMimeType(mimeType))
    }

}
