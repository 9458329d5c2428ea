/*
 * Holds whether the hang-up dialog offers ending the call for everyone. That is true only when
 * HLGssVideoManager lists more than one participant and the local participant is a co-host. The
 * flag is computed at construction and again on each participant added, deleted or updated event
 * from the default EventBus. The instance stays registered there from init until onCleared.
 */
package com.renvevex.lime.hlsdk.controllers

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantAddedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantDeletedEvent
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class HangupDialogViewModel : ViewModel() {

    /**
     * Property initializers run before init, so the first value is read straight from
     * HLGssVideoManager without waiting for an event.
     */
    private val _shouldShowEndCallForAll: MutableLiveData<Boolean> = MutableLiveData(shouldShowEndCallForAll())
    val shouldShowEndCallForAll: LiveData<Boolean> = _shouldShowEndCallForAll

    init {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    /**
     * These handlers use EventBus's default posting thread, and setting LiveData.value must happen
     * on the main thread, so these events need to be posted from it.
     */
    @Subscribe
    fun onParticipantAdded(event: ParticipantAddedEvent) {
        _shouldShowEndCallForAll.value = shouldShowEndCallForAll()
    }

    @Subscribe
    fun onParticipantDeleted(event: ParticipantDeletedEvent) {
        _shouldShowEndCallForAll.value = shouldShowEndCallForAll()
    }

    @Subscribe
    fun onParticipantUpdatedEvent(event: ParticipantUpdatedEvent) {
        _shouldShowEndCallForAll.value = shouldShowEndCallForAll()
    }

    private fun shouldShowEndCallForAll() =
        HLGssVideoManager.participants.size > 1 && HLGssVideoManager.localParticipant.isCoHost


    override fun onCleared() {
        super.onCleared()

        EventBus.getDefault().unregister(this)
    }

}
