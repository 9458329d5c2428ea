/*
 * Runs one message search against a fake Galdr server through the shared HLClient, then checks the
 * query sent, the row built from the answer and the selection made from it. The recent chats are
 * loaded first, and the main looper is idled, so session s1 and its users are known when the
 * search result arrives. The search answer comes back through the client's executor, so the test
 * polls for it.
 */
package com.renvevex.lime.viewmodels

import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.PaginatedResult
import com.renvevex.libballyhooj.client.models.SessionChat
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** Search messages: a found message is listed under its chat's other user, and choosing it selects it to be opened. */
@RunWith(RobolectricTestRunner::class)
class SearchMessagesViewModelTest {

    @After
    fun tearDown() = HLClient.hlGaldrClient.shutdown()

    @Test
    fun aFoundMessageIsListedUnderItsChatAndChoosingItSelectsIt() {
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        val message = SessionMessage("m3", "", "s1", 90.0, "40", "Bo Park", false, "Send me the invoice number")
        val session = GaldrSession("s1", "token-s1", arrayOf(User(7, "Me", "me", Avatar()), User(40, "Bo Park", "bo", Avatar())), Date(), false)
        galdr.answers["sessionGetRecentChats"] = arrayOf(SessionChat(session, message, message, 0))
        HLClient.getGaldrChatManager().refreshRecentChats()
        ShadowLooper.idleMainLooper()
        // The paginated answer holds only this message; its other numbers are not checked here.
        galdr.answers["sessionSearchMessages"] = PaginatedResult(listOf(message), 1, 20, 1, 1)
        val viewModel = SearchMessagesViewModel()

        viewModel.searchMessages("invoice")
        // the answer reaches the main thread through the client's executor
        repeat(100) { if (viewModel.searchedMessages.value == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }

        // Index 1 of the recorded arguments holds the search text.
        assertEquals("invoice", galdr.args("sessionSearchMessages")[1])
        val row = viewModel.searchedMessages.value!!.single()
        // The group name is that of user 40 in session s1, who is also the message's sender.
        assertEquals(listOf("Bo Park", "Send me the invoice number"), listOf(row.groupName, row.message))
        // onSelected puts the message into uiState as selectedMessage, which is read back without
        // waiting.
        row.onSelected()
        assertEquals("m3", viewModel.uiState.value!!.selectedMessage!!.id)
    }
}
