/*
 * Backs a chat screen: it merges message flows from the load repository into one ChatUiState
 * LiveData and handles sending, attachment download, long-click menus and full-screen viewing of
 * attachments. Every UI change goes through updateChatUiState, which copies the current state with
 * one field changed (chat list, updated message, long-click item or full-screen item). Message
 * items from the repository get this model's click handlers attached before they are published.
 * Full-screen opening runs as a coroutine job that first shows a placeholder or progress state,
 * then resolves a URI and replaces the item only if the screen is still open. Snackbar messages
 * and permission requests reach the view through Event LiveData.
 */
package com.renvevex.lime.hlsdk.message

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.view.View
import android.webkit.URLUtil

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.renvevex.libballyhooj.message.MessageAttachment
import com.renvevex.libballyhooj.utils.HLMarkdownUtils
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.core.android_util.ExtensionConstants
import com.renvevex.lime.hlsdk.message.ai.model.FileSearchResult
import com.renvevex.lime.hlsdk.misc.Event
import com.renvevex.lime.hlsdk.misc.PermissionsUtil
import com.renvevex.lime.hlsdk.misc.ResourceManager
import com.renvevex.lime.hlsdk.views.chatbox.models.AttachItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import timber.log.Timber

abstract class AbsChatViewModel(
    private val sendMessageRepository: SendMessageRepository,
    private val resourceRepository: ResourceRepository,
    internal val loadMessageRepository: LoadMessageRepository,
) : ViewModel() {

    /**
     * Holds the last send coroutine so sendMessage can drop a new call while the previous one is
     * still active.
     */
    private var sendMessageJob: Job? = null
    private val mutableShowSnackEvents: MutableLiveData<Event<Int?>> = MutableLiveData(null)
    val showSnackEvents: LiveData<Event<Int?>> = mutableShowSnackEvents

    private val mutableOnNeedsExternalStoragePermissionEvent: MutableLiveData<Event<Boolean?>> =
        MutableLiveData(null)
    val onNeedsExternalStoragePermissionEvent: LiveData<Event<Boolean?>> =
        mutableOnNeedsExternalStoragePermissionEvent

    /**
     * The next three fields are written by downloadAttachment when permission is missing and read
     * back by downloadAttachmentAfterPermissionRequested, so they must stay set between those two
     * calls.
     */
    var resourceIdWaitingForAccess: String = ""
    var mimeTypeWaitingForAccess: String = ""
    var fileNameWaitingForAccess: String = ""

    /**
     * Attachments queued for the next message. send takes this list and replaces it with an empty
     * one.
     */
    val outgoingAttachments: MutableLiveData<ArrayList<AttachItem>> = MutableLiveData(ArrayList())

    /**
     * Built on first read, with an empty chat list, and that same first read starts one
     * loadMessageRepository.load() call. Any access to chatUiState, including the reads in the
     * collectors below, can be the first one.
     */
    private val chatUiStateLiveData: MutableLiveData<ChatUiState> by lazy {
        MutableLiveData(ChatUiState(ArrayList())).also {
            viewModelScope.launch {
                loadMessageRepository.load()
            }
        }
    }
    val chatUiState: LiveData<ChatUiState>
        get() = chatUiStateLiveData

    /**
     * Three coroutines start here: repository init, a collector that rebuilds the chat list, and a
     * collector for single updated messages.
     */
    init {
        viewModelScope.launch {
            loadMessageRepository.init()
        }
        viewModelScope.launch {
            // Every emission replaces the whole chat list. Each message type gets its own
            // callback, because repository items do not carry this model's handlers.
            loadMessageRepository.messages.collect { messages ->
                val updatedMessages = messages.map { message ->
                    return@map when (message) {
                        is ChatMessageUi -> message.copy(
                            onItemLongClick = ::onItemLongClick,
                            onItemClick = ::onItemClick
                        )
                        is FileSearchResultMessageUi -> message.copy(
                            onFileClick = ::onSearchResultFileClick
                        )
                        is AiSummaryMessageUi -> message.copy(
                            onShareToChatClick = ::onShareToChatClick
                        )
                    }
                }
                // Keeps every other field of the current state and swaps only the list. If the
                // state value were null, the emission would be dropped.
                chatUiState.value?.let { updateChatUiState(it.copy(chatList = updatedMessages)) }
            }
        }
        viewModelScope.launch {
            // Only content that getContentIfNotHandled returns as non-null is applied. The view
            // clears it again through onMessageUpdated.
            loadMessageRepository.updatedMessageEvent.collect { messageEvent ->
                messageEvent.getContentIfNotHandled()?.let { updatedMessage ->
                    chatUiState.value?.let {
                        updateChatUiState(it.copy(updatedMessage = updatedMessage))
                    }
                }
            }
        }
    }


    /**
     * Default only logs. Subclasses override it to act on a file search result.
     */
    protected open fun onSearchResultFileClick(file: FileSearchResult) {
        Timber.d("onSearchResultFileClick: $file")
    }

    fun getMimeType(uri: Uri, context: Context): String =
        ResourceManager.getMimeType(context, uri)

    /**
     * While a send is active, a second call returns at once and its text is lost. It is not
     * queued.
     */
    fun sendMessage(message: String?) {
        sendMessageJob.let { job ->
            if (job?.isActive == true) {
                Timber.d("skip as previous job not finished")
                return
            }
        }
        sendMessageJob = viewModelScope.launch {
            send(message)
        }
    }

    /**
     * The outgoing list is cleared before the repository calls, so attachments added during the
     * send go to the next message. localAttachments may be null if the LiveData value was set to
     * null. The pending message is added to the chat list before the network send starts.
     */
    private suspend fun send(messageString: String?) {
        val localAttachments = outgoingAttachments.value
        outgoingAttachments.value = ArrayList()
        loadMessageRepository.addPendingMessagesAndUpdateChatList(
            localAttachments,
            messageString
        )
        sendMessageRepository.send(localAttachments, messageString)
    }

    /**
     * With permission, the download starts now. Without it, the request is stored and the view is
     * asked to request permission, then must call downloadAttachmentAfterPermissionRequested.
     */
    fun downloadAttachment(
        resourceId: String,
        fileName: String,
        mimeType: String,
        context: Context
    ) {
        if (hasExternalStoragePermissions(context))
            downloadFile(resourceId, fileName, mimeType, context)
        else {
            resourceIdWaitingForAccess = resourceId
            mimeTypeWaitingForAccess = mimeType
            fileNameWaitingForAccess = fileName
            requestStoragePermission()
        }
    }

    /**
     * Uses the stored resource fields. If permission is still missing, it posts a snackbar instead
     * of asking again.
     */
    fun downloadAttachmentAfterPermissionRequested(context: Context) {
        if (hasExternalStoragePermissions(context))
            downloadFile(resourceIdWaitingForAccess, fileNameWaitingForAccess, mimeTypeWaitingForAccess, context)
        else
            mutableShowSnackEvents.postValue(Event(R.string.NOT_EXTERNAL_STORAGE_PERMISSION))
    }

    private fun downloadFile(
        resourceId: String,
        fileName: String,
        mimeType: String,
        context: Context
    ) {
        // The downloading indicator is turned on, then off again whatever the result. The success
        // snackbar is posted only when downloadToPublicFolder returns true.
        viewModelScope.launch {
            showDownloadingForMessageWithResource(resourceId, true)
            val downloaded = resourceRepository.downloadToPublicFolder(
                resourceId,
                fileName,
                mimeType
            )
            if (downloaded)
                mutableShowSnackEvents.postValue(Event(R.string.ON_ATTACHMENT_DOWNLOADED_MESSAGE))
            showDownloadingForMessageWithResource(resourceId, false)
        }
    }

    /**
     * Updates the message's indicator in the repository and also toggles the progress bar of an
     * open full-screen item. When none is open, fullScreenItem stays null.
     */
    private fun showDownloadingForMessageWithResource(
        resourceId: String,
        show: Boolean
    ) {
        loadMessageRepository.showDownloadingForMessageWithResource(resourceId, show)
        chatUiState.value?.let { uiState ->
            updateChatUiState(uiState.copy(
                fullScreenItem = uiState.fullScreenItem?.copy(showMainProgressBar = show)
            ))
        }
    }

    /**
     * A null context leaves the clipboard unchanged. The raw chatMessage text is copied under the
     * label "text".
     */
    fun copyTextMessageToClipboard(message: ChatMessageUi, context: Context?) {
        context?.let {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("text", message.chatMessage)
            cm.setPrimaryClip(clip)
        }
    }

    /**
     * Attachment messages get a menu with their MIME type and resource id. All other messages get
     * the plain-text menu.
     */
    internal fun onItemLongClick(view: View, message: ChatMessageUi) {
        when {
            HLMarkdownUtils.isAttachmentMessage(message.chatMessage) ->
                processAttachmentLongClick(message, view)
            else ->
                processTextItemLongClick(view, message)
        }
    }

    /**
     * A text item has no resource, so the id is empty and the share entry is always hidden.
     */
    private fun processTextItemLongClick(view: View, message: ChatMessageUi) {
        chatUiState.value?.let { updateChatUiState(it.copy(
            longClickItem = LongClickItem(view, "text/plain", "", message, false)
        )) }
    }

    /**
     * A message whose attachment or resourceId is null produces no long-click item at all.
     */
    private fun processAttachmentLongClick(message: ChatMessageUi, view: View) {
        message.messageAttachment?.resourceId?.let { resId ->
            chatUiState.value?.let { updateChatUiState(it.copy(
                longClickItem = LongClickItem(
                    view,
                    HLMarkdownUtils.getAttachmentMimeType(message.chatMessage),
                    resId,
                    message,
                    isShareMenuItemVisible(message),
                )
            )) }
        }
    }

    /**
     * Subclasses decide per message whether the share entry appears, in both the long-click menu
     * and full-screen mode.
     */
    protected abstract fun isShareMenuItemVisible(message: ChatMessageUi): Boolean

    /**
     * Ignores clicks while a previous full-screen open is still running. Non-attachment messages
     * do nothing.
     */
    protected open fun onItemClick(message: ChatMessageUi, context: Context) {
        openFullScreenFileJob.let { job ->
            if (job?.isActive == true) {
                Timber.d("skip as previous job not finished")
                return
            }
        }

        if (HLMarkdownUtils.isAttachmentMessage(message.chatMessage))
            openAttachmentFullScreen(message, context)
    }

    private var openFullScreenFileJob: Job? = null
    /**
     * For example, a PDF first opens with a progress bar and no URI, then
     * requestAdditionalParamsForFullScreen fills in the URI. A type that passes none of the
     * full-screen checks opens once with a placeholder and no URI. Both first opens pass
     * forceOpenFullScreen, so they show even when no item is open.
     */
    private fun openAttachmentFullScreen(message: ChatMessageUi, context: Context) {
        message.messageAttachment?.resourceId?.let { resId ->
            val mimeType = HLMarkdownUtils.getAttachmentMimeType(message.chatMessage)
            val title = message.participant?.name ?: ""
            val fileName = message.messageAttachment.contentName ?: ""
            val showShareMenuItem = isShareMenuItemVisible(message)
            openFullScreenFileJob = viewModelScope.launch {
                if (!isMimeTypeFullScreenable(mimeType)) {
                    openFullScreenItem(
                        title,
                        mimeType,
                        null,
                        resId,
                        fileName,
                        showShareMenuItem,
                        usePlaceHolder = true,
                        forceOpenFullScreen = true
                    )
                    return@launch
                }

                openFullScreenItem(
                    title,
                    mimeType,
                    null,
                    resId,
                    fileName,
                    showShareMenuItem,
                    showMainProgressBar = true,
                    forceOpenFullScreen = true
                )

                requestAdditionalParamsForFullScreen(
                    resId,
                    mimeType,
                    title,
                    context,
                    message.messageAttachment,
                    showShareMenuItem
                )
            }
        }
    }

    /**
     * A null URI closes the progress-state item and posts a loading error, so the user is not left
     * on a spinner.
     */
    private suspend fun requestAdditionalParamsForFullScreen(
        resId: String,
        mimeType: String,
        title: String,
        context: Context,
        messageAttachment: MessageAttachment,
        showShareMenuItem: Boolean
    ) {
        val resourceUri = resourceRepository.getUriFromResId(resId, mimeType, true)
        if (resourceUri == null) {
            onFullScreenHide()
            mutableShowSnackEvents.postValue(Event(R.string.ERROR_LOADING_RESOURCE))
            return
        }
        val fileName = messageAttachment.contentName ?: ""
        decideIfDownloadAndOpen(
            mimeType,
            resourceUri,
            title,
            context,
            resId,
            fileName,
            showShareMenuItem
        )
    }

    /**
     * A MIME type passing any one of these checks gets a loaded full-screen view. Otherwise only a
     * placeholder is shown.
     */
    private fun isMimeTypeFullScreenable(mimeType: String): Boolean =
        ExtensionConstants.isPDFMimeType(mimeType) ||
                ExtensionConstants.isVideoMimeType(mimeType) ||
                ExtensionConstants.isAudioMimeType(mimeType) ||
                ExtensionConstants.isImageCanBeShown(mimeType)

    /**
     * The checks run in order. A PDF whose URI is an http or https network URL is copied to cache
     * first. An SVG is shown through a preview URI. Anything else, including a PDF with a local
     * content URI, opens the resolved URI directly.
     */
    private suspend fun decideIfDownloadAndOpen(
        mimeType: String,
        resourceUri: Uri,
        title: String,
        context: Context,
        resId: String,
        fileName: String,
        showShareMenuItem: Boolean
    ) {

        if (ExtensionConstants.isPDFMimeType(mimeType) && URLUtil.isNetworkUrl(resourceUri.toString())) {
            downloadToCacheAndOpen(
                context,
                resId,
                title,
                mimeType,
                resourceUri,
                fileName,
                showShareMenuItem
            )
            return
        }

        if (ExtensionConstants.isImageSVGMimeType(mimeType)) {
            val previewImageResourceUri =
                ResourceManager.getFilePreviewForResource(
                    resId,
                    resourceUri,
                    context,
                    mimeType
                )
            return openFullScreenItem(
                title,
                mimeType,
                previewImageResourceUri,
                resId,
                fileName,
                showShareMenuItem
            )
        }

        openFullScreenItem(title, mimeType, resourceUri, resId, fileName, showShareMenuItem)
    }


    /**
     * The cache copy is keyed by resId, so a file already saved is not fetched again.
     */
    private suspend fun downloadToCacheAndOpen(
        context: Context,
        resId: String,
        title: String,
        mimeType: String,
        uri: Uri,
        fileName: String,
        showShareMenuItem: Boolean
    ) {
        // On a failed cache save the full screen opened with the progress bar is closed and an
        // error snackbar is posted.
        val localUri = ResourceManager.saveResourceToCacheIfNotExist(context, resId, uri) ?: run {
            onFullScreenHide()
            mutableShowSnackEvents.postValue(Event(R.string.ERROR_LOADING_RESOURCE))
            return
        }
        openFullScreenItem(title, mimeType, localUri, resId, fileName, showShareMenuItem)
    }

    /**
     * The state is changed on the main thread, because LiveData value assignment must run there.
     */
    private suspend fun openFullScreenItem(
        title: String,
        mimeType: String,
        uri: Uri?,
        resId: String,
        fileName: String,
        showShareMenuItem: Boolean,
        showMainProgressBar: Boolean = false,
        usePlaceHolder: Boolean = false,
        forceOpenFullScreen: Boolean = false
    ) {
        withContext(Dispatchers.Main) {
            chatUiState.value?.let { uiState ->
                /**
                 * Do not open full screen item if full screen was dismissed while loading this one.
                 */
                if (uiState.fullScreenItem != null || forceOpenFullScreen)
                    updateChatUiState(uiState.copy(
                        fullScreenItem = FullScreenItem(
                            title,
                            mimeType,
                            uri,
                            resId,
                            fileName,
                            showShareMenuItem,
                            showMainProgressBar,
                            usePlaceHolder
                        )
                    ))
            }
        }
    }

    /**
     * Default only logs. Subclasses override it to share an AI summary into the chat.
     */
    protected open fun onShareToChatClick(message: String) {
        Timber.d("onShareToChatClick: $message")
    }


    /**
     * The next three methods each reset one state field after the view has consumed it, so a later
     * state copy does not replay it.
     */
    fun onMessageUpdated() {
        chatUiState.value?.let { updateChatUiState(it.copy(updatedMessage = null)) }
    }

    fun onLongClickDone() {
        chatUiState.value?.let { updateChatUiState(it.copy(longClickItem = null)) }
    }

    fun onFullScreenHide() {
        chatUiState.value?.let { updateChatUiState(it.copy(fullScreenItem = null)) }
    }

    /**
     * Only the message timestamp is passed on to the repository.
     */
    fun setLastReadMessage(message: ChatMessageItem) {
        loadMessageRepository.setLastReadMessage(message.timestamp)
    }

    internal fun updateChatUiState(chatUiState: ChatUiState) {
        chatUiStateLiveData.value = chatUiState
    }

    /**
     * On Android 10 (API 29, Q) and later this returns true without checking. For example, SDK_INT
     * 28 falls through to PermissionsUtil.checkStoragePermissions.
     */
    fun hasExternalStoragePermissions(context: Context?): Boolean =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ||
                PermissionsUtil.checkStoragePermissions(context)

    /**
     * postValue can be called from any thread. The view reacts by launching the system permission
     * request.
     */
    private fun requestStoragePermission() {
        mutableOnNeedsExternalStoragePermissionEvent.postValue(Event(true))
    }
}
