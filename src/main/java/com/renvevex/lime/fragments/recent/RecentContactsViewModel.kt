/*
 * Turns the current user's recent calls into screen state and turns taps on those calls into
 * navigation targets, dialogs and messages, all exposed as StateFlows. invalidate rebuilds the
 * state from network availability, disclaimer acceptance and the recent-call list. It runs at
 * construction, on each connectivity change and on every RecentCallsRefreshedEvent. One-shot
 * outputs (navigation, dialogs, snackbar and toast lists) keep their value until the UI calls the
 * matching completed, shown or dismiss method. The listener and EventBus registrations made in
 * init are undone in onCleared.
 */
package com.renvevex.lime.fragments.recent

import android.net.Uri
import androidx.annotation.StringRes
import androidx.lifecycle.ViewModel
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.Group
import com.renvevex.libballyhooj.client.models.RecentCall
import com.renvevex.libballyhooj.model.Callable
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall
import com.renvevex.lime.hlsdk.client.model.JoinActiveSessionCall
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager
import com.renvevex.lime.misc.CallableUtils
import com.renvevex.lime.services.HLInCallService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jdeferred2.DoneCallback
import org.jdeferred2.FailCallback
import timber.log.Timber
import java.io.Serializable

class RecentContactsViewModel : ViewModel(), NetworkAndInternetStateManager.OnConnectivityListener {
    sealed interface NavigateTo

    data class DetailActivity(val recentCall: RecentCall) : NavigateTo

    /**
     * Holds at most one pending destination, and a new one replaces any that was not consumed.
     * StateFlow skips equal values, so setting an equal DetailActivity again before
     * onNavigationCompleted clears it emits nothing.
     */
    private val _navigateTo = MutableStateFlow<NavigateTo?>(null)
    val navigateTo = _navigateTo.asStateFlow()

    data class GroupCallActivity(val uri: Uri) : NavigateTo

    /**
     * A non-null value means the unreachable dialog should show for that callable, and null means
     * hidden; openInviteDialog below follows the same rule.
     */
    private val _openUnreachableDialog = MutableStateFlow<Callable<*>?>(null)
    val openUnreachableDialog = _openUnreachableDialog.asStateFlow()

    data class OutgoingCallActivity(val callable: Callable<Serializable>) : NavigateTo

    private val _openInviteDialog = MutableStateFlow<Callable<*>?>(null)
    val openInviteDialog = _openInviteDialog.asStateFlow()

    sealed interface SnackMessage {
        val messageId: Int
    }

    data class ResourceMessage(
        @StringRes override val messageId: Int
    ) : SnackMessage

    data class ResourceMessageWithAction(
        @StringRes override val messageId: Int,
        @StringRes val actionId: Int,
        val action: () -> Unit
    ) : SnackMessage

    /**
     * Works as a queue: showSnackbarMessage appends and setSnackbarMessageShown removes every
     * equal entry. Two queued ResourceMessage(R.string.network_unavailable_action) values are
     * therefore both cleared by one call.
     */
    private val _snackbarMessages = MutableStateFlow(emptyList<SnackMessage>())
    val snackbarMessages = _snackbarMessages.asStateFlow()

    /**
     * Toasts are queued by string id with the same append and remove-all-equal rule as snackbars.
     */
    private val _toastMessages = MutableStateFlow(emptyList<Int>())
    val toastMessages = _toastMessages.asStateFlow()

    sealed interface RecentContactsState

    data class RecentContacts(
        val data: List<RecentCall>,
        val isRefreshing: Boolean = false,
        val hasTagAndNotePermissionsUtil: Boolean = false
    ) : RecentContactsState

    data object EmptyRecentContact : RecentContactsState

    data object NetworkUnavailable : RecentContactsState

    /**
     * The state starts as EmptyRecentContact and is replaced straight away by the invalidate call
     * in init.
     */
    private val _state = MutableStateFlow<RecentContactsState>(EmptyRecentContact)
    val state = _state.asStateFlow()

    init {
        invalidate()
        NetworkAndInternetStateManager.registerForConnectivityListener(this)
        EventBus.getDefault().register(this)
    }

    @Subscribe
    fun onRecentCallsRefreshed(event: RecentCallsRefreshedEvent) {
        Timber.d("onRecentCallsRefreshed: $event")
        invalidate()
    }

    override fun onConnectivityRestored() {
        invalidate()
    }

