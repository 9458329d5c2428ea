package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

import com.talsatra.common.bus.FBEventBus
import com.talsatra.common.bus.events.user.UserSwitchEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * Holds the knowledge screen's UI state as a StateFlow of UiState. Menu clicks, the FAB and
 * user-switch bus events update it by copying in a new flag or Event. Each producer method has a
 * matching ...Consumed method that resets its field to false or null, so the collector must call
 * it after acting or it will react to the same state again. The instance registers with the event
 * bus on creation and unregisters in onCleared, and whether search is open is kept in the
 * inherited searchOpened flag.
 */
class MainKnowledgeViewModel : MainTalsatraViewModel() {

    private val _uiState = MutableStateFlow(UiState())

    val uiState = _uiState.asStateFlow()

    init {
        // Registering here also activates the @Subscribe handlers inherited from
        // MainTalsatraViewModel.
        FBEventBus.getBus().register(this)
    }

    @Subscribe
    fun onUserSwitchedEvent(event: UserSwitchEvent) {
        Timber.d("onUserSwitchedEvent -> refresh data")
        _uiState.value = _uiState.value.copy(dataRefreshEvent = Event(true))
    }

    /**
     * Reads the flag rather than uiState, because searchVisibilityEvent is cleared to null once
     * consumed.
     */
    fun isSearchOpened() = searchOpened

    fun onCloseSearchClicked() {
        // The guard keeps a close on an already closed search from emitting another visibility
        // event.
        if (searchOpened) {
            searchOpened = false
            _uiState.value = _uiState.value.copy(searchVisibilityEvent = Event(false))
        }
    }

    /**
     * Collapsing the search view leaves searchOpened untouched here; only onCloseSearchClicked
     * resets it.
     */
    override fun onSearchCollapsed() {
        // no-op
    }

    fun onSearchMenuClicked() {
        searchOpened = true
        _uiState.value = _uiState.value.copy(searchVisibilityEvent = Event(true))
    }

    override fun onFabButtonClicked() {
        _uiState.value = _uiState.value.copy(openUploadKnowledgeDialogEvent = true)
    }

    fun onFavoriteMenuClicked() {
        _uiState.value = _uiState.value.copy(openFavoriteEvent = true)
    }

    fun onSortByMenuClicked() {
        _uiState.value = _uiState.value.copy(openSortDialogEvent = true)
    }

    fun onFilterMenuClicked() {
        _uiState.value = _uiState.value.copy(openFilterDialogEvent = true)
    }

    fun onSearchVisibilityEventConsumed() {
        _uiState.value = _uiState.value.copy(searchVisibilityEvent = null)
    }

    fun onOpenFilterDialogEventConsumed() {
        _uiState.value = _uiState.value.copy(openFilterDialogEvent = false)
    }

    fun onOpenSortDialogEventConsumed() {
        _uiState.value = _uiState.value.copy(openSortDialogEvent = false)
    }

    fun onOpenFavoriteEventConsumed() {
        _uiState.value = _uiState.value.copy(openFavoriteEvent = false)
    }

    fun onOpenUploadKnowledgeDialogEventConsumed() {
        _uiState.value = _uiState.value.copy(openUploadKnowledgeDialogEvent = false)
    }

    fun onDataRefreshEventConsumed() {
        _uiState.value = _uiState.value.copy(dataRefreshEvent = null)
    }

    override fun onCleared() {
        // Without this, the bus would keep delivering events to a cleared ViewModel.
        FBEventBus.getBus().unregister(this)
    }

}
