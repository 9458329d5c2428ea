/*
 * Backs the active workbox list screen by exposing the repository's active workboxes and the
 * WorkManager state of one unique sync job, and by running the flows that create plain, chat, call
 * and knowledge workboxes. Each guided flow starts in onChatRequest, onCallRequest or
 * onKnowledgeRequest, which store a pending WorkboxCreationData. The knowledge flow asks for
 * knowledge selection first, then every flow asks for participant selection, and
 * onParticipantsSelected creates the workbox and emits an event that depends on the type. One-shot
 * UI events are fields of a single WorkboxesUiState StateFlow, and each stays set until the view
 * calls its matching on...Consumed method; toasts use a separate LiveData that is cleared the same
 * way.
 */
package com.renvevex.lime.fragments.workbox.active

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.worker.GetAllWorkboxesWorker
import java.util.ArrayList
import javax.inject.Inject
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import timber.log.Timber

class ActiveWorkboxListViewModel @Inject constructor(
    private val workboxRepository: WorkboxRepository,
    private val workManager: WorkManager
) : ViewModel() {

    /**
     * Holds the user's pending choice between the request step and participant selection; type and
     * title are fixed at construction, and knowledgeToShare is filled in later.
     */
    private class WorkboxCreationData(val type: Type, val title: String) {

        enum class Type {
            Chat, Call, Knowledge
        }

        /**
         * Stays null until onKnowledgeSelected runs, which only happens for the Knowledge type.
         */
        var knowledgeToShare: ArrayList<KnowledgeBaseEntityDB>? = null

        // Action passed along with a guest invite
        val action: String
            get() {
                // Chat yields an empty string. Knowledge yields "start_procedure=" plus the item
                // id, for example "start_procedure=42" for one procedure with id 42, and an empty
                // string otherwise.
                return when (type) {
                    Type.Chat -> {
                        ""
                    }
                    Type.Call -> {
                        "join_session"
                    }
                    Type.Knowledge -> {
                        // singleOrNull returns null for an empty or multi-item list, and the safe
                        // cast returns null for a single item that is not a procedure, so an
                        // action is only built when exactly one procedure was chosen.
                        val knowledge = knowledgeToShare?.singleOrNull() as? KnowledgeProcedureEntityDB
                        if (knowledge != null) {
                            "start_procedure=${knowledge.knowledgeEntityItemId}"
                        } else {
                            ""
                        }
                    }
                }
            }
    }

    /**
     * Every field except showProgress is a one-shot event: the ViewModel sets it to a workbox, a
     * payload or true, and the view resets it through the matching consumed method so it is not
     * handled twice. showProgress is true while a creation coroutine runs.
     */
    data class WorkboxesUiState(
        val showProgress: Boolean = false,
        val showWorkboxCloseConfirmationDialogEvent: Workbox? = null,
        val navigateToWorkboxEvent: Workbox? = null,
        val selectParticipantsEvent: Boolean = false,
        val workboxCallEvent: WorkboxCallEvent? = null,
        val selectKnowledgeEvent: Boolean = false,
        val forwardKnowledgeEvent: ForwardKnowledgeEvent? = null
    )

    data class ForwardKnowledgeEvent(
        val workbox: Workbox,
        val knowledge: ArrayList<KnowledgeBaseEntityDB>
    )

    data class WorkboxCallEvent(
        val workbox: Workbox,
        val galdrSession: GaldrSession
    )

    /**
     * Shared by the request methods, onKnowledgeSelected and onParticipantsSelected. Each new
     * request overwrites it, and nothing resets it to null after a creation, so a later
     * participant selection reuses the last pending data.
     */
    private var workboxCreationData: WorkboxCreationData? = null

    /**
     * asLiveData collects the repository Flow only while the LiveData has active observers.
     */
    val workboxes: LiveData<List<Workbox>> = workboxRepository.getActiveWorkboxes().asLiveData()

    private val _showToastLiveData = MutableLiveData<ToastMessage?>()
    val showToastLiveData: LiveData<ToastMessage?> = _showToastLiveData

    /**
     * The unique work name must match the one in syncWorkboxes so that this LiveData reports that
     * job's state.
     */
    val workboxesSyncState: LiveData<List<WorkInfo>> = workManager.getWorkInfosForUniqueWorkLiveData(
        "get_all_workboxes"
    )

    private val _workboxesUiState = MutableStateFlow(WorkboxesUiState())
    val workboxesUiState: StateFlow<WorkboxesUiState> = _workboxesUiState.asStateFlow()

    init {
        // A sync is requested as soon as the ViewModel is created.
        syncWorkboxes()
    }

    fun syncWorkboxes() {
        Timber.d("getWorkboxes")

        // With KEEP, a request made while a job with this name is still pending or running is
        // dropped, so repeated calls do not stack up syncs.
        workManager.enqueueUniqueWork(
            "get_all_workboxes",
            ExistingWorkPolicy.KEEP,
            GetAllWorkboxesWorker.createRequest()
        )
    }

    fun createWorkbox(title: String) {

        Timber.d("createWorkbox")

        // The offline check runs before the coroutine starts, so no progress state is shown when
        // the network is down.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }

        viewModelScope.launch {
            // Each update reads the current state and copies it, so other pending events survive
            // the change.
            _workboxesUiState.value = _workboxesUiState.value.copy(showProgress = true)
            try {
                val workbox = workboxRepository.createWorkbox(title)
                _workboxesUiState.value = _workboxesUiState.value.copy(
                    navigateToWorkboxEvent = workbox
                )
            } catch (e: Exception) {
                Timber.e(e, "Failed to create workbox")
                _showToastLiveData.postValue(
                    ToastMessage.MessageResource(
                        resourceId = R.string.failed_to_create_workbox
                    )
                )
            }
            // Runs after both the success path and the caught failure, so the progress indicator
            // is always turned off after a normal or caught exit.
            _workboxesUiState.value = _workboxesUiState.value.copy(showProgress = false)
        }
    }

    /**
     * Only records the workbox; the view shows a confirmation dialog from this field and clears it
     * with onWorkboxCloseDialogEventConsumed.
     */
    fun onCloseWorkboxRequested(workbox: Workbox) {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            showWorkboxCloseConfirmationDialogEvent = workbox
        )
    }

    fun onChatRequest(title: String) {
        workboxCreationData = WorkboxCreationData(
            WorkboxCreationData.Type.Chat, title
        )
        requestParticipantsSelect()
    }

    fun onCallRequest(title: String) {
        workboxCreationData = WorkboxCreationData(
            WorkboxCreationData.Type.Call, title
        )
        requestParticipantsSelect()
    }

    /**
     * Unlike chat and call, the knowledge flow asks for knowledge selection before participants.
     */
    fun onKnowledgeRequest(title: String) {
        workboxCreationData = WorkboxCreationData(
            WorkboxCreationData.Type.Knowledge, title
        )
        _workboxesUiState.value = _workboxesUiState.value.copy(
            selectKnowledgeEvent = true
        )
    }

    private fun requestParticipantsSelect() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            selectParticipantsEvent = true
        )
    }

    /**
     * Ignored, with only an error log, when no flow is pending or the pending flow is not
     * Knowledge, for example after onChatRequest.
     */
    fun onKnowledgeSelected(selectedItems: ArrayList<KnowledgeBaseEntityDB>) {
        if (workboxCreationData == null) {
            Timber.e(
                "Knowledge selected but workboxCreationData is missing"
            )
            return
        }
        if (workboxCreationData?.type != WorkboxCreationData.Type.Knowledge) {
            Timber.e(
                "Knowledge selected but workboxCreationData type is ${workboxCreationData?.type}"
            )
            return
        }
        // The null case returned above, so the non-null assertion holds here.
        workboxCreationData!!.knowledgeToShare = selectedItems
        requestParticipantsSelect()
    }

    fun onParticipantsSelected(
        participants: IntArray,
        guestInfo: WorkboxGuestInviteInfo? = null
    ) {
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }

        // The local snapshot keeps the coroutine on this flow's data even if a new request
        // replaces the field while creation is running.
        val creationData = workboxCreationData
        if (creationData == null) {
            Timber.e(
                "Participants selected but workboxCreationData is missing"
            )
            return
        }

        viewModelScope.launch {
            _workboxesUiState.value = _workboxesUiState.value.copy(showProgress = true)

            try {
                var workbox = workboxRepository.createWorkbox(creationData.title, participants)
                // When a guest is invited, the invite carries the type's action, and the workbox
                // it returns replaces the one just created for the steps below.
                guestInfo?.let { workbox = workboxRepository.inviteWorkboxGuest(workbox.id, guestInfo.copy(action = creationData.action)) }

                when (creationData.type) {
                    WorkboxCreationData.Type.Chat -> {
                        _workboxesUiState.value = _workboxesUiState.value.copy(
                            navigateToWorkboxEvent = workbox
                        )
                    }
                    WorkboxCreationData.Type.Call -> {
                        // The session is created only after the workbox exists. If this call
                        // throws, the workbox is kept and the catch block shows the failure toast.
                        val session = workboxRepository.workboxCreateSession(workbox.id)
                        _workboxesUiState.value = _workboxesUiState.value.copy(
                            workboxCallEvent = WorkboxCallEvent(
                                workbox = workbox,
                                galdrSession = session
                            )
                        )
                    }
                    WorkboxCreationData.Type.Knowledge -> {
                        _workboxesUiState.value = _workboxesUiState.value.copy(
                            forwardKnowledgeEvent = ForwardKnowledgeEvent(
                                workbox = workbox,
                                knowledge = requireNotNull(creationData.knowledgeToShare)
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                Timber.e(
                    e,
                    "Failed to create workbox for ${creationData.type}"
                )
                _showToastLiveData.postValue(
                    ToastMessage.MessageResource(
                        resourceId = R.string.failed_to_create_workbox
                    )
                )
            }
            // Reset after both outcomes, as in createWorkbox.
            _workboxesUiState.value = _workboxesUiState.value.copy(showProgress = false)
        }
    }

    fun onToastMessageConsumed() {
        // Posting null clears the message so a re-attached observer does not show the toast again.
        _showToastLiveData.postValue(null)
    }

    fun onWorkboxCloseDialogEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            showWorkboxCloseConfirmationDialogEvent = null
        )
    }

    fun onNavigateToWorkboxEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            navigateToWorkboxEvent = null
        )
    }

    /**
     * Boolean events are reset to false, and object events are reset to null.
     */
    fun onSelectParticipantsEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            selectParticipantsEvent = false
        )
    }

    fun onWorkboxCallEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            workboxCallEvent = null
        )
    }

    fun onSelectKnowledgeEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            selectKnowledgeEvent = false
        )
    }

    fun onForwardKnowledgeEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            forwardKnowledgeEvent = null
        )
    }
}
