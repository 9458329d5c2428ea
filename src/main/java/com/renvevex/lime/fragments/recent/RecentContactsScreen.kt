/*
 * Builds the recent calls screen from a RecentContactsViewModel. The stateful RecentContactsScreen
 * collects the ViewModel's flows, acts on each one-shot event (toast, snackbar, navigation,
 * dialog), and then reports it back through the matching ViewModel method so the ViewModel can
 * clear it. It then hands the current screen state and a shared SnackbarHostState to the stateless
 * overload. The overload picks a layout by state type and draws a pull-to-refresh list of
 * RecentCallItem rows. Clicks and refreshes go back to the ViewModel as callbacks.
 */
package com.renvevex.lime.fragments.recent

import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.RecentCall
import com.renvevex.libballyhooj.model.Callable.CallableType
import com.renvevex.lime.R
import com.renvevex.lime.controllers.PostCallActivity
import com.renvevex.lime.controllers.SendInviteToCallActivity
import com.renvevex.lime.controllers.session.ConnectingToCallRolloverActivity
import com.renvevex.lime.fragments.recent.RecentContactsViewModel.DetailActivity
import com.renvevex.lime.fragments.recent.RecentContactsViewModel.GroupCallActivity
import com.renvevex.lime.fragments.recent.RecentContactsViewModel.InviteActivity
import com.renvevex.lime.fragments.recent.RecentContactsViewModel.OutgoingCallActivity
import com.renvevex.lime.fragments.recent.RecentContactsViewModel.ResourceMessage
import com.renvevex.lime.fragments.recent.RecentContactsViewModel.ResourceMessageWithAction
import com.renvevex.lime.hlsdk.core.ui.util.toFormattedString
import com.renvevex.lime.misc.IntentUtils
import kotlinx.coroutines.launch

/**
 * The entry point for the recent calls screen.
 *
 * Handles rendering UI elements and responding to ViewModel events.
 *
 * See also [RecentContactsScreen] which is a stateless composable.
 */
