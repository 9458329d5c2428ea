/*
 * Tests the state that AppMainScreenViewModel exposes: the permission flags for the messages tab
 * and contact management, the incoming contact request count and the unread messages badge. setUp
 * builds the view model from the Robolectric application, a reflective proxy for WorkboxRepository
 * and a WorkManagerImpl. Each test changes shared singletons such as HLPermissions or HLClient's
 * Galdr client and chat manager. It then reads uiState through state(), which idles the main
 * looper first so that work posted to the main thread has run. tearDown puts those singletons back
 * and takes the view model off the default EventBus, so the next test starts from the same empty
 * state.
 */
package com.renvevex.lime.viewmodels

import android.app.Application
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionChat
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestEvent
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent
import com.renvevex.lime.hlsdk.models.Direction
import com.renvevex.lime.hlsdk.models.HLPermissions
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent
import com.renvevex.lime.workbox.WorkboxRepository
import java.lang.reflect.Proxy
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppMainScreenViewModelTest {
    private lateinit var viewModel: AppMainScreenViewModel

    @Before
    fun setUp() {
        // Any proxy method other than the two named below throws, so a new repository call made by
        // the view model shows up as a failing test and not as a silent null.
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Only the two flows the view model reads are answered.
        val repository = Proxy.newProxyInstance(WorkboxRepository::class.java.classLoader, arrayOf(WorkboxRepository::class.java)) { _, method, _ ->
            when (method.name) {
                "getUnreadMessageCount" -> flowOf(0)
                "getWorkspacesWorkboxesInfo" -> MutableStateFlow(emptyMap<Int, Any>())
                else -> throw UnsupportedOperationException(method.name)
            }
        } as WorkboxRepository
        // The executor and the task executor are empty lambdas, so work the view model enqueues is
        // accepted but never runs during the test.
        viewModel = AppMainScreenViewModel(context, repository,
            WorkManagerImpl(context, Configuration.Builder().setExecutor {}.setTaskExecutor {}.build()))
    }

    @After
    fun tearDown() {
        // Permissions live in a process-wide object, so those enabled by one test would otherwise
        // still hold in the next.
        HLPermissions.reset()
        // The default bus is process-wide, so a subscriber left on it would also receive events
        // posted by later tests.
        EventBus.getDefault().unregister(viewModel)
        // The recent chats LiveData is cast to MutableLiveData only so it can be emptied; chats
        // loaded by the badge test would otherwise feed the unread count of later tests.
        HLClient.hlGaldrClient.shutdown()
        (HLClient.getGaldrChatManager().recentSessionChatsLiveData as MutableLiveData).value = emptyList()
    }

    private fun state(): AppMainScreenUiState {
        // Idling runs the queued main-thread work, so values the view model posts are visible; the
        // !! fails the test if no state has been set yet.
        shadowOf(Looper.getMainLooper()).idle()
        return viewModel.uiState.value!!
    }

    @Test
    fun permissionsDecideTheMessagesTabAndContactManagement() {
        // With no permission enabled, both flags start false.
        assertFalse(state().isShowingMessages)
        assertFalse(state().canManageContacts)
        HLPermissions.enable(HLPermissions.ENABLE_OOC_MESSAGING)
        HLPermissions.enable(HLPermissions.MANAGE_CONTACTS)
        // The handler is called directly instead of through the bus; the assertions after it show
        // that the state follows the enabled permissions once the handler has run.
        viewModel.onUserPermissionsUpdatedEvent(UserPermissionsUpdatedEvent())
        assertTrue(state().isShowingMessages)
        assertTrue(state().canManageContacts)
    }

    @Test
    fun onlyIncomingRequestsCountAndTheCountNeverGoesBelowZero() {
        // Every ContactRequestEvent reaches both subscriber methods, as the bus index registers them.
        fun post(event: ContactRequestEvent) {
            // Calling both handlers for every event means each must ignore the subclass it does
            // not handle; otherwise an added event would also be counted as removed.
            viewModel.onContactRequestAdded(event); viewModel.onContactRequestRemoved(event)
        }
        post(ContactRequestAddedEvent(null, Direction.INCOMING))
        post(ContactRequestAddedEvent(null, Direction.OUTGOING))
        assertEquals(1, state().incomingContactRequestCount)
        // Trace: an incoming add gives 1 and the outgoing add leaves it at 1; the first incoming
        // removal takes it to 0, and the second holds it at 0 instead of -1.
        post(ContactRequestRemovedEvent(null, Direction.INCOMING))
        post(ContactRequestRemovedEvent(null, Direction.INCOMING))
        assertEquals(0, state().incomingContactRequestCount)
    }

    @Test
    fun messagesBadgeCountsAMessageAsItArrivesAndNoMoreOnceRead() {
        // The fake server is signed into the shared client, and its answers map supplies the reply
        // for each named call.
        val server = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, server)
        fun message(id: String, time: Double) = SessionMessage(id, "", "s1", time, "8", "User 8", false, "text $id")
        // Both message slots of the chat hold m0 at time 1.0 and the last argument is 0; with this
        // chat loaded, the badge reads 0.
        server.answers["sessionGetRecentChats"] = arrayOf(SessionChat(
            GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false), message("m0", 1.0), message("m0", 1.0), 0))
        HLClient.getGaldrChatManager().refreshRecentChats()
        assertEquals(0, state().unreadMessageCount)

        val received = message("m1", 2.0)
        // m1, at time 2.0, is newer than m0, so delivering it through the client's received hook
        // raises the badge to 1; marking it as last read in session s1 brings the badge back to 0.
        HLClient.hlGaldrClient.clientSessionMessageReceived(7, received)
        assertEquals(1, state().unreadMessageCount)
        HLClient.getGaldrChatManager().setLastReadMessage("s1", received)
        assertEquals(0, state().unreadMessageCount)
    }
}
