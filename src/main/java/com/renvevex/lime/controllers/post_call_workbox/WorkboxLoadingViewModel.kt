/*
 * Decides which workbox to open after a call and publishes the outcome as one-shot events in a
 * state flow. A positive workbox id from saved state is used directly. Otherwise, if the network
 * is up, the repository syncs a workbox by call id on viewModelScope. The screen calls
 * obtainWorkbox, reacts to uiState, then calls the matching consumed method so each event is
 * handled once.
 */
package com.renvevex.lime.controllers.post_call_workbox

import android.text.TextUtils
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import timber.log.Timber

class WorkboxLoadingViewModel @AssistedInject constructor(
    private val workboxRepository: WorkboxRepository,
    @Assisted savedStateHandle: SavedStateHandle
) : ViewModel() {

    data class WorkboxLoadingUiState(
        val workboxObtainFailedEvent: Boolean = false,
        val navigateToWorkboxEvent: Boolean? = null
    )

    /**
     * It is -1 when the argument is absent, which makes obtainWorkbox sync by call id instead.
     */
    var workboxId: Int = savedStateHandle.get<Int>("workbox_id") ?: -1
    /**
     * A missing or empty argument falls back to HLClient.getCallId().
     */
    val callId = savedStateHandle.get<String>("call_id").let {
        if(TextUtils.isEmpty(it)) {
            HLClient.getCallId()
        } else {
            it!!
        }
    }

    private val _uiState = MutableStateFlow(WorkboxLoadingUiState())
    val uiState = _uiState.asStateFlow()

    fun obtainWorkbox() {
        Timber.d("obtainWorkbox")
        // A known id skips the network entirely, and that navigation never prompts.
        if (workboxId > 0) {
            navigateToWorkbox(false)
        } else if (!NetworkAndInternetStateManager.networkAvailable) {
            Timber.d("unable to obtain workbox - no internet connection")
            onWorkboxObtainFailed()
        } else {
            viewModelScope.launch {
                try {
                    val workboxInfo = workboxRepository.syncWorkboxByCallId(callId)
                    // Storing the id makes a later obtainWorkbox call navigate directly without
                    // syncing again.
                    workboxId = workboxInfo.workbox.id
                    val autoCreated = workboxInfo.autoCreated
                    // Prompt only when the workbox was auto-created for the current user
                    val createdForMe = if (autoCreated) {
                        val currentUserId = HLClient.currentUser.id
                        // If the current user's id is not an Int, the result is false, so no
                        // prompt is shown.
                        currentUserId is Int && workboxInfo.ownerId == currentUserId
                    } else false
                    navigateToWorkbox(createdForMe)
                } catch (e: Exception) {
                    Timber.e(e, "Failed to obtain workbox info by call id")
                    onWorkboxObtainFailed()
                }
            }
        }
    }

    private fun onWorkboxObtainFailed() {
        // copy leaves the other event field untouched, so the two events stay independent.
        _uiState.value = _uiState.value.copy(workboxObtainFailedEvent = true)
    }

    private fun navigateToWorkbox(promptClose: Boolean) {
        _uiState.value = _uiState.value.copy(navigateToWorkboxEvent = promptClose)
    }

    fun onWorkboxObtainFailedEventConsumed() {
        _uiState.value = _uiState.value.copy(workboxObtainFailedEvent = false)
    }

    fun onNavigateToWorkboxEventConsumed() {
        _uiState.value = _uiState.value.copy(navigateToWorkboxEvent = null)
    }

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<WorkboxLoadingViewModel>
}
