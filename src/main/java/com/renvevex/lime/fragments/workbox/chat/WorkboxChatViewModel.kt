/*
 * Drives a workbox chat screen. It reads the workbox id from saved state, shows messages from the
 * local database, and keeps them in step with the server through the repositories. Screen actions
 * such as send, edit, retry, delete, attach and forward are handled here, and the results come
 * back as LiveData values. The screen clears each value through the matching consumed method. The
 * instance registers itself on the default EventBus in init and unregisters in onCleared, so a
 * reconnect can start a new sync. The edit mode set by prepareEditMessage is read and cleared by
 * sendMessage, or cleared by cancelEditMessage.
 */
package com.renvevex.lime.fragments.workbox.chat

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.help_lightning.TicketTaskHandlerProvider
import com.renvevex.lime.fragments.workbox.chat.model.SelectProcedureAssigneeEvent
import com.renvevex.lime.fragments.workbox.chat.model.WorkboxMessageMapper
import com.renvevex.lime.fragments.workbox.media.MediaCache
import com.renvevex.lime.hlsdk.client.events.HLFullClientConnection
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.misc.ext.isCurrentUserGuest
import com.renvevex.lime.misc.ext.isMemo
import com.renvevex.lime.misc.ext.isProcedureMessage
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.worker.UpdateSingleWorkboxWorker
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.MediaWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber
import com.renvevex.lime.R
import kotlinx.coroutines.Job

/**
 * The SavedStateHandle is supplied per screen through the assisted Factory below, and every other
 * dependency comes from the injector.
 */