@Composable
fun RecentContactsScreen(viewModel: RecentContactsViewModel) {
    // Each flow is collected only while the lifecycle is at least STARTED, and every emission
    // recomposes this function.
    val snackbarMessages by viewModel.snackbarMessages.collectAsStateWithLifecycle()
    val toastMessages by viewModel.toastMessages.collectAsStateWithLifecycle()
    val navigateToEvent by viewModel.navigateTo.collectAsStateWithLifecycle()
    val openInviteDialogContact by viewModel.openInviteDialog.collectAsStateWithLifecycle()
    val openUnreachableUserDialogContact by viewModel.openUnreachableDialog.collectAsStateWithLifecycle()

    // Only the head of the toast queue is shown on each pass, and it is then reported as shown. A
    // second queued toast appears only on a later recomposition with an updated list.
    if (toastMessages.isNotEmpty()) {
        val context = LocalContext.current
        val message = toastMessages.first()
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        viewModel.setToastMessageShown(message)
    }

    // After starting the activity, the event is passed to onNavigationCompleted. While navigateTo
    // stays non-null, every recomposition would rebuild the intent and start the activity again.
    navigateToEvent?.let {
        val context = LocalContext.current
        val intent = when (it) {
            is OutgoingCallActivity -> {
                val callable = it.callable
                // The id is sent as a string, and a missing name or avatar URL is sent as an empty
                // string.
                IntentUtils.getOutgoingCallContactIntent(
                    context,
                    callable.id.toString(),
                    callable.name ?: "",
                    callable.avatarUrl ?: ""
                )
            }

            is GroupCallActivity -> {
                // Opens the event's URI with ACTION_VIEW, but the explicit class sends it only to
                // ConnectingToCallRolloverActivity.
                Intent(Intent.ACTION_VIEW, it.uri, context, ConnectingToCallRolloverActivity::class.java)
            }
            // InviteActivity is matched by equality, not by type, because it carries no data.
            InviteActivity -> SendInviteToCallActivity.createIntent(context)
            is DetailActivity -> {
                // Detail navigation sends only the recent call's callId to the post-call screen.
                PostCallActivity.createIntentFromRecents(context, it.recentCall.callId)
            }
        }
        context.startActivity(intent)
        viewModel.onNavigationCompleted()
    }

    // The dialog stays composed while the ViewModel holds a contact. Confirming invites that
    // contact, and dismissing asks the ViewModel to clear it.
    openUnreachableUserDialogContact?.let {
        val topOfMessageString = stringResource(R.string.message_unreachable_top)
        val bottomOfMessageString = stringResource(R.string.message_unreachable_bottom)

        HLAlertDialog(
            onDismissRequest = { viewModel.dismissUnreachableDialog() },
            onConfirmation = { viewModel.inviteUnreachableUser(it) },
            dialogTitle = stringResource(R.string.send_invitation),
            dialogText = {
                Column {
                    Text(topOfMessageString)
                    // The contact's name goes in bold at 16sp between the top and bottom strings.
                    // A null name leaves an empty bold line.
                    Text(fontSize = 16.sp, text = buildAnnotatedString {
                        withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                            append(it.name ?: "")
                        }
                    })
                    Text(bottomOfMessageString)
                }
            },
            okButtonText = stringResource(R.string.send),
        )
    }

    // The dialog text puts the contact's name into the invite string, using an empty string when
    // the name is null.
    openInviteDialogContact?.let {
        HLAlertDialog(
            onDismissRequest = { viewModel.dismissInviteDialog() },
            onConfirmation = { viewModel.sendInvite(openInviteDialogContact!!) },
            dialogTitle = stringResource(R.string.send_invitation),
            dialogText = stringResource(R.string.invite_user_to_join_call, it.name ?: ""),
            okButtonText = stringResource(R.string.send),
        )
    }

    // Remembered so the same host survives recomposition. It is also passed to the Scaffold below,
    // which is where the snackbars actually render.
    val snackbarHostState = remember { SnackbarHostState() }
    // Like toasts, only the first queued snackbar message is handled on each pass.
    if (snackbarMessages.isNotEmpty()) {
        val message = snackbarMessages.first()
        val messageString = stringResource(message.messageId)
        // actionString is non-null only for ResourceMessageWithAction with a non-null actionId, so
        // a plain ResourceMessage shows no action button.
        val actionString = (message as? ResourceMessageWithAction)?.actionId?.let {
            stringResource(it)
        }
        // The effect restarts when the first queued message changes, even to one with the same
        // id. The strings are resolved above because stringResource cannot be called inside the
        // coroutine.
        LaunchedEffect(message) {
            when (message) {
                is ResourceMessage -> {
                    // showSnackbar suspends until the snackbar times out or is dismissed, so the
                    // message is marked shown only after it leaves the screen.
                    snackbarHostState.showSnackbar(
                        messageString,
                        duration = SnackbarDuration.Short
                    )
                    viewModel.setSnackbarMessageShown(message)
                }
                is ResourceMessageWithAction -> {
                    val result = snackbarHostState.showSnackbar(
                        messageString,
                        actionLabel = actionString,
                        duration = SnackbarDuration.Short
                    )
                    // The action runs only when the user taps the action label. A timeout or
                    // swipe-dismiss skips it but still marks the message shown.
                    if (result == SnackbarResult.ActionPerformed) {
                        message.action.invoke()
                    }
                    viewModel.setSnackbarMessageShown(message)

                }

                else -> {
                    // Any other message subtype is marked shown without being displayed, so it
                    // cannot block the queue.
                    viewModel.setSnackbarMessageShown(message)
                }
            }
        }
    }
    val state by viewModel.state.collectAsStateWithLifecycle()
    // Both the details icon and a long press go to onItemLongClick. Pull-to-refresh calls refresh.
    RecentContactsScreen(
        state = state,
        snackbarHostState = snackbarHostState,
        onItemDetailsClick = viewModel::onItemLongClick,
        onItemClick = viewModel::onItemClick,
        onItemLongClick = viewModel::onItemLongClick,
        onRefresh = viewModel::refresh,
    )
}

