/*
 * Chat view model for the in-call chat, built on AbsChatViewModel with the Gss repositories. It
 * holds one pending document Uri in InCallUiState: onDocumentSharingRequested resolves a resource
 * id to a Uri in viewModelScope and stores it, and the fragment calls onDocumentShared to clear it
 * after use. The local role read from HLGssVideoManager decides whether the share menu item
 * appears.
 */
package com.renvevex.lime.hlsdk.message.gss

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.gss.models.RoleType
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.di.Gss
import com.renvevex.lime.hlsdk.message.AbsChatViewModel
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.LoadMessageRepository
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.SendMessageRepository
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import javax.inject.Inject
import kotlinx.coroutines.launch

class ChatBoxViewModel @Inject constructor(
    @Gss sendMessageRepository: SendMessageRepository,
    @Gss private val resourceRepository: ResourceRepository,
    @Gss loadMessageRepository: LoadMessageRepository
) : AbsChatViewModel(sendMessageRepository, resourceRepository, loadMessageRepository) {

    /**
     * An unset role counts as FACE_TO_FACE, which hides the share item.
     */
    val localRoleType: RoleType
        get() = videoManager.localRoleType.value ?: RoleType.FACE_TO_FACE

    private val videoManager = HLGssVideoManager
    fun setPhotoUriForGHoP(resourceId: String) = videoManager.setPhotoUriForGHoP(resourceId)

    /**
     * Starts with no Uri, so the first observation triggers no sharing.
     */
    private val inCallUiStateLiveData = MutableLiveData(InCallUiState(null))
    val inCallUiState: LiveData<InCallUiState>
        get() = inCallUiStateLiveData

    fun onDocumentSharingRequested(resourceId: String, mimeType: String) = viewModelScope.launch {
        // A resource that resolves to no Uri leaves the state unchanged and shares nothing.
        resourceRepository.getUriFromResId(resourceId, mimeType, false)?.let { uri ->
            startDocumentSharing(uri)
        }
    }

    /**
     * copy keeps every other field of the state and only drops the Uri.
     */
    fun onDocumentShared() = inCallUiStateLiveData.value?.let { currentState ->
        inCallUiStateLiveData.value = currentState.copy(documentSharingUri = null)
    }

    private fun startDocumentSharing(uri: Uri) =
        inCallUiStateLiveData.value?.let { currentState ->
            inCallUiStateLiveData.value = currentState.copy(documentSharingUri = uri)
        }

    /**
     * True only for a non-pending message with a mime type, a role other than FACE_TO_FACE or
     * OBSERVER, and a natively supported image or PDF; for example, a sent PDF seen by an OBSERVER
     * returns false.
     */
    override fun isShareMenuItemVisible(message: ChatMessageUi): Boolean {
        message.messageAttachment?.mimeType?.let {
            return !message.isPendingMessage() &&
                    localRoleType != RoleType.FACE_TO_FACE && localRoleType != RoleType.OBSERVER &&
                    (ExtensionConstants.isNativelySupportedImageType(it)
                            || ExtensionConstants.isPDFMimeType(it))
        }
        return false
    }
}
