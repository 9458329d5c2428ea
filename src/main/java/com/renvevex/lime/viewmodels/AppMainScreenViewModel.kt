/*
 * Keeps the main screen's state as one immutable AppMainScreenUiState that is replaced through
 * update() and published as LiveData. Inputs come from EventBus events, the chat manager's recent
 * sessions observed with observeForever, server counters fetched after sign-in, and unread-count
 * flows from WorkboxRepository converted to LiveData. refreshState recomputes every field derived
 * from the client, the permissions and the settings. onSignedIn fetches the counts held on the
 * server and queues background refreshes for the other workspaces. The EventBus registration and
 * the observer added in init are removed in onCleared.
 */
package com.renvevex.lime.viewmodels

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.asLiveData
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.adapters.ContactCollectionPagerAdapter.Page
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.Direction
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.galdr.AuthenticationStatus
import com.renvevex.lime.hlsdk.models.galdr.events.AuthenticationEvent
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent
import com.renvevex.lime.misc.field_bit.TalsatraInitializedEvent
import com.renvevex.lime.workbox.WorkboxRepository
import com.renvevex.lime.worker.workers.UpdateWorkspaceWorkboxesInfoWorker
import com.talsatra.baseclient.managers.TalsatraModuleManager
import javax.inject.Inject
import kotlinx.coroutines.flow.map
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

/**
 * State of the main screen: which tabs and drawer items show, whether the UI is usable, the
 * counters on the badges and the unreachable-user notice.
 */
