/*
 * Backs a history list of workboxes. The list streams from the repository, and a background sync
 * is queued through WorkManager on creation and again on request. Reopening is a two-step flow: a
 * request first stores the workbox for a confirmation dialog, and only reopenWorkbox calls the
 * repository. One-shot events live in state, as a toast LiveData and a dialog field in the
 * StateFlow, and stay set until the view calls the matching consumed method.
 */
package com.renvevex.lime.fragments.workbox.history

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.workbox.worker.GetAllWorkboxesWorker
import javax.inject.Inject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class HistoryWorkboxListViewModel @Inject constructor(
    private val workboxRepository: WorkboxRepository,
    private val workManager: WorkManager,
) : ViewModel() {

    val workboxes = workboxRepository.getHistoryWorkboxes().asLiveData()

    private val _showToastLiveData = MutableLiveData<ToastMessage?>()
    val showToastLiveData: LiveData<ToastMessage?> = _showToastLiveData

    /**
     * Observes the same unique work name that syncWorkboxes enqueues, so the view can follow the
     * sync's state.
     */
    val workboxesSyncState: LiveData<List<WorkInfo>> = workManager
        .getWorkInfosForUniqueWorkLiveData("get_all_workboxes")

    private val _workboxesUiState = MutableStateFlow(WorkboxesUiState())
    val workboxesUiState: StateFlow<WorkboxesUiState> = _workboxesUiState.asStateFlow()

    init {
        syncWorkboxes()
    }

    fun syncWorkboxes() {
        Timber.d("getWorkboxes")
        // KEEP leaves a sync that is already queued or running in place, so repeated calls,
        // including the one from init, don't start a second copy.
        workManager.enqueueUniqueWork(
            "get_all_workboxes", ExistingWorkPolicy.KEEP,
            GetAllWorkboxesWorker.createRequest()
        )
    }

    fun onReopenWorkboxRequested(workbox: Workbox) {
        // Only records which workbox to confirm; nothing is reopened until the view shows the
        // dialog and then calls reopenWorkbox.
        _workboxesUiState.value = _workboxesUiState.value.copy(
            showWorkboxReopenConfirmationDialogEvent = workbox,
        )
    }

    fun reopenWorkbox(workbox: Workbox) {
        // When offline, the request ends here with a toast, and showProgress is never set.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }
        Timber.d("Reopen workbox: $workbox")
        _workboxesUiState.value = _workboxesUiState.value.copy(
            showProgress = true,
        )
        viewModelScope.launch {
            try {
                val reopenedWorkbox = workboxRepository.reopenWorkbox(workbox.id)
                Timber.d("Reopened workbox: $reopenedWorkbox")
                _workboxesUiState.value = _workboxesUiState.value.copy(
                    showProgress = false,
                )
                _showToastLiveData.postValue(
                    ToastMessage.MessageParamResource(
                        R.string.workbox_was_reopened_message, reopenedWorkbox.id
                    )
                )
            } catch (e: CancellationException) {
                // Rethrown so that a coroutine cancelled when the ViewModel is cleared is not
                // caught below and logged as a failed reopen.
                throw e
            } catch (e: Exception) {
                // A failure only logs and clears the progress flag; no toast is posted for it.
                Timber.e(e, "Reopen workbox failed: $workbox")
                _workboxesUiState.value = _workboxesUiState.value.copy(
                    showProgress = false,
                )
            }
        }
    }

    fun onToastMessageConsumed() {
        // Clearing to null stops an observer that attaches again, for example after a
        // configuration change, from showing the same toast twice.
        _showToastLiveData.postValue(null)
    }

    fun onWorkboxReopenDialogEventConsumed() {
        _workboxesUiState.value = _workboxesUiState.value.copy(
            showWorkboxReopenConfirmationDialogEvent = null
        )
    }

    data class WorkboxesUiState(
        val showProgress: Boolean = false,
        val showWorkboxReopenConfirmationDialogEvent: Workbox? = null,
    )

}
