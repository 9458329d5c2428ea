/*
 * A view model for choosing internal contacts to add to a workbox, taking the workbox id from
 * saved state. With a positive id it adds each chosen contact through the repository and then
 * posts a done signal. Otherwise it hands the chosen ids back through onParticipantsSelected.
 * Current participants are tracked in filterOutContactIds and left out of any invite, and the
 * selection is set aside and restored as navigation changes.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.internal

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.ContactDataSourceFactory
import com.renvevex.lime.contactdata.ContactDataViewModel
import com.renvevex.lime.contactdata.EnterpriseDirectoryDataSourceFactory
import com.renvevex.lime.contactdata.TeamContactDataSourceFactory
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.launch
import timber.log.Timber

class InviteWorkboxInternalParticipantViewModel @AssistedInject constructor(
    private val workboxRepository: WorkboxRepository,
    @Assisted savedStateHandle: SavedStateHandle
) : ContactDataViewModel(1, false) {

    override val changeOnlyParticularUser = true

    /**
     * A missing argument gives -1, so inviteToWorkboxMode is false and the ids are returned rather
     * than invited; any id of 0 or below does the same.
     */
    private val workboxId = savedStateHandle.get<Int>("arg_workbox_id") ?: -1
    private val inviteToWorkboxMode = workboxId > 0

    private val _showToastLiveData = MutableLiveData<ToastMessage>()
    val showToastLiveData: LiveData<ToastMessage> = _showToastLiveData

    private val _onInviteDoneLiveData = MutableLiveData<Boolean>()
    val onInviteDoneLiveData: LiveData<Boolean> = _onInviteDoneLiveData

    private val _onParticipantsSelected = MutableLiveData<List<Int>>()
    val onParticipantsSelected: LiveData<List<Int>> = _onParticipantsSelected

    private val selectedContactsState = arrayListOf<BriefContact>()

    init {
        // Existing workbox participants are hidden from the selectable contacts
        viewModelScope.launch {
            // The collection lasts as long as viewModelScope, and each emission replaces the whole
            // exclusion list.
            workboxRepository.getWorkboxParticipants(workboxId).collect {
                filterOutContactIds = it.map { it.id }
            }
        }
    }

    fun inviteSelectedParticipants() {
        // The ids are cast to Int, and current participants are dropped; for example, selected ids
        // [3, 5] with participants [5] give [3].
        val participantsToInvite = selectedContacts.map { it.id as Int }.filter {
            it !in filterOutContactIds
        }

        // With nothing left to invite, no progress, toast or result is emitted.
        if (participantsToInvite.isEmpty()) {
            return
        }

        if (inviteToWorkboxMode) {
            inviteParticipantsToWorkbox(participantsToInvite)
        } else {
            returnParticipantsResult(participantsToInvite)
        }
    }

    private fun inviteParticipantsToWorkbox(contactsToInvite: List<Int>) {
        // The network check comes before showProgress, so no spinner is shown when the action
        // cannot start.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _showToastLiveData.postValue(
                ToastMessage.MessageResource(R.string.network_unavailable_action)
            )
            return
        }

        showProgress(true)

        viewModelScope.launch {
            // The additions run one after another in selection order, and progress and completion
            // are posted only after the last one returns.
            contactsToInvite.forEach {
                workboxRepository.addWorkboxParticipant(workboxId, it)
                Timber.d("Participant $it added to workbox")
            }
            showProgress(false)
            _onInviteDoneLiveData.postValue(true)
        }
    }

    private fun returnParticipantsResult(contactsToInvite: List<Int>) {
        // Unlike the postValue calls elsewhere, this sets the value directly on the calling
        // thread.
        _onParticipantsSelected.value = contactsToInvite
    }

    /**
     * Leaving stashes and clears the current selection. Returning reselects the stashed contacts,
     * reopens action mode only if there were any, then empties the stash so it is not applied
     * twice.
     */
    fun onNavigationChanged(selectedCurrently: Boolean) {
        if (selectedCurrently) {
            selectedContactsState.forEach {
                selectContact(it)
            }
            if (selectedContactsState.isNotEmpty()) {
                startActionMode()
                invalidateActionMode()
            }
            selectedContactsState.clear()
        } else {
            selectedContactsState.addAll(this.selectedContacts)
            clearSelectedContacts()
        }
    }

    override fun createContactDataSourceFactory(): ContactDataSourceFactory {
        // The "directory" permission selects the enterprise directory instead of team contacts.
        val isEnterpriseClient = HLPermissions.check("directory")

        return if (isEnterpriseClient) {
            EnterpriseDirectoryDataSourceFactory()
        } else {
            TeamContactDataSourceFactory(false)
        }
    }

    fun onToastMessageConsumed() {
        // Posting null resets the last message so an observer attaching again does not replay the
        // same toast.
        _showToastLiveData.postValue(null)
    }

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<InviteWorkboxInternalParticipantViewModel>

}