class AppMainScreenViewModel @Inject constructor(
    private val context: Context,
    private val workboxRepository: WorkboxRepository,
    private val workManager: WorkManager
) : ViewModel() {

    /**
     * The latest state. Events arrive on several threads, so every change is made under the lock
     * and published with postValue.
     */
    private var state = AppMainScreenUiState()
    /**
     * Starts from the default state, so observers get a value before any event arrives.
     */
    private val _uiState = MutableLiveData(state)
    val uiState: LiveData<AppMainScreenUiState> = _uiState

    /** Unread messages in the current workspace's workboxes. */
    val unreadMessageCount: LiveData<Int> = workboxRepository.getUnreadMessageCount().asLiveData()

    /** Unread messages in the open workboxes of each workspace, by workspace id. */
    val workspacesWorkboxesInfo: LiveData<Map<Int, Int>> = workboxRepository.getWorkspacesWorkboxesInfo()
        .map { info -> info.mapValues { it.value.unreadCountOpen } }
        .asLiveData()

    /**
     * Kept outside the state because refreshState recomputes isShowingFab from it.
     */
    private var currentPage = Page.CONTACTS

    /** The Messages badge follows the unread counts the chat manager keeps as messages arrive and are read. */
    private val recentChatsObserver = Observer<List<GaldrSession>> { sessions ->
        update { it.copy(unreadMessageCount = sessions.sumOf { session -> session.unreadMessageCount }) }
    }

    /**
     * Registration comes before the first refresh so that no event posted during setup is lost.
     */
    init {
        EventBus.getDefault().register(this)
        HLClient.getGaldrChatManager().recentSessionChatsLiveData.observeForever(recentChatsObserver)
        refreshState()
        // Loads the counters at once if the client is already signed in; otherwise
        // onAuthenticationEvent does so when the status becomes AUTHENTICATED.
        if (HLClient.authenticated()) onSignedIn()
    }

    private fun update(transform: (AppMainScreenUiState) -> AppMainScreenUiState) {
        // The transform runs under the lock, so two increments from different threads cannot read
        // the same old count. postValue hands only the latest value to the main thread, so
        // observers may skip intermediate states.
        synchronized(this) {
            state = transform(state)
            _uiState.postValue(state)
        }
    }

    /**
     * Reads everything the state derives from the client, the permissions and the settings.
     */
    private fun refreshState() {
        val signedIn = HLClient.authenticated()
        // With no signed-in user, isInEnterprise, the do-not-disturb menu and the on-call toggle
        // all come out false.
        val user = if (signedIn) HLClient.currentUser else null
        update {
            it.copy(
                isSignedIn = signedIn,
                isUiEnabled = signedIn && HLClient.connected() && HLClient.isDisclaimerAccepted(),
                isShowingFab = currentPage == Page.CONTACTS,
                canManageContacts = HLPermissions.check(HLPermissions.MANAGE_CONTACTS),
                isShowingMessages = HLPermissions.check(HLPermissions.ENABLE_OOC_MESSAGING),
                isInEnterprise = user != null && HLPermissions.check(HLPermissions.VIEW_ENTERPRISE_NAME) &&
                        SharedPrefsUtil.readSharedSetting(context, "pref_in_enterprise", user.inEnterprise()),
                isShowingOnCallToggle = user?.isExpert ?: false,
                doNotDisturbMenu = DoNotDisturbMenuUi(
                    isShowing = user != null && HLPermissions.check(HLPermissions.NOT_AVAILABLE_STATUS),
                    userIsAvailable = user?.isAvailable ?: false
                ),
                isTalsatraEnabled = signedIn && HLClient.hlGaldrClient.isEnterpriseTalsatraEnabled &&
                        TalsatraModuleManager.isTalsatraReady()
            )
        }
    }

    /**
     * Fetches the counters that live on the server.
     */
    private fun onSignedIn() {
        // The count is replaced, not added to, so a repeated sign-in does not double it.
        HLClient.getIncomingContactRequests().done { requests ->
            update { it.copy(incomingContactRequestCount = requests.size) }
        }
        // This value and the recent-chats observer both write unreadMessageCount, and whichever
        // arrives later wins.
        HLClient.getUnreadSessionMessageCount().done { count ->
            update { it.copy(unreadMessageCount = count) }
        }
        updateWorkspacesWorkboxesInfo()
    }

    /**
     * The drawer lists the workspaces only when there are several; each one other than the
     * current gets its unread count refreshed in the background.
     */
    private fun updateWorkspacesWorkboxesInfo() {
        val workspaces = HLClient.hlGaldrClient.authenticationManager.workspaces
        // With fewer than two workspaces nothing is queued.
        if (workspaces.size < 2) return
        val currentWorkspaceId = HLClient.workspaceId
        // With workspaces 1, 2 and 3 and current workspace 2, work is queued for 1 and 3. Null ids
        // are dropped, and REPLACE swaps out pending work of the same unique name.
        workspaces.mapNotNull { it.id }.filter { it != currentWorkspaceId }.forEach { id ->
            workManager.enqueueUniqueWork(
                UpdateWorkspaceWorkboxesInfoWorker.getUniqueName(id),
                ExistingWorkPolicy.REPLACE,
                UpdateWorkspaceWorkboxesInfoWorker.createRequest(id)
            )
        }
    }

    fun onPageSelected(page: Page) {
        // The page is stored first so that later refreshes keep the FAB in step with it.
        currentPage = page
        update { it.copy(isShowingFab = page == Page.CONTACTS) }
    }

    fun onUserUnreachable(name: String?, id: Int) {
        // A null name becomes an empty string. The message stays in the state until
        // userUnreachableMessageShown clears it.
        update { it.copy(userUnreachableMessage = UserUnreachableMessage(name.orEmpty(), id)) }
    }

    fun userUnreachableMessageShown() {
        update { it.copy(userUnreachableMessage = null) }
    }

    fun onUserRefreshed(event: RefreshUserEvent) {
        Timber.d("onUserRefreshed: $event")
        refreshState()
        if (event.isSuccess) onSignedIn()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUserPermissionsUpdatedEvent(event: UserPermissionsUpdatedEvent) {
        refreshState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEnterpriseUpdated(event: OnEnterpriseUpdatedEvent) {
        refreshState()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onTalsatraInitialized(event: TalsatraInitializedEvent) {
        refreshState()
    }

    /**
     * Every ContactRequestEvent reaches both this method and [onContactRequestRemoved], so each
     * counts only its own kind of incoming request.
     */
    @Subscribe
    fun onContactRequestAdded(event: ContactRequestEvent) {
        // Only incoming added-request events count; outgoing ones and other ContactRequestEvent
        // kinds are ignored.
        if (event is ContactRequestAddedEvent && event.direction == Direction.INCOMING) {
            update { it.copy(incomingContactRequestCount = it.incomingContactRequestCount + 1) }
        }
    }

    /**
     * Without a threadMode, EventBus calls these handlers on the posting thread, which is one
     * reason update() takes the lock.
     */
    @Subscribe
    fun onContactRequestRemoved(event: ContactRequestEvent) {
        if (event is ContactRequestRemovedEvent && event.direction == Direction.INCOMING) {
            // The count never goes below zero: a removal at 0 leaves it at 0.
            update { it.copy(incomingContactRequestCount = maxOf(0, it.incomingContactRequestCount - 1)) }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAuthenticationEvent(event: AuthenticationEvent) {
        refreshState()
        // The connecting indicator shows only while the status is AUTHENTICATING and clears on any
        // other status.
        update { it.copy(isShowingConnecting = event.authenticationStatus == AuthenticationStatus.AUTHENTICATING) }
        if (event.authenticationStatus == AuthenticationStatus.AUTHENTICATED) onSignedIn()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountInfoChanged(event: AccountInfoChangedEvent) {
        refreshState()
    }

    override fun onCleared() {
        super.onCleared()
        // Without these two calls, the EventBus and the chat manager's LiveData would keep
        // references to this ViewModel and keep delivering to it after it is cleared.
        EventBus.getDefault().unregister(this)
        HLClient.getGaldrChatManager().recentSessionChatsLiveData.removeObserver(recentChatsObserver)
    }
}