    override fun onConnectivityLost() {
        invalidate()
    }

    /**
     * Checked in order: no network gives NetworkUnavailable, an unaccepted disclaimer or an empty
     * list gives EmptyRecentContact, and anything else gives RecentContacts. That new
     * RecentContacts uses the default isRefreshing = false, so every invalidate also ends a
     * refresh indicator.
     */
    private fun invalidate() {
        if(NetworkAndInternetStateManager.networkAvailable) {
            if(HLClient.isDisclaimerAccepted()) {
                val hasPermissions = HLPermissions.check("add_tag_and_note")

                val list = HLClient.currentUser.recentCalls
                if(list.isEmpty()) _state.value = EmptyRecentContact
                else _state.value = RecentContacts(data = list, hasTagAndNotePermissionsUtil = hasPermissions)
            }
            else _state.value = EmptyRecentContact
        }else {
            _state.value = NetworkUnavailable
        }
    }

    override fun onCleared() {
        super.onCleared()

        // Both registrations hold this instance, so skipping them would keep callbacks reaching a
        // cleared ViewModel.
        NetworkAndInternetStateManager.unRegisterForConnectivityListener(this)
        EventBus.getDefault().unregister(this)
    }

    /**
     * Taps on items with no callable or no id are ignored, and taps on inactive contacts are
     * ignored without any message.
     */
    fun onItemClick(item: RecentCall) {
        val callable = item.callable ?: return
        if(callable.id == null) return

        // Assumes that every CONTACT-typed callable is a BriefContact; the casts here and in
        // callCallable rely on this.
        if (item.callable.type === Callable.CallableType.CONTACT && !(callable as BriefContact).isActive) {
            return
        }

        if (item.callable.type === Callable.CallableType.CONTACT && (callable as BriefContact).isAnonymous) {
            if(HLClient.currentUser.hasHelpSpace())
                // The invite action is offered only when the user has a help space; otherwise the
                // message has no action.
                showSnackbarMessage(ResourceMessageWithAction(R.string.CANNOT_CALL_ANONYMOUS_USERS, R.string.send_invitation, this::openInviteActivity))
            else
                showSnackbarMessage(ResourceMessage(R.string.CANNOT_CALL_ANONYMOUS_USERS))

            return
        }

        callCallable(callable, item.contactToken)
    }

    /**
     * The order matters: network comes first, and during an active video call an invite dialog
     * opens instead of a second call starting. Only after both checks are callables without a type
     * or id dropped.
     */
    private fun callCallable(callable: Callable<Serializable>, contactToken: String?) {
        if(!NetworkAndInternetStateManager.networkAvailable) {
            showSnackbarMessage(ResourceMessage(R.string.network_unavailable_action))
            return
        }

        if (HLGssVideoManager.isInCall) {
            openInviteDialog(callable)
            return
        }

        if(callable.type == null || callable.id == null) return

        when (callable.type) {
            Callable.CallableType.CONTACT -> {
                // A contact is called when it is reachable or when the user has no default
                // enterprise. For example, an unreachable contact with an enterprise set goes to
                // the unreachable dialog instead. The outgoing-call screen is requested before
                // HLClient.startCall runs.
                if (callable.isReachable || HLClient.currentUser.defaultEnterprise == null) {
                    startOutgoingCallActivity(callable)
                    HLClient.startCall(
                        call = HLSimpleCall(
                            callable as BriefContact,
                            contactToken,
                            true,
                        ),
                        inCallServiceClass = HLInCallService::class.java,
                        autoEnableAudioPlusMode = false
                    )
                } else {
                    openUnreachableDialog(callable as BriefContact)
                }
            }

            Callable.CallableType.ON_CALL_GROUP -> {
                // The group call's parameters travel only as query parameters on a Uri with no
                // scheme or path. The enterprise name comes from HLClient, not from the group.
                val uri: Uri = Uri.Builder()
                    .appendQueryParameter(
                        "enterprise_id",
                        (callable as Group).enterpriseId.toString()
                    )
                    .appendQueryParameter("group_id", callable.id.toString())
                    .appendQueryParameter("group_name", callable.name)
                    .appendQueryParameter(
                        "enterprise_name",
                        HLClient.getEnterpriseName()
                    )
                    .build()

                startGroupCallActivity(uri)
            }

            else -> {}
        }
    }

