package com.renvevex.lime.controllers

import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.NoSubscriberEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registers the activity with the default EventBus while it is started, so subclasses only
 * declare their subscriber methods. An event that reached no subscriber is handed to
 * [onEventNotConsumed].
 */
abstract class EventBusActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        EventBus.getDefault().unregister(this)
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNoSubscriberEvent(event: NoSubscriberEvent) {
        onEventNotConsumed(event.originalEvent)
    }

    protected open fun onEventNotConsumed(event: Any) {
    }
}
