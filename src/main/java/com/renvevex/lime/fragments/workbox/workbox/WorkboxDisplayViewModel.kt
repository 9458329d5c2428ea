/*
 * Holds the screen state for one workbox, whose id comes from the saved-state "workbox_id" key and
 * falls back to -1 when that key is absent. Navigation arguments read once in init can queue a
 * close prompt, a post-call dialog or an immediate call join. Dialogs and call starts are one-shot
 * fields of a single WorkboxUiState StateFlow, and the screen must reset each one through its
 * matching on…Consumed method. Toasts travel separately through a nullable LiveData. A call first
 * tries to join the active session and falls back to creating one, while session-join results
 * arrive over EventBus between registration in init and unregistration in onCleared.
 */
package com.renvevex.lime.fragments.workbox.workbox

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager

import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.talsatra.common.help_lightning.TicketTaskHandler
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionAuth
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.base.BaseWorkboxViewModel
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import com.renvevex.lime.hlsdk.models.gss.events.GssSessionJoinedEvent
import com.renvevex.lime.misc.ext.canEdit
import com.renvevex.lime.misc.ext.isActive
import com.renvevex.lime.misc.ext.isMemo
import com.renvevex.lime.misc.ext.isUserOwner
import com.renvevex.lime.misc.field_bit.WorkboxProceduresHandler
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class WorkboxDisplayViewModel @AssistedInject constructor(
    workboxRepository: WorkboxRepository,
    private val chatRepository: WorkboxMessagesRepository,
    workManager: WorkManager,
    private val pictureWorker: PictureWorker,
    private val appNameRepository: AppNameRepository,
    private val workboxManager: HLWorkboxClient,
    private val context: Context,
    @Assisted savedStateHandle: SavedStateHandle,
) : BaseWorkboxViewModel(workboxRepository, workManager, savedStateHandle.get<Int>("workbox_id") ?: -1) {


    /**
     * Payload telling the screen to start a newly created session. It carries the local workbox
     * and is video by default unless audioOnly is set.
     */
    data class WorkboxCallEvent(val workbox: Workbox, val galdrSession: GaldrSession, val audioOnly: Boolean = false)

    /**
     * A true or non-null field marks a pending event. Because a StateFlow replays its current
     * value to each new collector, an event left uncleared would show the dialog or start the call
     * again.
     */
    data class WorkboxUiState(
        val showProgress: Boolean = false,
        val showWorkboxCloseConfirmationDialogEvent: Boolean = false,
        val showWorkboxReopenConfirmationDialogEvent: Boolean = false,
        val showPostCallDialogEvent: String? = null,
        val joinActiveSessionEvent: SessionAuth? = null,
        val startWorkboxCallEvent: WorkboxCallEvent? = null
    )

    /**
     * Remembers the launched join so a second request while it is still running is ignored rather
     * than starting a parallel join.
     */
    private var joinCallJob: Job? = null

    @AssistedFactory
    interface Factory: SavedStateViewModelFactory<WorkboxDisplayViewModel>

    /**
     * These getters read whatever the LiveData currently holds, so until a workbox has been
     * emitted, calling, editing and reopening all report false.
     */
    val workboxLiveData = workbox.asLiveData()
    val callEnabled: Boolean
        get() = workboxLiveData.value?.let {
            it.isActive && !it.isMemo
        } ?: false
    val canEdit: Boolean
        get() = workboxLiveData.value?.let {
            it.canEdit(workboxManager.currentUserId)
        } ?: false
    val canReopen: Boolean
        get() = workboxLiveData.value?.let {
            it.isUserOwner(workboxManager.currentUserId)
        } ?: false

    /**
     * Kept nullable so onToastMessageConsumed can clear the message once the screen has shown it.
     */
    private val _showToastLiveData = MutableLiveData<ToastMessage?>()
    val showToastLiveData = _showToastLiveData as LiveData<ToastMessage?>

    private val _workboxUiState = MutableStateFlow(WorkboxUiState())
    val workboxUiState = _workboxUiState.asStateFlow()

    /**
     * Only the presence of the procedure uuid matters here; its value is not read in this class.
     */
    var startWithProceduresTab: Boolean = savedStateHandle.get<String>("start_procedure_uuid") != null
    /**
     * One-shot payload handed out and dropped by getKnowledgeToShare.
     */
    private var knowledgeToShare: ArrayList<KnowledgeBaseEntityDB>? = savedStateHandle["knowledge_to_share"]

    init {
        // prompt_close takes precedence: when it is true, a call_id in the same arguments does not
        // queue the post-call dialog. join_call is checked independently of both.
        val promptClose = savedStateHandle.get<Boolean>("prompt_close") ?: false
        if (promptClose) {
            onCloseWorkboxRequested()
        } else {
            savedStateHandle.get<String>("call_id")?.let {
                // An empty call id is treated the same as a missing one.
                if (it.isNotEmpty()) {
                    _workboxUiState.value = _workboxUiState.value.copy(showPostCallDialogEvent = it)
                }
            }
        }

        if (savedStateHandle.get<Boolean>("join_call") == true) {
            joinCall()
        }

        // The isRegistered guard keeps this from registering the instance twice.
        registerEventBus()
    }

    private fun registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onCleared() {
        super.onCleared()
        EventBus.getDefault().unregister(this)
    }

    private fun joinCall(audioOnly: Boolean = false) {
        // The network check comes before any state change, so an offline tap only shows a toast
        // and never turns on the progress indicator.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }
        // A finished or cancelled job reports isActive false, so a new join is allowed after the
        // previous one ends.
        if (joinCallJob?.isActive == true) {
            Timber.d("Joining call already in progress -> return")
            return
        }
        _workboxUiState.value = _workboxUiState.value.copy(showProgress = true)
        joinCallJob = viewModelScope.launch {
            // The closed-workbox check applies only when the workbox exists locally; a missing
            // local record skips it and the join continues.
            workboxRepository.getLocalWorkboxById(workboxId)?.let {
                if (!it.isActive) {
                    Timber.d("stop calling workbox as not active")
                    _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.failed_to_call_closed_workbox))
                    _workboxUiState.value = _workboxUiState.value.copy(showProgress = false)
                    return@launch
                }
            }

            Timber.d("Join call")
            // Any exception from getWorkboxActiveCall, including network errors, is taken to mean
            // there is no active call and leads to creating a new session. Progress stays on in
            // that path until createWorkboxSession clears it.
            try {
                _workboxUiState.value =
                    _workboxUiState.value.copy(
                        showProgress = false,
                        joinActiveSessionEvent = workboxRepository.getWorkboxActiveCall(workboxId)
                    )
            } catch (exception: Exception) {
                Timber.e(exception, "No active workbox call -> initiate one")
                createWorkboxSession(audioOnly)
            }
        }
    }

    @Subscribe
    fun onGssSessionJoined(event: GssSessionJoinedEvent) {
        Timber.d("andr-2061 onGssSessionJoined success: %s", event.isSuccessful)
        // Successful joins need no feedback here. Failures are reported in priority order: the
        // user limit first, then an incompatible schema, then a generic connect failure.
        if (!event.isSuccessful) {
            if (event.isSessionUserExceeded) {
                _showToastLiveData.value = ToastMessage.MessageResource(R.string.SESSION_USER_EXCEEDED)
            } else if (event.isSchemaInvalid) {
                _showToastLiveData.value =
                    ToastMessage.MessageParamResource(R.string.incompatible_gss_schema_message, appNameRepository.getAppName() ?: "")
            } else {
                _showToastLiveData.value = ToastMessage.MessageResource(R.string.CALL_ANSWERED_CONNECT_FAILED)
            }
        }
    }

    /**
     * requireNotNull throws if the workbox is missing locally. That exception is caught by the
     * same handler as a failed session creation and shows the generic retry toast.
     */
    private suspend fun createWorkboxSession(audioOnly: Boolean) {
        try {
            val session = workboxRepository.workboxCreateSession(workboxId)
            _workboxUiState.value = _workboxUiState.value.copy(
                showProgress = false,
                startWorkboxCallEvent = WorkboxCallEvent(requireNotNull(workboxRepository.getLocalWorkboxById(workboxId)), session, audioOnly))
        } catch (exception: Exception) {
            Timber.d(exception,"Failed to create workbox session")
            _workboxUiState.value = _workboxUiState.value.copy(showProgress = false)
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.generic_error_retry))
        }
    }

    /**
     * Public entry point for starting a call, with the same network, in-progress and
     * closed-workbox checks as a join requested from navigation arguments.
     */
    fun onStartCall(audioOnly: Boolean) {
        joinCall(audioOnly)
    }

    /**
     * Returns true only when the workbox is a memo, in which case finishing its single procedure
     * raises the close confirmation. It returns false when the workbox is not yet loaded or is not
     * a memo, leaving the caller to handle it.
     */
    fun onSingleProcedureFinished(): Boolean {
        val localWorkbox = workboxLiveData.value ?: return false
        if (localWorkbox.isMemo) {
            onCloseWorkboxRequested()
            return true
        }
        return false
    }

    /**
     * Only raises the confirmation dialog; closing happens after the user confirms, outside this
     * method.
     */
    fun onCloseWorkboxRequested() {
        _workboxUiState.value = _workboxUiState.value.copy(
            showWorkboxCloseConfirmationDialogEvent = true
        )
    }

    fun onReopenWorkboxRequested() {
        _workboxUiState.value = _workboxUiState.value.copy(
            showWorkboxReopenConfirmationDialogEvent = true
        )
    }

    /**
     * Follows the same pattern as joinCall: check the network, show progress, and hide it on both
     * success and failure. The success toast uses the id of the workbox returned by the server.
     */
    fun reopenWorkbox() {
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }

        Timber.d("Reopen workbox")
        _workboxUiState.value = _workboxUiState.value.copy(showProgress = true)
        viewModelScope.launch {
            try {
                val workbox = workboxRepository.reopenWorkbox(workboxId)
                Timber.d("Reopened workbox: $workbox")
                _workboxUiState.value = _workboxUiState.value.copy(showProgress = false)
                _showToastLiveData.postValue(ToastMessage.MessageParamResource(R.string.workbox_was_reopened_message, workbox.id))
            } catch (exception: Exception) {
                Timber.d(exception, "Failed to reopen workbox")
                _workboxUiState.value = _workboxUiState.value.copy(showProgress = false)
                _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.generic_error_retry))
            }
        }
    }

    /**
     * toMutableList copies the tasks, so changes the handler makes to its list do not affect the
     * caller's list.
     */
    fun createTicketTaskHandler(ticketId: Int, ticketTasks: List<TicketTask>): TicketTaskHandler = WorkboxProceduresHandler(
    ticketId,
    ticketTasks.toMutableList(),
    workboxRepository,
    chatRepository,
    viewModelScope,
    workManager,
    context,
    pictureWorker,
    HLClient.workspaceId,
    workboxManager
    )

    /**
     * Read-and-clear: the first call returns the list from the saved state and later calls return
     * null, so the knowledge is offered only once per ViewModel instance.
     */
    fun getKnowledgeToShare(): ArrayList<KnowledgeBaseEntityDB>? {
        val ktshare = knowledgeToShare
        knowledgeToShare = null
        return ktshare
    }

    /**
     * postValue applies the null asynchronously on the main thread.
     */
    fun onToastMessageConsumed() {
        _showToastLiveData.postValue(null)
    }

    /**
     * Each consumed method resets exactly one event field by copying the state, leaving any other
     * pending events intact.
     */
    fun onCloseWorkboxDialogEventConsumed() {
        _workboxUiState.value = _workboxUiState.value.copy(showWorkboxCloseConfirmationDialogEvent = false)
    }

    fun onReopenWorkboxDialogEventConsumed() {
        _workboxUiState.value = _workboxUiState.value.copy(showWorkboxReopenConfirmationDialogEvent = false)
    }

    fun onPostCallDialogEventConsumed() {
        _workboxUiState.value = _workboxUiState.value.copy(showPostCallDialogEvent = null)
    }

    /**
     * Clearing the join event keeps a re-collected StateFlow from joining the same session again.
     */
    fun onJoinCallEventConsumed() {
        _workboxUiState.value = _workboxUiState.value.copy(joinActiveSessionEvent = null)
    }

    fun onStartCallEventConsumed() {
        _workboxUiState.value = _workboxUiState.value.copy(startWorkboxCallEvent = null)
    }
}