    /**
     * A long click opens details only with the add_tag_and_note permission and a non-empty callId;
     * otherwise nothing happens. A missing network shows a snackbar first.
     */
    fun onItemLongClick(recentCall: RecentCall) {
        if(!NetworkAndInternetStateManager.networkAvailable) {
            showSnackbarMessage(ResourceMessage(R.string.network_unavailable_action))
            return
        }

        if(HLPermissions.check("add_tag_and_note") && recentCall.callId?.isNotEmpty() == true) {
            startDetailActivity(recentCall)
        }
    }

    private fun startDetailActivity(recentCall: RecentCall) {
        _navigateTo.value = DetailActivity(recentCall)
    }

    private fun startOutgoingCallActivity(callable: Callable<Serializable>) {
        _navigateTo.value = OutgoingCallActivity(callable)
    }

    data object InviteActivity : NavigateTo

    private fun openInviteActivity(){
        _navigateTo.value = InviteActivity
    }

    private fun showSnackbarMessage(message: SnackMessage) {
        _snackbarMessages.update { it + message }
    }

    fun setSnackbarMessageShown(message: SnackMessage) {
        _snackbarMessages.update { it.filterNot { it== message } }
    }

    private fun openInviteDialog(callable: Callable<*>) {
        _openInviteDialog.value = callable
    }

    fun dismissInviteDialog() {
        _openInviteDialog.value = null
    }

    private fun openUnreachableDialog(contact: Callable<*>) {
        _openUnreachableDialog.value = contact
    }

    fun dismissUnreachableDialog() {
        _openUnreachableDialog.value = null
    }

    /**
     * The dialog closes right after CallableUtils.sendInvite is called, whatever the send returns.
     */
    fun sendInvite(callable: Callable<*>) {
        CallableUtils.sendInvite(callable)
        dismissInviteDialog()
    }

    private fun startGroupCallActivity(uri: Uri) {
        _navigateTo.value = GroupCallActivity(uri)
    }

    /**
     * Only Int ids are accepted. The dialog is dismissed at once, before the invite promise
     * settles. On success a toast is queued and the returned session is joined as a call; on
     * failure a snackbar is queued.
     */
    fun inviteUnreachableUser(unreachableCallable: Callable<*>) {
        if(unreachableCallable.id == null || unreachableCallable.id !is Int) return

        HLClient.sendContactInvite(unreachableCallable.id as Int)
            .done { session ->
                showToastMessage(R.string.invitation_sent_successfully)
                HLClient.startCall(
                    call = JoinActiveSessionCall(session),
                    inCallServiceClass = HLInCallService::class.java
                )
            }
            .fail { e ->
                showSnackbarMessage(ResourceMessage(R.string.SEND_CONTACT_INVITE_ERROR_MESSAGE))
            }
        dismissUnreachableDialog()
    }

    private fun showToastMessage(@StringRes toastMessage: Int) {
        _toastMessages.update { it + toastMessage }
    }

    fun setToastMessageShown(@StringRes toastMessage: Int) {
        _toastMessages.update { it.filterNot { it== toastMessage } }
    }

    fun onNavigationCompleted() {
        _navigateTo.value = null
    }

    /**
     * Acts only when the state is RecentContacts. The started flag is set inside the update
     * lambda, so it reflects the state the update actually replaced, and the fetch starts only
     * after isRefreshing is set to true.
     */
    fun refresh() {
        var started = false
        _state.update { state ->
            started = state is RecentContacts
            when(state){
                is RecentContacts ->{
                    state.copy(isRefreshing = true)
                }else -> state
            }
        }
        if(started) doRefresh()
    }

    /**
     * Clears only the refreshing flag and leaves other states untouched; the invalidate that
     * follows rebuilds the list anyway.
     */
    private fun onRefreshed() {
        _state.update { state ->
            when(state){
                is RecentContacts->{
                    state.copy(isRefreshing = false)
                }else -> state
            }
        }
    }

    /**
     * Success and failure take the same path: clear the flag, then rebuild from
     * HLClient.currentUser.recentCalls. A failure is only logged, so the previous list stays on
     * screen.
     */
    private fun doRefresh() {
        HLClient.getRecentCalls()
            .then(DoneCallback {
                onRefreshed()
                invalidate()
            }, FailCallback { t ->
                Timber.e(t)
                onRefreshed()
                invalidate()
            })
    }
}
