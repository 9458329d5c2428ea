/*
 * Backs a screen that shows a single media chat message, whose uuid it reads from the saved state.
 * Reading mediaState for the first time starts one coroutine. That coroutine loads the message
 * from the repository and moves the state from Loading to Success or Error. Documents are
 * downloaded through the media cache, images keep their stored URL, and videos get a signed URL.
 * Download requests are handled separately: each one posts a signed URL on downloadUrl, and the
 * screen must clear it with onDownloadFileUrlConsumed once it has used it.
 */
package com.renvevex.lime.fragments.workbox.media

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * SavedStateHandle comes through the assisted factory below, and the repository and cache come
 * from injection.
 */
class WorkboxMediaViewModel @AssistedInject constructor(
    @Assisted savedStateHandle: SavedStateHandle,
    private val workboxMessagesRepository: WorkboxMessagesRepository,
    private val mediaCache: MediaCache,
) : ViewModel() {

    /**
     * Set in init and never empty afterwards, because an empty value makes construction throw.
     */
    private val messageUuid: String
    /**
     * Starts as a bare Loading with no sender or file name until the coroutine finds the message.
     */
    private val _mediaState: MutableStateFlow<MediaState>

    // Loading of the media starts on the first access.
    val mediaState: StateFlow<MediaState> by lazy {
        // Starting the load inside the lazy block means it runs once per ViewModel, and later
        // readers only receive the current value.
        getUrlFromMessage()
        _mediaState.asStateFlow()
    }

    // The state replays each time the screen starts again (back from the viewer, a rotation), so a loaded
    // document goes to the viewer only once.
    var documentOpened = false

    private val _downloadUrl = MutableLiveData<FileDownloadInfo?>()
    val downloadUrl: LiveData<FileDownloadInfo?> = _downloadUrl

    init {
        // A missing key and an empty string both end in the exception below, so the ViewModel
        // can't exist without a message to show.
        messageUuid = savedStateHandle.get<String>("arg_message_uuid")
            ?: ""
        if (messageUuid.isEmpty()) {
            throw IllegalArgumentException("Missing message uuid")
        }
        _mediaState = MutableStateFlow(MediaState.Loading())
    }

    private fun getUrlFromMessage() {
        viewModelScope.launch {
            // A null result and a message that isn't a media message both end in the same Error.
            val message = workboxMessagesRepository.getWorkboxMessageByUuid(messageUuid)
            if (message == null || message !is MediaWorkboxChatMessage) {
                _mediaState.value = MediaState.Error(IllegalStateException("Message not found"))
                return@launch
            }
            val fileName = message.filename
            // The second Loading carries the sender (the sender object's name first, otherwise
            // senderName) and the file name, so the screen can label the wait.
            _mediaState.value = MediaState.Loading(
                message.sender?.name ?: message.senderName,
                fileName
            )
            // Any other type gets no branch and stays at the Loading value set above.
            when (message.type) {
                BaseWorkboxChatMessage.Type.Document -> {
                    try {
                        // A null result from the cache becomes an Error, and a non-null one is
                        // turned into the string used as the item URL.
                        val media = mediaCache.downloadMedia(
                            message.url,
                            message.mimeType,
                            message.uuid
                        )?.toString()
                        if (media == null){
                            _mediaState.value = MediaState.Error(IllegalStateException("Failed to download media"))
                            return@launch
                        }
                        _mediaState.value = MediaState.Success(
                            MediaItem(
                                mimeType = message.mimeType,
                                url = media,
                                title = message.sender?.name ?: message.senderName,
                                subtitle = fileName
                            )
                        )
                    } catch (e: Exception) {
                        // Any exception thrown by the download ends in Error, so the state never
                        // stays at Loading.
                        _mediaState.value = MediaState.Error(e)
                        return@launch

                    }
                }
                BaseWorkboxChatMessage.Type.Image -> {
                    _mediaState.value = MediaState.Success(
                        MediaItem(
                            mimeType = message.mimeType,
                            url = message.url,
                            title = message.sender?.name ?: message.senderName,
                            subtitle = fileName
                        )
                    )
                }
                BaseWorkboxChatMessage.Type.Video -> {
                    _mediaState.value = MediaState.Success(
                        MediaItem(
                            mimeType = message.mimeType,
                            url = mediaCache.getSignedUrl(message.url),
                            title = message.sender?.name ?: message.senderName,
                            subtitle = fileName
                        )
                    )
                }
                else -> {}
            }
        }
    }
    /**
     * Fetches the message again instead of reusing the loaded one, and does nothing at all if it
     * is missing or not media.
     */
    fun onDownloadFileRequested() {
        viewModelScope.launch {
            val message = workboxMessagesRepository.getWorkboxMessageByUuid(messageUuid)
            if (message == null || message !is MediaWorkboxChatMessage) return@launch
            _downloadUrl.postValue(
                FileDownloadInfo(
                    fileName = message.filename,
                    downloadUrl = mediaCache.getSignedUrl(message.url)
                )
            )
        }
    }
    /**
     * LiveData hands its latest value to observers that subscribe again, so resetting it to null
     * stops the same download from being started twice.
     */
    fun onDownloadFileUrlConsumed() {
        _downloadUrl.value = null
    }

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<WorkboxMediaViewModel>

}
