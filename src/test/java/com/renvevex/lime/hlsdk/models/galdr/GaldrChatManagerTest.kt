/*
 * Checks the galdr chat manager's recent-chat and message lists against FakeGaldrServer. Each test
 * signs a fresh HLGaldrClient in as user 7. setUp loads its recent chats as one chat, s1, holding
 * message m0 with no unread messages. Server pushes are played through the client's callbacks, and
 * the main looper is idled before LiveData values are read. Repositories built over the manager
 * get proxies that answer null to every call, where the test needs none of their data.
 */
package com.renvevex.lime.hlsdk.models.galdr

import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionChat
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.hlsdk.message.ChatMessageUi
import com.renvevex.lime.hlsdk.message.ResourceRepository
import com.renvevex.lime.hlsdk.message.galdr.GaldrChatDataSourceImpl
import com.renvevex.lime.hlsdk.message.galdr.GaldrLoadMessageRepository
import com.renvevex.lime.hlsdk.message.galdr.GaldrNetworkDataSource
import com.renvevex.lime.message.ChatDeleteRepository
import com.renvevex.lime.message.ChatDeletedEvent
import java.lang.reflect.Proxy
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class GaldrChatManagerTest {
    /**
     * A new client instead of HLClient's shared one, so chat state does not carry over between
     * tests.
     */
    private val client = HLGaldrClient()
    private val server = FakeGaldrServer()
    private val chats = client.galdrChatManager

    /**
     * A message in s1 from user `from`, with text "text <id>". Its time orders history, as the
     * merge test checks.
     */
    private fun message(id: String, time: Double, from: String = "8") =
        SessionMessage(id, "", "s1", time, from, "User $from", false, "text $id")

    @Before
    fun setUp() {
        signIn(client, server)
        val session = GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false)
        server.answers["sessionGetRecentChats"] =
            arrayOf(SessionChat(session, message("m0", 1.0), message("m0", 1.0), 0))
        chats.refreshRecentChats()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Throws unless exactly one recent chat is listed.
     */
    private fun recent() = chats.recentSessionChatsLiveData.value!!.single()

    @Test
    fun receivedMessageIsListedUnreadUntilRead() {
        val received = message("m1", 2.0)
        client.clientSessionMessageReceived(7, received)
        ShadowLooper.idleMainLooper()
        // m1 is listed in s1, raises unread to 1 and becomes the latest message.
        assertEquals(listOf("m1"), chats.getChatList("s1").value.map { it.id })
        assertEquals(1, recent().unreadMessageCount)
        assertEquals("m1", recent().latestMessage!!.id)

        chats.setLastReadMessage("s1", received)
        ShadowLooper.idleMainLooper()
        // Marking m1 read sends one batch flag call with s1, m1 twice and true, and unread drops
        // to 0.
        assertEquals(listOf("s1", "m1", "m1", true), server.args("sessionBatchSetMessageFlag"))
        assertEquals(0, recent().unreadMessageCount)
        assertTrue(chats.getChatList("s1").value.single().readFlag)
    }

    @Test
    fun chatDeletedJustBeforeAnotherChatsMessageStaysDeleted() {
        val chat = { id: String -> SessionChat(GaldrSession(id, "token-$id", arrayOf<User>(), Date(), false), message("m0", 1.0), message("m0", 1.0), 0) }
        server.answers["sessionGetRecentChats"] = arrayOf(chat("s1"), chat("s2"))
        chats.refreshRecentChats()
        ShadowLooper.idleMainLooper()
        // The delete of s1 and the message for s2 are both pushed before the looper runs, so their
        // work runs back to back. The s2 update must not bring s1 back.
        client.clientSessionChatDeleted(7, "s1", 8)
        client.clientSessionMessageReceived(7, SessionMessage("m1", "", "s2", 2.0, "8", "User 8", false, "text m1"))
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("s2"), chats.recentSessionChatsLiveData.value!!.map { it.id })
    }

    @Test
    fun loadedHistoryIsMergedByIdInTimeOrder() {
        // m3 is already listed before older history is loaded.
        client.clientSessionMessageReceived(7, message("m3", 3.0))
        server.answers["sessionGetMessageHistoryByDirection"] =
            arrayOf(message("m1", 1.0), message("m3", 3.0), message("m2", 2.0))
        chats.loadOlderMessages("s1", "m3")
        // History is asked for before m3. The answer repeats m3 and is out of order, yet the list
        // ends with each id once, sorted by time.
        assertEquals(listOf("s1", "m3", "before"), server.args("sessionGetMessageHistoryByDirection"))
        assertEquals(listOf("m1", "m2", "m3"), chats.getChatList("s1").value.map { it.id })
    }

    @Test
    fun twoMessagesSentBeforeTheServerEchoesThemShowOnceEach() {
        // Every call on this resource proxy returns null; the test reads only the message texts.
        val resources = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ResourceRepository::class.java)) { _, _, _ -> null }
        val repository = GaldrLoadMessageRepository("s1", "", arrayOf(), resources as ResourceRepository,
            GaldrChatDataSourceImpl(chats), chats)
        // Both sends happen before any server echo. Each pending message must keep its own entry
        // rather than replace the other.
        runBlocking {
            repository.addPendingMessagesAndUpdateChatList(null, "first")
            repository.addPendingMessagesAndUpdateChatList(null, "second")
        }
        assertEquals(listOf("first", "second"), repository.messages.value.map { (it as ChatMessageUi).chatMessage })
    }

    @Test
    fun deletedChatLeavesRecentsAndNamesTheDeleter() {
        // User 8 deleting s1 empties recents and records "8" as the deleter. Clearing it sets an
        // empty string.
        client.clientSessionChatDeleted(7, "s1", 8)
        ShadowLooper.idleMainLooper()
        assertTrue(chats.recentSessionChatsLiveData.value!!.isEmpty())
        assertEquals("8", chats.userIdWhoDeletedTheChat.value)
        chats.clearUserWhoDeletedTheChat()
        assertEquals("", chats.userIdWhoDeletedTheChat.value)
    }

    @Test
    fun theOpenChatHearsWhoDeletedItAndTheDeletersListDropsIt() {
        val network = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(GaldrNetworkDataSource::class.java)) { _, _, _ -> null }
        val repository = ChatDeleteRepository("s1", arrayOf(User(8, "Bo Brandt", "bo", null)), GaldrChatDataSourceImpl(chats),
            network as GaldrNetworkDataSource)
        // The immediate main dispatcher starts init at once, so the repository is listening before
        // the delete is pushed.
        CoroutineScope(Dispatchers.Main.immediate).launch { repository.init() }
        client.clientSessionChatDeleted(7, "s1", 8)
        ShadowLooper.idleMainLooper()
        // The deleter's id 8 is matched to the user list given to the repository, which yields the
        // name Bo Brandt.
        assertEquals(ChatDeletedEvent("Bo Brandt", currentChatDeleted = true), repository.chatDeletedEvent.value)

        // Reloads s1 for the second part, where this device deletes the chat itself.
        setUp()
        client.deleteSessionChat("s1")
        ShadowLooper.idleMainLooper()
        assertTrue(chats.recentSessionChatsLiveData.value!!.isEmpty())
        // A chat the user deleted leaves no deleter id.
        assertEquals("", chats.userIdWhoDeletedTheChat.value)
    }
}
