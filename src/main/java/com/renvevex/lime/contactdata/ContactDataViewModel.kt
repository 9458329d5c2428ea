/*
 * A base ViewModel for paged contact lists. It builds a paged LiveData of UiCallable from a
 * factory the subclass supplies, merges it with connectivity into one ContactState, and turns row
 * taps into one-shot Events for the view. The first read of state touches contacts, which
 * registers the EventBus and connectivity listeners and starts the first load. Search text, filter
 * ids and bus events reload data by invalidating the latest source. Selection and expansion are
 * kept both in fields here and on the mapped rows, and each change is reported by row index
 * through itemChangedEvent; onCleared removes the listeners.
 */
package com.renvevex.lime.contactdata

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.paging.PagedList
import androidx.paging.toLiveData

import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.model.Callable
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.client.model.JoinActiveSessionCall
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.misc.Event
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus
import com.renvevex.lime.hlsdk.models.galdr.events.AuthenticationEvent
import com.renvevex.lime.services.HLInCallService

import java.io.Serializable

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * type and allowSelectionOnLongClick decide what a row tap does in onItemClicked; type 2 also
 * disables expansion entirely.
 */
abstract class ContactDataViewModel(protected val type: Int, private val allowSelectionOnLongClick: Boolean)
    : ViewModel(), NetworkAndInternetStateManager.OnConnectivityListener {

    companion object {
        private const val HINT_SIZE = 50
        private const val PAGE_SIZE = 50
        /**
         * A prefetch distance of 0 is accepted by PagedList.Config.Builder only because
         * placeholders are enabled below.
         */
        private const val PREFETCH_DISTANCE = 0
    }

    /**
     * Built lazily so both sources are attached exactly once, on first read; each emission from
     * either source is funnelled into invalidateMainState, which is the only path that rebuilds
     * the list state.
     */
    val state: LiveData<ContactState> by lazy {
        _state.addSource(contacts) { invalidateMainState() }
        _state.addSource(_networkAvailable) { invalidateMainState() }
        _state
    }

    /**
     * Id of the single expanded row; mapCallableToUiCallable reads it so rows recreated by a
     * reload keep their expansion.
     */
    private var expandedContactId: Int? = null
    private val _state: MediatorLiveData<ContactState> = MediatorLiveData()
    /**
     * Selection is matched by id, not identity, so it survives reloads that produce new Callable
     * instances.
     */
    val selectedContacts: ArrayList<BriefContact> = ArrayList()
    /**
     * Every assignment reloads the data, even when the value is unchanged.
     */
    var searchText: String = ""
        set(value) {
            Timber.d("set updated search text: $value")
            field = value
            loadData()
        }
    /**
     * Seeded with the current connectivity and updated only from the OnConnectivityListener
     * callbacks.
     */
    private val _networkAvailable = MutableLiveData(NetworkAndInternetStateManager.networkAvailable)

    // region Events for view
    private val _itemChangedEvent = MutableLiveData<Event<Int>>(null)
    /**
     * Carries the position of a row in the current PagedList whose bound data changed in place.
     */
    val itemChangedEvent: LiveData<Event<Int>> = _itemChangedEvent

    private val _toastMessageEvent = MutableLiveData<Event<Int>>(null)
    val toastMessageEvent: LiveData<Event<Int>> = _toastMessageEvent

    private val _callEvent = MutableLiveData<Event<CallData>>(null)
    val callEvent: LiveData<Event<CallData>> = _callEvent

    private val _messageStartEvent = MutableLiveData<Event<String>>(null)
    val messageStartEvent: LiveData<Event<String>> = _messageStartEvent

    private val _networkNotAvailableEvent = MutableLiveData<Event<Boolean>>(null)
    val networkNotAvailableEvent: LiveData<Event<Boolean>> = _networkNotAvailableEvent
    // endregion

    var filterOutContactIds: List<Int> = listOf()
        set(value) {
            Timber.d("set updated filter ids: $value")
            field = value
            loadData()
        }

    /**
     * Created on first use so the subclass override runs after the subclass has finished
     * constructing.
     */
    private val contactDataSourceFactory by lazy { createContactDataSourceFactory() }

    /**
     * Listeners are registered and a load is requested before the LiveData exists; each loaded
     * Callable is mapped to a UiCallable page by page.
     */
    val contacts: LiveData<PagedList<UiCallable>> by lazy {
        registerListeners()
        loadData()
        val config = PagedList.Config.Builder()
            .setPageSize(PAGE_SIZE)
            .setInitialLoadSizeHint(HINT_SIZE)
            .setPrefetchDistance(PREFETCH_DISTANCE)
            .setEnablePlaceholders(true)
            .build()
        contactDataSourceFactory.map { mapCallableToUiCallable(it) }.toLiveData(config)
    }

    /**
     * When true, a contact info change only updates the favorite state of that contact
     * instead of reloading the data.
     */
    protected abstract val changeOnlyParticularUser: Boolean

    /**
     * Creates the data source factory that supplies the contacts.
     */
    protected abstract fun createContactDataSourceFactory(): ContactDataSourceFactory

    /**
     * selected, expanded and isVisible are fixed when the item is mapped. Changes to
     * filterOutContactIds or searchText reach the list only through the reload their setters
     * start.
     */
    internal fun mapCallableToUiCallable(callable: Callable<*>): UiCallable {
        // Example: a reachable callable shows video and audio and hides invite, while an
        // unreachable one shows only invite; messaging additionally needs a default enterprise on
        // the current user.
        return UiCallable(
                callable = callable,
                shouldShowActionMessage = callable.isSupportMessaging && HLClient.currentUser.defaultEnterprise != null,
                shouldShowActionInvite = !callable.isReachable,
                shouldShowActionVideo = callable.isReachable,
                shouldShowActionAudio = callable.isReachable,
                selected = selectedContacts.any { it.id == callable.id },
                expanded = callable.id == expandedContactId,
                isVisible = !filterOutContactIds.contains(callable.id),
                onFavoriteIconClicked = { onFavoriteIconClicked(callable) },
                onInviteIconClicked = { onInviteIconClicked(callable) },
                onVideoCallIconClicked = {
                    executeWithNetworkCheck {
                        // The expanded row is collapsed before the call is requested so the row is
                        // not left open behind the call screen.
                        setExpandedCallableId(null)
                        _callEvent.value = Event(CallData(callable = callable, videoCall = true))
                    }
                },
                onAudioCallIconClicked = {
                    executeWithNetworkCheck {
                        setExpandedCallableId(null)
                        _callEvent.value = Event(CallData(callable = callable, videoCall = false))
                    }
                },
                onMessageIconClicked = { onMessageIconClicked(callable) },
                onItemClicked = { onItemClicked(it) },
                onItemLongClicked = { onItemLongClicked(it) },
                onGroupClicked = { onGroupClicked(callable) },
                onGroupLongClicked = { onGroupLongClicked() }
        )
    }

    private fun onGroupClicked(callable: Callable<*>) {
        executeWithNetworkCheck {
            // groups are not called while contacts are being selected in action mode
            val value = _state.value
            // A null state ignores the tap, and an OfflineState still places the call; only an
            // OnlineState in action mode blocks it.
            if (value != null && (value !is OnlineState || !value.inActionMode)) {
                _callEvent.value = Event(CallData(callable = callable, videoCall = false))
            }
        }
    }

    private fun onGroupLongClicked(): Boolean {
        // Returning false leaves the long click unconsumed.
        HLPermissions.check("manage_contacts")
        return false
    }

    private fun onItemClicked(item: UiCallable) {
        // Taps are ignored unless the list is in an OnlineState.
        val state = _state.value as? OnlineState ?: return
        val inActionMode = state.inActionMode
        // The selection branch runs when type is 1, or when selection is allowed and action mode
        // is on. Example: type 1 outside action mode starts action mode and selects the row; a
        // type other than 1 with allowSelectionOnLongClick false never selects.
        if ((allowSelectionOnLongClick || type == 1) && (inActionMode || type == 1 && !inActionMode)) {
            if (type == 1 && !inActionMode) {
                startActionMode()
            }
            item.selected = !item.selected
            if (item.selected) {
                // The cast assumes selectable rows always wrap a BriefContact.
                selectContact(item.callable as BriefContact)
            } else {
                deselectContact(item.callable as BriefContact)
            }
            invalidateActionMode()
        } else if (HLClient.isInCall()) {
            setExpandedCallableId(null)
            _callEvent.value = Event(CallData(callable = item.callable, videoCall = false))
        } else {
            // Tapping the expanded row collapses it; any other row becomes the only expanded one.
            if (item.callable.id == expandedContactId) {
                setExpandedCallableId(null)
            } else {
                setExpandedCallableId(item.callable.id as Int)
            }
            if (type == 2) {
                // For type 2, setExpandedCallableId does nothing, so the tap just places an audio
                // call.
                _callEvent.value = Event(CallData(callable = item.callable, videoCall = false))
            }
        }
    }

    protected fun startActionMode() {
        val state = _state.value
        // Only an OnlineState can hold action mode or progress, so these calls do nothing when
        // offline or before any state exists.
        if (state?.let { it is OnlineState } == true) {
            _state.value = (_state.value as OnlineState).copy(inActionMode = true)
        }
    }

    fun showProgress(show: Boolean) {
        val state = _state.value
        if (state?.let { it is OnlineState } == true) {
            _state.value = (_state.value as OnlineState).copy(showProgress = show)
        }
    }

    private fun onItemLongClicked(item: UiCallable): Boolean {
        HLPermissions.check("manage_contacts")
        return false
    }

    protected fun invalidateActionMode() {
        val state = _state.value as? OnlineState ?: return
        if (state.inActionMode) {
            // Deselecting the last contact ends action mode and clears its title.
            if (selectedContacts.isEmpty()) {
                _state.value = state.copy(inActionMode = false, actionModeTitle = null)
            } else {
                // The title lists first names only; contacts named "A B" and "C D" give "A, C".
                val contactNames = selectedContacts.joinToString(", ") { it.name.split(" ").first() }
                _state.value = state.copy(actionModeTitle = contactNames)
            }
        }
    }

    private fun onMessageIconClicked(callable: Callable<*>) {
        executeWithNetworkCheck {
            // On success the view is given the new session's id; the id cast assumes an Int id.
            HLClient.createSessionWithContact(callable.id as Int)
                .done {
                    _messageStartEvent.value = Event(it.id)
                }
        }
    }

    private fun onFavoriteIconClicked(callable: Callable<*>) {
        executeWithNetworkCheck {
            if (callable.type == Callable.CallableType.ON_CALL_GROUP) {
                HLClient.favoriteGroup(callable.id as Serializable, !callable.isFavorite)
            } else {
                HLClient.favoriteContact(callable.id as Serializable, !callable.isFavorite)
            }
            // The flag is flipped locally right after the request is issued, without waiting for
            // its result; updateFavoriteState then notifies the matching row.
            callable.isFavorite = !callable.isFavorite
            updateFavoriteState(callable)
        }
    }

    private fun onInviteIconClicked(callable: Callable<*>) {
        executeWithNetworkCheck {
            HLClient.sendContactInvite(callable.id as Int)
                .done {
                    _toastMessageEvent.value = Event(R.string.send_invite_success)
                    // After the invite succeeds, a toast is shown and the returned result is
                    // joined as a call.
                    HLClient.startCall(JoinActiveSessionCall(it), HLInCallService::class.java)
                }
                .fail { _toastMessageEvent.value = Event(R.string.SEND_CONTACT_INVITE_ERROR_MESSAGE) }
        }
    }

    /**
     * Runs the block only when the network is available,
     * otherwise asks the user to connect to a network.
     */
    private fun executeWithNetworkCheck(runBlock: () -> Unit) {
        // Checks the manager directly rather than _networkAvailable, so it sees the current value
        // even before a posted update arrives.
        if (!NetworkAndInternetStateManager.networkAvailable) {
            _networkNotAvailableEvent.value = Event(true)
            return
        }
        runBlock()
    }

    internal fun invalidateMainState() {
        // A missing value counts as online.
        val networkAvailable = _networkAvailable.value ?: true
        val items = contacts.value
        val currentState = _state.value
        // The search view stays visible while search text is non-empty, even with no results, so
        // the user can still edit or clear the search.
        val hasResults: Boolean = (items?.isNotEmpty() == true || searchText.isNotEmpty())

        // if offline and list is empty, SHOW OFFLINE screen
        if (networkAvailable == false && items.isNullOrEmpty()) {
            _state.value = OfflineState
            invalidateActionMode()
            return
        }

        // copy keeps the action mode, title and progress of the existing OnlineState.
        if (currentState?.let { it is OnlineState } == true) {
            _state.value = (currentState as OnlineState).copy(
                list = items,
                searchViewVisible = hasResults
            )
        } else {
            _state.value = OnlineState(list = items, searchViewVisible = hasResults)
        }

        // Re-evaluates the action mode title and state after each list change.
        invalidateActionMode()
    }

    override fun onCleared() {
        super.onCleared()
        unregisterListeners()
    }

    // region Events
    private fun registerListeners() {
        // EventBus throws when the same subscriber registers twice, hence the guard.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        NetworkAndInternetStateManager.registerForConnectivityListener(this)
    }

    private fun unregisterListeners() {
        EventBus.getDefault().unregister(this)
        NetworkAndInternetStateManager.unRegisterForConnectivityListener(this)
    }

    fun loadData() {
        // Nothing loads until the disclaimer is accepted; later authentication, refresh or contact
        // events call this again.
        if (HLClient.isDisclaimerAccepted()) {
            contactDataSourceFactory.setSearchTerm(searchText)
            contactDataSourceFactory.invalidateLatestSource()
        }
    }

    private fun deselectContact(contact: BriefContact) {
        // Removed by id because the stored instance may differ from the row's.
        selectedContacts.find { it.id == contact.id }?.let { selectedContacts.remove(it) }

        val items = contacts.value ?: return
        // Iterating a PagedList yields null for placeholders, hence the safe calls; only the first
        // matching row is updated.
        for (item in items) {
            if (item?.callable?.id == contact.id) {
                item.selected = false
                updateUiForItem(item)
                break
            }
        }
    }

    protected fun selectContact(contact: BriefContact) {
        if (!selectedContacts.any { it.id == contact.id }) {
            selectedContacts.add(contact)
        }

        val items = contacts.value ?: return
        for (item in items) {
            if (item?.callable?.id == contact.id) {
                item.selected = true
                updateUiForItem(item)
                break
            }
        }
    }

    fun clearSelectedContacts() {
        // Clearing first lets invalidateActionMode end action mode, then every selected row is
        // unmarked and notified.
        selectedContacts.clear()
        invalidateActionMode()
        val items = contacts.value ?: return
        for (item in items) {
            if (item?.selected == true) {
                item.selected = false
                updateUiForItem(item)
            }
        }
    }

    @Subscribe
    fun onAuthenticationEvent(event: AuthenticationEvent) {
        if (event.authenticationStatus == AuthenticationStatus.AUTHENTICATED) {
            loadData()
        }
    }

    @Subscribe
    fun onUserRefreshed(event: RefreshUserEvent) {
        if (event.isSuccess) {
            loadData()
        }
    }

    @Subscribe
    fun onEnterpriseContactRefresh(event: EnterpriseContactRefreshEvent) {
        Timber.d("onEnterpriseContactRefresh: $event")
        loadData()
    }

    @Subscribe
    fun onContactInfoChanged(event: CallableInfoChangedEvent) {
        Timber.v("onContactInfoChanged")
        // Either patches the favorite flag of the one matching row in place or reloads the whole
        // list.
        if (changeOnlyParticularUser) {
            updateFavoriteState(event.callable)
        } else {
            loadData()
        }
    }

    internal fun setExpandedCallableId(id: Int?) {
        // items of type 2 lists are never expanded
        if (type == 2) {
            return
        }
        expandedContactId = id
        val list = contacts.value ?: return
        for (item in list) {
            if (item == null) {
                continue
            }
            // Comparing string forms lets the Int id match callable ids of another type; only rows
            // whose expansion actually changes emit an index.
            if (item.callable.id.toString() == id.toString()) {
                item.expanded = true
                _itemChangedEvent.value = Event(list.indexOf(item))
            } else {
                val wasExpanded = item.expanded
                item.expanded = false
                if (wasExpanded) {
                    _itemChangedEvent.value = Event(list.indexOf(item))
                }
            }
        }
    }

    internal fun updateFavoriteState(newCallable: Callable<*>) {
        val list = contacts.value ?: return
        for (item in list) {
            if (item != null && newCallable.id == item.callable.id) {
                Timber.d("you favorited %s", item.callable.name)
                // Only the favorite flag is copied; other fields of the new callable are ignored.
                item.callable.isFavorite = newCallable.isFavorite
                _itemChangedEvent.value = Event(list.indexOf(item!!))
                break
            }
        }
    }

    private fun updateUiForItem(item: UiCallable) {
        val data = contacts.value ?: return
        val index = data.indexOf(item)
        // A row from an earlier list that is no longer present gives -1 and is skipped.
        if (index >= 0) {
            _itemChangedEvent.value = Event(index)
        }
    }
    // endregion

    // region OnConnectivityListener
    override fun onConnectivityRestored() {
        // postValue is used because connectivity callbacks may arrive off the main thread; the
        // mediator then recomputes the state.
        _networkAvailable.postValue(true)
    }

    override fun onConnectivityLost() {
        _networkAvailable.postValue(false)
    }
    // endregion
}