class WorkboxChatViewModel @AssistedInject constructor(
    internal val workboxMessagesRepository: WorkboxMessagesRepository,
    internal val workboxRepository: WorkboxRepository,
    internal val workboxMessageMapper: WorkboxMessageMapper,
    internal val hlWorkboxClient: HLWorkboxClient,
    internal val pictureWorker: PictureWorker,
    private val mediaCache: MediaCache,
    private val workManager: WorkManager,
    @Assisted savedStateHandle: SavedStateHandle,
) : ViewModel() {

    /**
     * Shared by syncMessages, loadOlderMessages and loadNewerMessages. If a call arrives while the
     * job is still active, it returns at once, so a second page request is dropped, not queued.
     */
    private var syncMessagesJob: Job? = null
    /**
     * A missing "workbox_id" gives -1. Properties are set up top to bottom, so the mapper knows
     * the id, and workboxId is ready before the flows below query by it.
     */
    internal val workboxId = (savedStateHandle.get<Int>("workbox_id") ?: -1).also {
        workboxMessageMapper.setWorkboxId(it)
    }
    /**
     * True only while the local workbox exists and is active; before the first emission the value
     * is null.
     */
    val workboxIsActiveLiveData: LiveData<Boolean> =
        WorkboxIsActiveFlow(workboxRepository.queryLocalWorkboxById(workboxId))
            .asLiveData()

    /**
     * Null means no edit is in progress. A non-null value is the local id of the message whose
     * text was copied into the input.
     */
    private val _messageIdOnEdit = MutableStateFlow<Int?>(null)
    val messageIdOnEdit: LiveData<Int?> = _messageIdOnEdit.asLiveData()

    /**
     * The first read of messages starts a sync with the server. transformLatest restarts the
     * database query whenever the edited message id changes, so the mapper always gets the current
     * edit id.
     */
    val messages: LiveData<List<WorkboxChatMessageUi>?> by lazy {
        syncMessages()
        _messageIdOnEdit
            .transformLatest { editMessageId -> ChatMessagesFlatMapAction(this@WorkboxChatViewModel)(this, editMessageId) }
            .asLiveData()
    }

    /**
     * Emits null when the workbox has no local row.
     */
    internal val lastReadMessageId: Flow<Int?> =
        LastReadMessageIdFlow(workboxRepository.queryLocalWorkboxById(workboxId))
    internal var initialLastReadMessage: Int? = null

    /**
     * Set to true after a failed message is queued again, and set back to false by
     * onScrollToLastMessageConsumed.
     */
    private val _scrollToLastMessage = MutableLiveData<Boolean>(false)
    val scrollToLastMessage: LiveData<Boolean> = _scrollToLastMessage

    private val _showMessageBottomDialog = MutableLiveData<MessageBottomDialog?>(null)
    val showMessageBottomDialog: LiveData<MessageBottomDialog?> = _showMessageBottomDialog

    private val _contentToPutInBuffer = MutableLiveData<String?>()
    val contentToPutInBuffer: LiveData<String?> = _contentToPutInBuffer

    private val _showErrorMessage = MutableLiveData<Int?>(null)
    val showErrorMessage: LiveData<Int?> = _showErrorMessage

    /**
     * Unlike most events here, "nothing to show" is ChatState(null), not null.
     * onProcedureAssigneeMessageConsumed restores this same value.
     */
    private val _showProcedureAssigneeMessage = MutableLiveData<ChatState?>(
        ChatState(null),
    )
    val showProcedureAssigneeMessage: LiveData<ChatState?> = _showProcedureAssigneeMessage

    private val _navigateToProcedureEvent = MutableLiveData<String?>(null)
    val navigateToProcedureEvent: LiveData<String?> = _navigateToProcedureEvent

    private val _editMessageCopyToInputEvent = MutableLiveData<String?>()
    val editMessageCopyToInputEvent: LiveData<String?> = _editMessageCopyToInputEvent

    private val _sendButtonEnabled = MutableLiveData(false)
    val sendButtonEnabled: LiveData<Boolean> = _sendButtonEnabled

    private val _openMessageAttachment = MutableLiveData<AttachmentItem?>()
    val openMessageAttachment: LiveData<AttachmentItem?> = _openMessageAttachment

    private val _selectProcedureAssigneeEvent = MutableLiveData<SelectProcedureAssigneeEvent?>(null)
    val selectProcedureAssigneeEvent: LiveData<SelectProcedureAssigneeEvent?> = _selectProcedureAssigneeEvent

    private val _knowledgeShareRequestEvent = MutableLiveData<List<KnowledgeBaseEntityDB>?>(null)
    val knowledgeShareRequestEvent: LiveData<List<KnowledgeBaseEntityDB>?> = _knowledgeShareRequestEvent

    private val _showAttachmentOptionsDialog = MutableLiveData<AttachmentOptionsDialog?>(null)
    val showAttachmentOptionsDialog: LiveData<AttachmentOptionsDialog?> = _showAttachmentOptionsDialog

    /**
     * These fields live on the ViewModel, so the capture targets outlast a configuration change of
     * the screen while the camera app is open.
     */
    var takePhotoUri: Uri? = null
    var recordVideoFile: File? = null
    var recordVideoUri: Uri? = null

    init {
        // The isRegistered check keeps the same instance from being registered twice.
        EventBus.getDefault().let {
            if (!it.isRegistered(this)) it.register(this)
        }

        // Knowledge handed over in saved state becomes a share request only when the list has
        // items. An empty list leaves the event null.
        savedStateHandle.get<ArrayList<KnowledgeBaseEntityDB>>("knowledge_to_share")?.let {
            if (it.isNotEmpty()) _knowledgeShareRequestEvent.value = it
        }
    }

    /**
     * With no edit id, a new text message is queued. With an edit id, the stored message is loaded
     * and edited only if its text differs. Edit mode is cleared either way, so sending "hi"
     * unchanged for a message reading "hi" makes no repository call but still leaves edit mode.
     */
    fun sendMessage(message: String) {
        viewModelScope.launch {
            // We are in message edit mode?
            val editMessageId = messageIdOnEdit.value
            if (editMessageId == null) {
                workboxMessagesRepository.enqueueTextChatMessage(message, workboxId)
            } else {
                val currentMessage =
                    workboxMessagesRepository.getWorkboxMessageById(editMessageId)
                if (currentMessage != null) {
                    // Only update message if content has changed
                    if (currentMessage.content != message) {
                        workboxMessagesRepository.editMessage(editMessageId, message)
                    }
                }
                _messageIdOnEdit.value = null
            }
        }
    }

    fun onQRCodeScanned(qrCodeText: String) {
        viewModelScope.launch {
            workboxMessagesRepository.enqueueQRChatMessage(qrCodeText, null, workboxId, null)
        }
    }

    /**
     * Fetches up to 100 messages. Failures are logged and swallowed, so the job simply ends, and
     * the next reconnect or call can try again.
     */
    private fun syncMessages() {
        Timber.d("syncMessages")
        if (syncMessagesJob?.isActive == true) return
        syncMessagesJob = viewModelScope.launch {
            try {
                workboxMessagesRepository.syncWorkboxMessages(
                    workboxId,
                    100
                )
            } catch (e: Exception) {
                // TODO: show error to user?
                Timber.e(e)
            }
        }
    }

    fun setLastReadMessage(messageUi: WorkboxChatMessageUi) {
        viewModelScope.launch {
            setLastReadMessageIfNewer(messageUi)
        }
    }

    /**
     * Only acts when the given message is the newest one in the list: with it on screen, nothing
     * in this workbox is unread any more.
     */
    internal fun updateLocalUnreadMessagesCount(messageUi: WorkboxChatMessageUi) {
        // Reading messages here starts its lazy setup and a sync if that has not happened yet.
        // While the list has not emitted yet, messages.value is null and the count is left alone.
        viewModelScope.launch {
            messages.value?.let { msgs ->
                if (msgs.lastOrNull()?.message?.uuid == messageUi.message.uuid) {
                    workboxRepository.updateLocalUnreadMessagesCount(workboxId, 0)
                }
            }
        }
    }

    /**
     * Stores the shown message as the current user's last read one once the pending workbox update
     * has finished, then stops collecting.
     */
    internal fun updateLocalLastReadMessage(messageUi: WorkboxChatMessageUi) {
        // The launching coroutine's own scope is passed to the collector, so the collector can end
        // this collection; the collection does not stop on its own.
        viewModelScope.launch {
            workManager.getWorkInfosForUniqueWorkLiveData(
                UpdateSingleWorkboxWorker.getUniqueName(workboxId)
            ).asFlow().collect(UpdateLocalLastReadMessageCollector(this@WorkboxChatViewModel, messageUi, this))
        }
    }

    fun onMessageClicked(message: BaseWorkboxChatMessage) {
        // A failed message of any type is retried before its type is considered. Only media and
        // NEW procedure-state messages react otherwise.
        when (message.status) {
            BaseWorkboxChatMessage.Status.Failed -> retrySendMessage(message)
            else -> {
                when (message) {
                    is MediaWorkboxChatMessage -> {
                        _openMessageAttachment.value = AttachmentItem(
                            message = message,
                            signedUrl = mediaCache.getSignedUrl(message.url),
                        )
                    }
                    is ProcedureStateWorkboxChatMessage -> {
                        if (message.procedureState == ProcedureState.NEW) {
                            // The assignee opens the procedure directly. Anyone else is only shown
                            // who it is assigned to.
                            if (message.assigneeId == hlWorkboxClient.currentUserId) {
                                _navigateToProcedureEvent.postValue(message.procedureUuid)
                            } else {
                                _showProcedureAssigneeMessage.postValue(ChatState(message))
                            }
                        }
                    }
                    else -> {
                    }
                }
            }
        }
    }

    fun onRetrySendMessageClicked(messageId: Int) {
        viewModelScope.launch {
            workboxMessagesRepository.getWorkboxMessageById(messageId)?.let {
                retrySendMessage(it)
            }
        }
    }

    /**
     * The status is checked again because onRetrySendMessageClicked loads the message by id
     * without checking it. A message that is not failed is left untouched.
     */
    private fun retrySendMessage(message: BaseWorkboxChatMessage) {
        if (message.status == BaseWorkboxChatMessage.Status.Failed) {
            viewModelScope.launch {
                workboxMessagesRepository.enqueuePreviouslyFailedMessage(message)
                _scrollToLastMessage.value = true
            }
        }
    }

    /**
     * System messages never get a dialog. Before the active flag first emits, the workbox counts
     * as inactive, which leaves only copy possible. For example, a failed text message from
     * another user in an active workbox gives retry and copy but not delete or edit. The dialog
     * appears only if at least one option is allowed.
     */
    fun onMessageLongClick(message: BaseWorkboxChatMessage) {
        if (message.type == BaseWorkboxChatMessage.Type.System) return
        val isProcedureMessage = message.isProcedureMessage()
        val workboxIsActive = workboxIsActiveLiveData.value ?: false
        val canDelete = workboxIsActive
                && message.sender?.id == hlWorkboxClient.currentUserId
        val canRetry = workboxIsActive
                && message.status == BaseWorkboxChatMessage.Status.Failed
        val canCopyText = message.type == BaseWorkboxChatMessage.Type.Text
                && !isProcedureMessage
        val canEdit = workboxIsActive
                && message.sender?.id == hlWorkboxClient.currentUserId
                && message.type == BaseWorkboxChatMessage.Type.Text
                && !isProcedureMessage
        if (canDelete || canRetry || canCopyText || canEdit) {
            _showMessageBottomDialog.value = MessageBottomDialog(
                messageId = message.id,
                messageUuid = message.uuid,
                showDeleteItem = canDelete,
                showRetryItem = canRetry,
                showCopyTextItem = canCopyText,
                showEditItem = canEdit,
            )
        }
    }

    /**
     * The consumed methods reset their value so a LiveData observer that subscribes again does not
     * receive the same event a second time.
     */
    fun onShowMessageBottomDialogConsumed() {
        _showMessageBottomDialog.value = null
    }

    fun onShowAttachmentOptionsDialogConsumed() {
        _showAttachmentOptionsDialog.value = null
    }

    fun onContentToPutInBufferConsumed() {
        _contentToPutInBuffer.value = null
    }

    /**
     * Any failure while queueing the deletion is logged and turned into the generic retry error
     * string for the screen.
     */
    fun deleteMessage(messageUuid: String) {
        viewModelScope.launch {
            try {
                workboxMessagesRepository.enqueueDeleteMessage(
                    workboxId,
                    messageUuid
                )
            } catch (e: Exception) {
                Timber.e(e)
                _showErrorMessage.value = R.string.generic_error_retry
            }
        }
    }

    /**
     * If the message no longer exists, neither edit mode nor the input changes. Otherwise the edit
     * id is set first, then the text is copied to the input.
     */
    fun prepareEditMessage(messageId: Int) {
        viewModelScope.launch {
            workboxMessagesRepository.getWorkboxMessageById(messageId)?.let { message ->
                _messageIdOnEdit.value = messageId
                _editMessageCopyToInputEvent.value = message.content
            }
        }
    }

    /**
     * Copies nothing when the message id is unknown.
     */
    fun copyMessageText(messageId: Int) {
        viewModelScope.launch {
            workboxMessagesRepository.getWorkboxMessageById(messageId)?.let { message ->
                _contentToPutInBuffer.value = message.content
            }
        }
    }

    /**
     * A missing local workbox is treated the same as a guest user, so the flag passed to the
     * dialog is false.
     */
    fun onAttachmentOptionSelect() {
        viewModelScope.launch {
            _showAttachmentOptionsDialog.postValue(
                AttachmentOptionsDialog(
                    workboxRepository.getLocalWorkboxById(workboxId)?.let { workbox ->
                        !workbox.isCurrentUserGuest()
                    } ?: false
                )
            )
        }
    }

    fun onScrollToLastMessageConsumed() {
        _scrollToLastMessage.value = false
    }

    fun onShowErrorMessagedConsumed() {
        _showErrorMessage.value = null
    }

    fun onOpenMessageAttachmentConsumed() {
        _openMessageAttachment.value = null
    }

    fun onEditMessageCopyToInputEventConsumed() {
        _editMessageCopyToInputEvent.value = null
    }

    fun onProcedureAssigneeMessageConsumed() {
        _showProcedureAssigneeMessage.value = ChatState(null)
    }

    fun onNavigateToProcedureEventConsumed() {
        _navigateToProcedureEvent.value = null
    }

    fun onSelectProcedureAssigneeEventConsumed() {
        _selectProcedureAssigneeEvent.value = null
    }

    fun onKnowledgeShareRequestConsumed() {
        _knowledgeShareRequestEvent.value = null
    }

    /**
     * Any non-empty text enables sending, including text that is only whitespace.
     */
    fun onMessageTextChanged(updatedText: String) {
        _sendButtonEnabled.value = updatedText.isNotEmpty()
    }

    /**
     * The active check comes before the log, so skipped calls leave no log line. Up to 100 older
     * messages are fetched per page.
     */
    fun loadOlderMessages() {
        if (syncMessagesJob?.isActive == true) return
        Timber.d("loadOlderMessages")
        syncMessagesJob = viewModelScope.launch {
            try {
                workboxMessagesRepository.syncMessagesHistoryPage(
                    workboxId,
                    100
                )
            } catch (e: Exception) {
                // TODO: show error to user?
                Timber.e(e)
            }
        }
    }

    /**
     * Same guard and page size as loadOlderMessages, but asks for messages newer than those
     * stored.
     */
    fun loadNewerMessages() {
        if (syncMessagesJob?.isActive == true) return
        Timber.d("loadNewerMessages")
        syncMessagesJob = viewModelScope.launch {
            try {
                workboxMessagesRepository.syncMessagesUpdatesPage(
                    workboxId,
                    100
                )
            } catch (e: Exception) {
                // TODO: show error to user?
                Timber.e(e)
            }
        }
    }

    /**
     * Only leaves edit mode; the text already copied into the input is not cleared here.
     */
    fun cancelEditMessage() {
        _messageIdOnEdit.value = null
    }

    fun onAttachmentItemSelected(
        attachmentUri: Uri?,
        filename: String,
        mimeType: String,
        file: File? = null,
    ) {
        // A null uri means nothing was picked, so nothing is queued. The optional file is passed
        // along with the uri for building the attachment and its thumbnail.
        if (attachmentUri == null) return
        Timber.d("onAttachmentItemSelected: $attachmentUri, $filename, $mimeType")
        viewModelScope.launch {
            enqueueAttachmentWithThumbnail(mimeType, file, attachmentUri, filename)
        }
    }

    fun onKnowledgeSelected(
        selectedItems: List<KnowledgeBaseEntityDB>,
        proceduresHandlerProvider: TicketTaskHandlerProvider?
    ) {
        // The selection is split. Every item equal to a procedure is removed from the rest, so
        // three documents plus one procedure give three uploads and one forward. Both paths run in
        // separate coroutines.
        val procedures = KnowledgeUtil.filterProcedureEntities(selectedItems)
        val otherElements = selectedItems - procedures.toSet()
        if (otherElements.isNotEmpty()) {
            viewModelScope.launch {
                uploadSelectedKnowledge(otherElements)
            }
        }
        if (procedures.isNotEmpty())
            onProceduresSelectedToForward(procedures, proceduresHandlerProvider)
    }

    private fun onProceduresSelectedToForward(
        procedures: List<KnowledgeProcedureEntityDB>,
        proceduresHandlerProvider: TicketTaskHandlerProvider?
    ) {
        // A memo workbox forwards straight to the current user. Any other workbox asks the screen
        // to pick an assignee, and the choice then comes back through forwardProcedures. A workbox
        // with no local row only logs an error.
        viewModelScope.launch {
            val workbox = workboxRepository.getLocalWorkboxById(workboxId)
            if (workbox == null) {
                Timber.e("Trying to forward procedures with workbox $workboxId being null")
            } else {
                if (workbox.isMemo()) {
                    forwardProcedures(
                        workbox,
                        procedures,
                        proceduresHandlerProvider,
                        hlWorkboxClient.currentUserId,
                        hlWorkboxClient.currentUserName
                    )
                } else
                    _selectProcedureAssigneeEvent.postValue(
                        SelectProcedureAssigneeEvent(workbox, procedures)
                    )
            }
        }
    }

    fun forwardProcedures(
        workbox: Workbox,
        procedures: List<KnowledgeProcedureEntityDB>,
        proceduresHandlerProvider: TicketTaskHandlerProvider?,
        assigneeId: Int,
        assigneeName: String
    ) {
        // Runs the forwarding action in viewModelScope, so it is cancelled when the ViewModel is
        // cleared.
        viewModelScope.launch {
            ForwardProceduresAction(proceduresHandlerProvider, procedures, this@WorkboxChatViewModel, workbox, assigneeId, assigneeName)()
        }
    }

    private suspend fun uploadSelectedKnowledge(selectedItems: List<KnowledgeBaseEntityDB>) {
        // When no workspace id is known yet, -1 is sent.
        workboxMessagesRepository.sendKnowledgeToWorkbox(selectedItems, workboxId,
            hlWorkboxClient.currentWorkspaceId.value ?: -1)
    }

    /**
     * Delivered on the main thread. Only a CONNECTED status starts a sync, and that sync is
     * skipped if another sync or page load is still running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onHLConnectionChanged(connection: HLFullClientConnection) {
        if (connection.status == HLConnectionStatus.CONNECTED) {
            syncMessages()
        }
    }

    override fun onCleared() {
        super.onCleared()
        // Pairs with the register call in init. Without it, the EventBus would keep a reference to
        // the cleared ViewModel and keep delivering events to it.
        EventBus.getDefault().unregister(this)
    }

    /**
     * Creates the ViewModel from a SavedStateHandle, with the other constructor arguments
     * injected.
     */
    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<WorkboxChatViewModel>
}
