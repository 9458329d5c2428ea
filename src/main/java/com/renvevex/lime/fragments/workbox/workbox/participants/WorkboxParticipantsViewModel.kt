/*
 * ViewModel for a workbox's participant and guest list. The repository's participant flow feeds
 * the participant list, a merged member list with guests, and an edit-permission flag that also
 * depends on the base class's workbox. Remove requests do not act at once: they set a dialog event
 * in one shared ParticipantsUiState. The confirmed action then calls removeParticipant or
 * removeGuest, which check the network, set showProgress, run the repository call in
 * viewModelScope and post a toast on success or failure. Each dialog event stays set until its
 * matching consumed method resets it.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.asFlow
import androidx.lifecycle.asLiveData
import androidx.lifecycle.map
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.base.BaseWorkboxViewModel
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.Guest
import com.renvevex.lime.workbox.Participant
import com.renvevex.lime.workbox.Status
import com.renvevex.lime.workbox.WorkboxMember
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * workboxId falls back to -1 when the saved state has no "workbox_id" entry, so every repository
 * call below then uses -1.
 */
class WorkboxParticipantsViewModel @AssistedInject constructor(
    workboxRepository: WorkboxRepository,
    workManager: WorkManager,
    @Assisted savedStateHandle: SavedStateHandle
) : BaseWorkboxViewModel(
    workboxRepository = workboxRepository,
    workManager = workManager,
    workboxId = savedStateHandle.get<Int>("workbox_id") ?: -1
) {
    /**
     * One immutable snapshot of the screen's transient state, replaced by copy on each change. A
     * non-null Participant or Guest field, or a true flag, is a pending dialog for that entry.
     */
    data class ParticipantsUiState(
        val showProgress: Boolean = false,
        val showLeaveConfirmationDialogEvent: Participant? = null,
        val showRemoveParticipantDialogEvent: Participant? = null,
        val showWorkboxCloseConfirmationDialogEvent: Boolean = false,
        val showRemoveGuestDialogEvent: Guest? = null
    )

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<WorkboxParticipantsViewModel>

    /**
     * Single repository source shared by participants, members and the edit check, so all three
     * reflect the same updates.
     */
    private val participantsFlow: Flow<List<Participant>>

    /**
     * Read synchronously by onRemoveParticipantRequested. Its value stays null until the flow has
     * emitted.
     */
    private val participants: LiveData<List<Participant>>
    /**
     * Participants come first, then guests, in one list. combine emits only after both flows have
     * produced a value, then again on each change of either.
     */
    val members: LiveData<List<WorkboxMember>>

    private val canEditParticipantsLiveData: LiveData<Boolean>
    val addParticipantsButtonShownLiveData: LiveData<Boolean>
    val editParticipantListEnabledLiveData: LiveData<Boolean>

    private val _showToastLiveData = MutableLiveData<ToastMessage?>()

    val showToastLiveData: LiveData<ToastMessage?> = _showToastLiveData

    private val _participantsUiState = MutableStateFlow(ParticipantsUiState())
    val participantsUiState: StateFlow<ParticipantsUiState> = _participantsUiState.asStateFlow()

    init {
        // Must be assigned before the lines below, which all derive from it.
        participantsFlow = workboxRepository.getWorkboxParticipants(workboxId)
        participants = participantsFlow.asLiveData()

        // For example, 3 participants and 2 guests give a 5-item list with the participants at
        // indices 0 to 2.
        members = participantsFlow.combine(workboxRepository.getWorkboxGuests(workboxId)) { participants, guests ->
            participants + guests
        }.asLiveData()

        // The current user can edit only as an owner of a workbox that is not closed
        canEditParticipantsLiveData = participants.map { participants ->
            participants.firstOrNull { participant ->
                val currentUserId = HLClient.hlGaldrClient.currentUser.id
                // The current user's id is matched only when it is an Int. Otherwise no
                // participant matches, firstOrNull yields null, and the result is false.
                currentUserId is Int && participant.id == currentUserId
            }?.owner == true
        }
            .asFlow()
            .combine(workbox) { canEdit, workbox ->
                canEdit && workbox?.status != Status.CLOSED
            }
            .asLiveData()

        // Both public flags are the same LiveData as the edit check, so they always agree.
        addParticipantsButtonShownLiveData = canEditParticipantsLiveData
        editParticipantListEnabledLiveData = addParticipantsButtonShownLiveData
    }

    /**
     * This can request workbox close confirmation, leave workbox confirmation or remove participant
     * confirmation based on participants and current user's participation.
     */
    fun onRemoveParticipantRequested(participant: Participant) {
        // Example: owners A and B, removing A gives a leave or remove dialog, since another owner
        // remains. Sole owner A, removing A gives the close-workbox dialog. Sole owner A, removing
        // C gives the remove dialog. With no owners at all, none() is true, so the workbox is
        // never offered for closing.
        participants.value?.let { participants ->
            participants.filter { it.owner }.let { ownerParticipants ->
                if (ownerParticipants.size > 1 || ownerParticipants.none { it.id == participant.id }) {
                    val currentUserId = HLClient.hlGaldrClient.currentUser.id
                    // Removing yourself is shown as leaving, not as removing someone else.
                    if (currentUserId is Int && participant.id == currentUserId) {
                        _participantsUiState.value = participantsUiState.value.copy(
                            showLeaveConfirmationDialogEvent = participant
                        )
                    } else {
                        _participantsUiState.value = participantsUiState.value.copy(
                            showRemoveParticipantDialogEvent = participant
                        )
                    }
                } else {
                    _participantsUiState.value = participantsUiState.value.copy(
                        showWorkboxCloseConfirmationDialogEvent = true
                    )
                }
            }
        } ?: let {
            // Reached when the participant list has not emitted yet.
            _participantsUiState.value = participantsUiState.value.copy(
                showWorkboxCloseConfirmationDialogEvent = true
            )
        }
    }

    /**
     * Offline, only the toast is posted and progress is never raised. Otherwise showProgress is
     * set before the coroutine starts and cleared after the try/catch, whichever branch ran.
     */
    fun removeParticipant(participant: Participant) {
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }
        Timber.d("Remove participant: $participant")
        _participantsUiState.value = _participantsUiState.value.copy(showProgress = true)
        viewModelScope.launch {
            try {
                // The returned workbox supplies the id shown in the left-workbox message.
                val workbox = workboxRepository.removeWorkboxParticipant(workboxId, participant.id)
                Timber.d("Participant $participant removed from workbox $workbox")
                val currentUserId = HLClient.hlGaldrClient.currentUser.id
                // The same self-check as in onRemoveParticipantRequested picks the toast text.
                if (currentUserId is Int && participant.id == currentUserId) {
                    _showToastLiveData.postValue(
                        ToastMessage.MessageParamResource(
                            R.string.left_workbox_message,
                            workbox.id.toString()
                        )
                    )
                } else {
                    _showToastLiveData.postValue(
                        ToastMessage.MessageParamResource(
                            R.string.participant_removed_message,
                            participant.name
                        )
                    )
                }
            } catch (e: Exception) {
                Timber.e(e, "Failed to remove participant: $participant")
                _showToastLiveData.postValue(
                    ToastMessage.MessageParamResource(
                        R.string.failed_to_remove_participant,
                        participant.name
                    )
                )
            }
            // Runs after both success and the catch branch, so the spinner is always hidden once
            // the call ends.
            _participantsUiState.value = _participantsUiState.value.copy(showProgress = false)
        }
    }

    /**
     * Unlike participants, guests get no ownership or close-workbox check. The request always
     * leads to the remove-guest dialog.
     */
    fun onRemoveGuestRequested(guest: Guest) {
        _participantsUiState.value = _participantsUiState.value.copy(
            showRemoveGuestDialogEvent = guest
        )
    }

    /**
     * Same flow as removeParticipant, but guests are addressed by uuid. The participant-removed
     * message is reused with the guest's name.
     */
    fun removeGuest(guest: Guest) {
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }
        Timber.d("Remove guest: $guest")
        _participantsUiState.value = _participantsUiState.value.copy(showProgress = true)
        viewModelScope.launch {
            try {
                val workbox =
                    workboxRepository.removeWorkboxGuest(workboxId, guest.uuid)
                Timber.d("Guest $guest removed from workbox $workbox")
                _showToastLiveData.postValue(
                    ToastMessage.MessageParamResource(
                        R.string.participant_removed_message,
                        guest.name
                    )
                )
            } catch (e: Exception) {
                Timber.e(e, "Failed to remove guest: $guest")
                _showToastLiveData.postValue(
                    ToastMessage.MessageParamResource(
                        R.string.failed_to_remove_participant,
                        guest.name
                    )
                )
            }
            _participantsUiState.value = _participantsUiState.value.copy(showProgress = false)
        }
    }

    /**
     * action is passed to the repository unchanged. A success toast names the guest, and the
     * returned value is not used.
     */
    fun resendGuestInvite(guest: Guest, action: String) {
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.network_unavailable_action))
            return
        }
        Timber.d("Resend guest invite: $guest")
        _participantsUiState.value = _participantsUiState.value.copy(showProgress = true)
        viewModelScope.launch {
            try {
                workboxRepository.resendWorkboxGuestInvite(workboxId, guest.uuid, action)
                Timber.d("$guest invite was resent")
                _showToastLiveData.postValue(
                    ToastMessage.MessageParamResource(
                        R.string.invite_was_resent,
                        guest.name
                    )
                )
            } catch (e: Exception) {
                Timber.e(e, "Failed to resend invite to guest: $guest")
                // A cooldown error gets its own message without the guest's name. Every other
                // error gets the generic failure text.
                if (BallyhooExceptionDB.isCooldownException(e)) {
                    _showToastLiveData.postValue(ToastMessage.MessageResource(R.string.resend_invite_cooldown))
                } else {
                    _showToastLiveData.postValue(
                        ToastMessage.MessageParamResource(
                            R.string.failed_to_resend_invite,
                            guest.name
                        )
                    )
                }
            }
            // Clears progress after either outcome, as in the remove methods.
            _participantsUiState.value = _participantsUiState.value.copy(showProgress = false)
        }
    }

    /**
     * LiveData hands its last value to every new observer, so resetting it to null stops a toast
     * from showing again after the view re-subscribes.
     */
    fun onToastMessageConsumed() {
        _showToastLiveData.postValue(null)
    }

    /**
     * StateFlow replays its current value to new collectors, so each event field must be reset
     * here to keep its dialog from reopening.
     */
    fun onLeaveWorkboxDialogEventConsumed() {
        _participantsUiState.value =
            _participantsUiState.value.copy(showLeaveConfirmationDialogEvent = null)
    }

    /**
     * Resets only the remove-participant event. Other pending events in the same state are left as
     * they are.
     */
    fun onRemoveParticipantsDialogEventConsumed() {
        _participantsUiState.value =
            _participantsUiState.value.copy(showRemoveParticipantDialogEvent = null)
    }

    /**
     * The close flag is a Boolean, so it is reset to false rather than null.
     */
    fun onCloseWorkboxDialogEventConsumed() {
        _participantsUiState.value =
            _participantsUiState.value.copy(showWorkboxCloseConfirmationDialogEvent = false)
    }

    /**
     * Resets only the guest removal event and keeps showProgress and any other dialog fields
     * unchanged.
     */
    fun onRemoveGuestDialogEventConsumed() {
        _participantsUiState.value =
            _participantsUiState.value.copy(showRemoveGuestDialogEvent = null)
    }
}