/**
 * Maps the state to a layout: NetworkUnavailable shows the offline caption, EmptyRecentContact
 * shows an empty box with 16dp top padding, and RecentContacts shows the list. Any other state
 * draws nothing.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RecentContactsScreen(
    state: RecentContactsViewModel.RecentContactsState,
    snackbarHostState: SnackbarHostState,
    onItemDetailsClick: (RecentCall) -> Unit = {},
    onItemClick: (RecentCall) -> Unit,
    onItemLongClick: (RecentCall) -> Unit,
    onRefresh: () -> Unit = {},
) {
    when (state) {
        is RecentContactsViewModel.NetworkUnavailable -> OfflineCaption()
        RecentContactsViewModel.EmptyRecentContact -> Box(modifier = Modifier.padding(top = 16.dp))
        is RecentContactsViewModel.RecentContacts -> {
            val data = state.data
            // isRefreshing drives the pull-to-refresh indicator, so it stays visible until the
            // ViewModel emits a state with the flag cleared.
            val refreshing = state.isRefreshing
            val listState = rememberLazyListState()
            val coroutineScope = rememberCoroutineScope()
            // Scroll back to the top whenever the list size or its first item changes
            LaunchedEffect(data.size, data[0]) {
                // scrollToItem jumps straight to the first item with no animation, using a scope
                // that lasts as long as this branch stays composed.
                coroutineScope.launch {
                    listState.scrollToItem(0)
                }
            }
            val pullToRefreshState = rememberPullToRefreshState()
            // Zero content insets stop the Scaffold from adding system-bar padding, so
            // innerPadding adds no offset unless the Scaffold itself needs one.
            Scaffold(
                snackbarHost = { SnackbarHost(snackbarHostState) },
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { innerPadding ->
                PullToRefreshBox(
                    isRefreshing = refreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier.padding(innerPadding),
                    state = pullToRefreshState
                ) {
                    LazyColumn(
                        Modifier.background(MaterialTheme.colorScheme.surface).fillMaxWidth(),
                        listState,
                        contentPadding = PaddingValues(bottom = 16.dp),
                    ) {
                        // Rows are addressed by position with no stable key, so each slot reads
                        // data[it] from the current list.
                        items(data.size) {
                            val item = data[it]
                            // A callable with a null type is treated as a contact. It counts as a
                            // group call only when the type is ON_CALL_GROUP.
                            val type = item.callable.type ?: CallableType.CONTACT
                            // The details icon needs both the permission flag and a non-empty
                            // callId. For example, a call with callId "" shows no icon even with
                            // the permission.
                            RecentCallItem(
                                isOutgoing = item.isOutgoing,
                                isGroupCall = (type == CallableType.ON_CALL_GROUP),
                                isSuccessful = item.isSuccessful,
                                showDetailsIcon = state.hasTagAndNotePermissionsUtil
                                        && !item.callId.isNullOrEmpty(),
                                avatarUrl = item.callable?.avatarUrl,
                                name = item.callable.name.let {
                                    // The anonymous label is used only for a CONTACT-typed
                                    // callable that is flagged anonymous and has a null or empty
                                    // name. An anonymous contact named "Sam" still shows "Sam".
                                    // The cast assumes CONTACT callables are BriefContact.
                                    if (((type == CallableType.CONTACT) && (item.callable as BriefContact).isAnonymous) && it.isNullOrEmpty()) {
                                        stringResource(R.string.anonymous)
                                    } else {
                                        it ?: ""
                                    }
                                },
                                onClick = { onItemClick.invoke(item) },
                                onLongClick = { onItemLongClick.invoke(item) },
                                onDetailsClick = { onItemDetailsClick.invoke(item) },
                                isReachable = item.callable.isReachable,
                                callTime = item.startTime.toFormattedString(),
                            )
                        }
                    }
                }
            }

        }
        else -> {}
    }

}
