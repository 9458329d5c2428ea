/*
 * Personal-contact view model that passes true to the base constructor and reloads its data when a
 * successful PersonalContactsUpdatedEvent arrives.
 */
package com.renvevex.lime.contactdata

import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class PersonalContactDataViewModel(type: Int): ContactDataViewModel(type, true){

    override val changeOnlyParticularUser: Boolean
        get() = true

    override fun createContactDataSourceFactory(): ContactDataSourceFactory {
        return PersonalContactDataSourceFactory()
    }

    /**
     * Being sticky, this also receives the last event posted before subscribing; it runs on the
     * main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    fun onPersonalContactsUpdated(event: PersonalContactsUpdatedEvent){
        Timber.d("onPersonalContactsUpdated")

        if(event.isSuccess()) loadData()

        // Clearing the sticky event, even after a failure, keeps it from being delivered again on
        // a later subscription.
        EventBus.getDefault().removeStickyEvent(event)
    }
}
