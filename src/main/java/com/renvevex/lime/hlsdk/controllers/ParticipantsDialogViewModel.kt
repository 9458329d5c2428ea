/*
 * Backs the participants dialog by mirroring HLGssVideoManager's remote participants into
 * LiveData. It registers on the default EventBus at creation and re-reads the list on each added,
 * updated or deleted event. The actions mute, remove, toggle co-host and invite are delegated to
 * the manager. A leave flag tells the UI to close once the local participant is not co-host, and
 * the UI resets that flag after acting on it. The view model unregisters from EventBus in
 * onCleared.
 */
package com.renvevex.lime.hlsdk.controllers

import android.content.Context

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.renvevex.libballyhooj.gss.models.StateParticipant
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ParticipantsDialogViewModel : ViewModel() {

    private val _remoteParticipantList = MutableLiveData<List<StateParticipant>>(HLGssVideoManager.remoteParticipants)
    val remoteParticipantList: LiveData<List<StateParticipant>> = _remoteParticipantList

    /**
     * True means the screen should close, and it starts true when the local participant is not
     * co-host. It works as a one-shot signal that onLeaveEventConsumed clears.
     */
    private val _shouldLeaveScreenEvent = MutableLiveData(!hasParticipantScreenPermission())
    val shouldLeaveScreenEvent: LiveData<Boolean> = _shouldLeaveScreenEvent

    init {
        // EventBus throws if the same subscriber registers twice, so registration happens only
        // when it is not already registered.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun muteParticipant(participantId: String) {
        HLGssVideoManager.muteParticipant(participantId)
    }

    fun removeParticipant(participantId: String) {
        HLGssVideoManager.removeParticipant(participantId)
    }

    /**
     * Returns the warning text containing the participant's name, paired with the platform's OK
     * label for the confirm button.
     */
    fun getRemoveParticipantDialogStrings(context: Context, participant: StateParticipant): Pair<String, String> {
            return Pair(
                context.getString(R.string.remove_participant_warning, participant.name),
                context.getString(android.R.string.ok)
            )
    }

    /**
     * This reads the manager directly, so it can differ from remoteParticipantList until the next
     * participant event refreshes that.
     */
    fun getRemoteParticipantsList(): List<StateParticipant> = HLGssVideoManager.remoteParticipants

    fun getAiBotParticipantId() = HLGssVideoManager.getAiBotParticipantId()

    /**
     * The new value is the inverse of the flag in the snapshot passed in, so a stale snapshot
     * toggles in the wrong direction.
     */
    fun coHostToggle(participant: StateParticipant) {
        HLGssVideoManager.setParticipantCoHost(participant.participantId, !participant.isCoHost)
    }

    fun isSelectedParticipantHost(participant: StateParticipant): Boolean {
        return HLGssVideoManager.getHostId() == participant.participantId
    }

    fun inviteAnotherParticipant() {
        HLGssVideoManager.hlCallDelegate?.onInviteThirdParticipant()
    }

    /**
     * The count includes the local participant. For example, with 2 remotes the count is 3, which
     * shows the action when the maximum is 4 and hides it when the maximum is 3.
     */
    fun shouldShowAddPeopleAction(): Boolean =
        if (HLGssVideoManager.localParticipant.isAnonymous) {
            false
        } else {
            (_remoteParticipantList.value?.size ?: 0) + 1 < HLGssVideoManager.getMaxParticipantsAllowed()
        }

    private fun hasParticipantScreenPermission() = HLGssVideoManager.localParticipant.isCoHost

    /**
     * Only update events re-check co-host permission, so losing co-host raises the leave flag
     * here. The event itself is ignored and may be null.
     */
    @Subscribe
    fun onParticipantUpdated(event: ParticipantUpdatedEvent?) {
        _remoteParticipantList.value = HLGssVideoManager.remoteParticipants
        _shouldLeaveScreenEvent.value = !hasParticipantScreenPermission()
    }

    @Subscribe
    fun onParticipantAdded(event: ParticipantAddedEvent) {
        _remoteParticipantList.value = HLGssVideoManager.remoteParticipants
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent) {
        _remoteParticipantList.value = HLGssVideoManager.remoteParticipants
    }

    /**
     * Resetting to false keeps the UI from closing again when it re-observes the flag.
     */
    fun onLeaveEventConsumed() {
        _shouldLeaveScreenEvent.value = false
    }

    override fun onCleared() {
        super.onCleared()
        // Unregistering stops bus events from reaching a cleared view model.
        EventBus.getDefault().unregister(this)
    }
}
