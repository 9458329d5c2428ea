package com.renvevex.lime.fragments.workbox.workbox.participants.add.external

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.WorkboxRepository

import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * Built through assisted injection: the factory supplies the SavedStateHandle at creation, while
 * the repository comes from the dependency graph.
 */
class InviteWorkboxExternalParticipantViewModel @AssistedInject constructor(
    private val workboxRepository: WorkboxRepository,
    @Assisted savedStateHandle: SavedStateHandle
) : ViewModel() {

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<InviteWorkboxExternalParticipantViewModel>

    /**
     * A missing argument falls back to -1, so, for example, opening the screen with no
     * "arg_workbox_id" gives workboxId -1 and turns off invite mode.
     */
    val workboxId = savedStateHandle.get<Int>("arg_workbox_id") ?: -1

    // Without a valid workbox the guest info is handed back instead of being sent
    private val inviteToWorkboxMode = workboxId > 0

    private val _showToastLiveData = MutableLiveData<ToastMessage?>()
    val showToastLiveData: LiveData<ToastMessage?> = _showToastLiveData

    private val _uiState = MutableStateFlow(UiState())
    val uiState = _uiState.asStateFlow()

    /**
     * Fixed at construction from the same check as the mode, so the spinner is offered only when a
     * request will actually be sent.
     */
    val showActionSpinner = inviteToWorkboxMode

    /**
     * Wraps the form fields into one guest info object and routes it by mode: either sent to the
     * repository or emitted back to the UI.
     */
    fun inviteGuest(name: String, email: String, phoneNumber: String, message: String, action: String) {
        Timber.d("inviteGuest: $name, $email, $phoneNumber, $message")
        val guestInfo = WorkboxGuestInviteInfo(name, email, phoneNumber, message, action)

        if (inviteToWorkboxMode) {
            inviteGuestToWorkbox(guestInfo)
        } else {
            returnGuestInfo(guestInfo)
        }
    }

    private fun inviteGuestToWorkbox(guestInfo: WorkboxGuestInviteInfo) {
        // Without a network only a toast is raised; no progress is shown, no coroutine is launched
        // and no event is set.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
        } else {
            with (viewModelScope) {
                launch {
                    // Progress is switched on before the request and off after it, whether the
                    // request succeeded or its exception was caught below.
                    showProgress(true)
                    try {
                        workboxRepository.inviteWorkboxGuest(workboxId, guestInfo)
                        // The invited event is set only after the repository call returns without
                        // throwing.
                        _uiState.value = _uiState.value.copy(
                            onGuestInvitedEvent = guestInfo
                        )
                    } catch (e: Exception) {
                        Timber.e(e, "Failed to invite workbox guest")
                        // The failure toast names the guest through displayName, so the user sees
                        // whom the invite was for.
                        _showToastLiveData.value = ToastMessage.MessageParamResource(R.string.failed_to_invite_guest, guestInfo.displayName)
                    }

                    showProgress(false)
                }
            }
        }
    }

    private fun returnGuestInfo(guestInfo: WorkboxGuestInviteInfo) {
        // No network call happens here; the guest info is only placed in the state for the caller
        // to collect.
        _uiState.value = _uiState.value.copy(
            returnGuestInfoEvent = guestInfo
        )
    }

    private fun showProgress(show: Boolean) {
        _uiState.value = _uiState.value.copy(
            showProgress = show
        )
    }

    fun onToastMessageConsumed() {
        // Clearing to null keeps a re-subscribing observer from showing the same toast again.
        _showToastLiveData.postValue(null)
    }

    fun onReturnGuestInfoEvenConsumed() {
        // Events stay in the state until cleared, and copy keeps the other fields unchanged.
        _uiState.value = _uiState.value.copy(
            returnGuestInfoEvent = null
        )
    }

    fun onGuestInvitedEvenConsumed() {
        _uiState.value = _uiState.value.copy(
            onGuestInvitedEvent = null
        )
    }

    /**
     * A non-null event field marks a pending one-shot event that the UI must consume.
     */
    data class UiState(
        val showProgress: Boolean = false,
        val returnGuestInfoEvent: WorkboxGuestInviteInfo? = null,
        val onGuestInvitedEvent: WorkboxGuestInviteInfo? = null
    )
}
