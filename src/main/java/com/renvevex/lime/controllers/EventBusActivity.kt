package com.renvevex.lime.controllers

import androidx.appcompat.app.AppCompatActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.NoSubscriberEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Registers the activity with the default EventBus from onStart, so subclasses only declare their
 * subscriber methods. It unregisters in onStop, or in onDestroy when [unregisterEventBusOnStop]
 * says so. An event that reached no subscriber is handed to [onEventNotConsumed].
 */
abstract class EventBusActivity : AppCompatActivity() {

    override fun onStart() {
        super.onStart()
        if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this)
    }

    override fun onStop() {
        if (unregisterEventBusOnStop()) EventBus.getDefault().unregister(this)
        super.onStop()
    }

    override fun onDestroy() {
        if (!unregisterEventBusOnStop()) EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * False keeps the activity subscribed while it is stopped, until it is destroyed.
     */
    protected open fun unregisterEventBusOnStop(): Boolean = true

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onNoSubscriberEvent(event: NoSubscriberEvent) {
        onEventNotConsumed(event.originalEvent)
    }

    protected open fun onEventNotConsumed(event: Any) {
    }
}
