/*
 * Holds the invite screen's state, read from the fragment arguments in the saved state handle and
 * from the current user's license. When a positive workbox id is given, it watches that local
 * workbox and signals leaving once it is gone. It also carries the initial tab as a one-shot value
 * that the fragment clears after use.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import com.renvevex.libballyhooj.client.models.LicenseType
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.di.SavedStateViewModelFactory
import com.renvevex.lime.workbox.WorkboxRepository
import dagger.assisted.Assisted
import dagger.assisted.AssistedFactory
import dagger.assisted.AssistedInject
import kotlinx.coroutines.flow.map

class InviteWorkboxParticipantViewModel @AssistedInject constructor(
    workboxRepository: WorkboxRepository,
    @Assisted savedStateHandle: SavedStateHandle
) : ViewModel() {
    /**
     * -1 when the argument is absent, as with newInstanceForResult.
     */
    val workboxId = savedStateHandle.get<Int>(InviteWorkboxParticipantFragment.ARG_WORKBOX_ID)
        ?: -1

    /**
     * As a getter it is read again on every access. Only the EXPERT license enables the external
     * tab.
     */
    val externalParticipantsEnabled: Boolean
        get() = HLClient.currentUser.licenseType == LicenseType.EXPERT

    /**
     * Ids of 0 or below, including the -1 fallback, skip the workbox watch and never trigger
     * leaving.
     */
    private val inviteToWorkboxMode: Boolean = workboxId > 0

    /**
     * Leave the screen when the workbox this screen added participants to no longer exists locally
     */
    val leaveScreenLiveData: LiveData<Boolean> = if (inviteToWorkboxMode) {
        workboxRepository.queryLocalWorkboxById(workboxId)
            .map { it == null }
            .asLiveData()
    } else MutableLiveData(false)

    private val _initialTab = MutableLiveData<Int?>(
        savedStateHandle.get<Int>(InviteWorkboxParticipantFragment.ARG_INITIAL_TAB)
    )

    val initialTab: LiveData<Int?> = _initialTab

    /**
     * The fragment calls this after scheduling the tab switch, so observers attached later see
     * null and skip it.
     */
    fun onInitialTabEventConsumed() {
        _initialTab.value = null
    }

    @AssistedFactory
    interface Factory : SavedStateViewModelFactory<InviteWorkboxParticipantViewModel>
}
