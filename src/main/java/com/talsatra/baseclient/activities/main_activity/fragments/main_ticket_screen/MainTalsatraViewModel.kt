package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.talsatra.common.bus.events.common.NetworkUnavailableEvent
import com.talsatra.common.bus.events.user.ConfigurationLoadedEvent
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

open class MainTalsatraViewModel : ViewModel() {

    private val _onConfigurationLoaded = MutableLiveData<Event<Unit>>()
    val onConfigurationLoaded: LiveData<Event<Unit>> = _onConfigurationLoaded

    private val _onNetworkUnavailable = MutableLiveData<Event<Unit>>()
    val onNetworkUnavailable: LiveData<Event<Unit>> = _onNetworkUnavailable

    protected var searchOpened = false

    open fun onSearchCollapsed() {
        // no-op, meant to be overriden
    }

    @Subscribe
    fun onConfigurationLoadedEvent(event: ConfigurationLoadedEvent?) {
        Timber.d("onConfigurationLoadedEvent -> refresh branding config")
        // postValue is used because bus events may arrive off the main thread; the ...Consumed
        // methods use a direct assignment and so must run on the main thread.
        _onConfigurationLoaded.postValue(Event(Unit))
    }

    fun onConfigurationLoadedEventConsumed() {
        _onConfigurationLoaded.value = null
    }

    @Subscribe
    fun onNetworkUnavailableEvent(event: NetworkUnavailableEvent) {
        Timber.d("onNetworkUnavailableEvent")
        _onNetworkUnavailable.postValue(Event(Unit))
    }

    fun onNetworkUnavailableEventConsumed() {
        _onNetworkUnavailable.value = null
    }

    open fun onFabButtonClicked() {
        // no-op, meant to be overriden
    }

}
