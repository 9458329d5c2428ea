/*
 * Backs a screen where the user picks or creates a workbox, to share procedures or knowledge
 * entries handed in through saved state. Construction starts a unique background sync, and the
 * active workbox list streams from the repository. A chosen workbox is routed one of two ways:
 * knowledge is sent as chat, or procedures are forwarded, possibly after a participant dialog.
 * One-shot events live in UiState and the toast LiveData, and they must be cleared through the
 * consumed methods once the UI handles them.
 */
package com.renvevex.lime.fragments.workbox.select

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.hlsdk.misc.PictureWorker
import com.renvevex.lime.misc.ext.isMemo
import com.renvevex.lime.misc.field_bit.WorkboxProceduresHandler
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.worker.GetAllWorkboxesWorker
import com.renvevex.lime.workboxmessages.WorkboxMessagesRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class SelectWorkboxViewModel @AssistedInject constructor(
    private val workboxRepository: WorkboxRepository,
    private val chatRepository: WorkboxMessagesRepository,
    private val workManager: WorkManager,
    private val workboxManager: HLWorkboxClient,
    private val pictureWorker: PictureWorker,
    private val externalScope: CoroutineScope,
    private val context: Context,
    @Assisted savedStateHandle: SavedStateHandle
) : ViewModel() {

    /**
     * Read once at construction. A missing key gives an empty list, so both lists may be empty.
     */
    private val proceduresToShare: List<KnowledgeProcedureEntityDB> =
        savedStateHandle.get<ArrayList<KnowledgeProcedureEntityDB>>("procedures_to_share") ?: emptyList()
    private val knowledgeToShare: List<KnowledgeBaseEntityDB> =
        savedStateHandle.get<ArrayList<KnowledgeBaseEntityDB>>("knowledge_to_share") ?: emptyList()

    /**
     * Converted to LiveData, so the repository flow is only collected while the UI observes it.
     */
    val workboxes = workboxRepository.getActiveWorkboxes().asLiveData()

    private val _showToastLiveData = MutableLiveData<ToastMessage?>()
    val showToastLiveData: LiveData<ToastMessage?> = _showToastLiveData

    /**
     * Uses the same unique work name as syncWorkboxes, so it reports the progress of that sync.
     */
    val workboxesSyncState: LiveData<List<WorkInfo>> = workManager.getWorkInfosForUniqueWorkLiveData("get_all_workboxes")

    /**
     * The two workbox fields act as one-shot events. Nothing in this class sets showProgress.
     */
    data class UiState(
        val showProgress: Boolean = false,
        val navigateToWorkboxEvent: Workbox? = null,
        val showSelectWorkboxParticipantDialog: Workbox? = null,
    )

    private val _workboxesUiState = MutableStateFlow(UiState())
    val workboxesUiState: StateFlow<UiState> = _workboxesUiState.asStateFlow()

    init {
        syncWorkboxes()
    }

    fun syncWorkboxes() {
        Timber.d("getWorkboxes")
        // KEEP ignores a new request while work with this name is pending or running, so repeated
        // calls don't stack syncs.
        workManager.enqueueUniqueWork(
            "get_all_workboxes",
            ExistingWorkPolicy.KEEP,
            GetAllWorkboxesWorker.createRequest()
        )
    }

    fun createWorkbox() {
        // Checked before launching. Offline, only a toast is shown and no workbox is created.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }

        Timber.d("createWorkbox")
        viewModelScope.launch {
            // The title argument is the first procedure's name. If there are no procedures it uses
            // the first knowledge entry's name, or an empty string when both lists are empty.
            val workboxTitle = "${
                context.getString(
                    R.string.workbox_title_procedure,
                    proceduresToShare.getOrNull(0)?.name ?: knowledgeToShare.getOrNull(0)?.name.orEmpty()
                )
            }"
            val workbox = workboxRepository.createWorkbox(workboxTitle)
            // A newly created workbox goes through the same routing as one the user picked.
            onWorkboxSelected(workbox)
        }
    }

    fun onWorkboxSelected(workbox: Workbox) {
        // Procedures take priority, so if both lists are non-empty the knowledge entries are not
        // sent.
        if (proceduresToShare.isEmpty()) {
            handleForwardKnowledge(workbox)
        } else {
            handleForwardProcedures(workbox)
        }
    }

    private fun handleForwardKnowledge(workbox: Workbox) {
        viewModelScope.launch {
            chatRepository.sendKnowledgeToWorkbox(
                knowledgeToShare,
                workbox.id,
                workboxManager.currentWorkspaceId.value ?: -1
            )
            // Navigation is requested only after the send call returns.
            _workboxesUiState.value = _workboxesUiState.value.copy(navigateToWorkboxEvent = workbox)
        }
    }

    private fun handleForwardProcedures(workbox: Workbox) {
        // A memo workbox is assigned to the current user directly, with no dialog.
        if (workbox.isMemo()) {
            forwardProcedureToWorkbox(workbox, workboxManager.currentUserId, workboxManager.currentUserName)
        } else {
            // Any other workbox needs an assignee, so a dialog event is raised instead of
            // forwarding.
            _workboxesUiState.value = _workboxesUiState.value.copy(showSelectWorkboxParticipantDialog = workbox)
        }
    }

    fun forwardProcedureToWorkbox(workbox: Workbox, assigneeId: Int, assigneeName: String) {
        // A fresh handler is built on each call, with an empty task list.
        viewModelScope.launch {
            WorkboxProceduresHandler(
                workbox.id,
                ArrayList<TicketTask>(),
                workboxRepository,
                chatRepository,
                externalScope,
                workManager,
                context,
                pictureWorker,
                workboxManager.workspaceId,
                workboxManager
            ).forwardProceduresToWorkbox(
                workbox,
                proceduresToShare,
                assigneeId,
                assigneeName
            )
            // Navigation happens only after the forwarding call returns.
            _workboxesUiState.value = _workboxesUiState.value.copy(navigateToWorkboxEvent = workbox)
        }
    }

    fun onToastMessageConsumed() {
        // Resetting to null keeps the same message from being shown again when the LiveData is
        // observed anew.
        _showToastLiveData.postValue(null)
    }

    fun onNavigateToWorkboxEventConsumed() {
        // Clearing the event stops navigation from repeating when the StateFlow is collected
        // again.
        _workboxesUiState.value = _workboxesUiState.value.copy(navigateToWorkboxEvent = null)
    }

    fun onShowSelectParticipantDialogEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(showSelectWorkboxParticipantDialog = null)
    }

    /**
     * Lets the dependency-injection setup create the ViewModel with a SavedStateHandle supplied at
     * creation time.
     */
    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<SelectWorkboxViewModel>
}
