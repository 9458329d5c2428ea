/*
 * Checks how WorkboxNetworkDataSourceImpl turns HLWorkboxClient promises into results and
 * exceptions. Each client is a reflective proxy that answers every call with an already settled
 * jdeferred promise. The promise is rejected with a BallyhooException in the error cases, or
 * resolved with a map shaped like a server reply in the parsing cases. thrownBy runs a suspending
 * call and returns what it threw, so one test can compare several mappings: the status and the
 * errorCode in the body pick the exception, and an unknown code passes through unchanged.
 */
package com.renvevex.lime.workbox

import com.renvevex.libballyhooj.exceptions.BallyhooException
import com.renvevex.lime.authentication.WorkboxTokenStore
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.workbox.data.NoActiveCallException
import com.renvevex.lime.workbox.data.WorkboxCallFullException
import com.renvevex.lime.workbox.data.WorkboxNetworkDataSourceImpl
import com.renvevex.lime.workbox.data.WorkboxNotEmptyException
import java.lang.reflect.Proxy
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.jdeferred2.impl.DeferredObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WorkboxNetworkErrorsTest {
    // A client whose every workbox request fails with the given server fault.
    private fun failingWith(fault: Throwable) = WorkboxNetworkDataSourceImpl(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HLWorkboxClient::class.java)) { _, _, _ ->
            DeferredObject<Any, Throwable, Void>().reject(fault).promise()
        } as HLWorkboxClient)

    private fun thrownBy(block: suspend () -> Unit): Throwable? = runBlocking {
        // Returns null when the block completes normally, which makes the class comparisons below
        // fail instead of throwing.
        try { block(); null } catch (e: Throwable) { e }
    }

    @Test
    fun serverFaultsBecomeTheWorkboxErrorsTheScreensShow() {
        // A token is stored for workbox 7 before the calls, all of which use that id.
        WorkboxTokenStore.storeToken(7, "token")
        val notEmpty = BallyhooException(400, """{"errorCode":"WORKBOX_NOT_EMPTY"}""")
        // Status 400 with WORKBOX_NOT_EMPTY maps to WorkboxNotEmptyException, 404 with an empty
        // body on the active-call request maps to NoActiveCallException, and 409 with CALL_FULL
        // maps to WorkboxCallFullException.
        assertEquals(WorkboxNotEmptyException::class.java, thrownBy { failingWith(notEmpty).closeWorkbox(7) }?.javaClass)
        assertEquals(NoActiveCallException::class.java, thrownBy { failingWith(BallyhooException(404, "")).getWorkboxActiveCall(7) }?.javaClass)
        assertEquals(WorkboxCallFullException::class.java,
            thrownBy { failingWith(BallyhooException(409, """{"errorCode":"CALL_FULL"}""")).workboxCreateSession(7) }?.javaClass)
        // A fault with another code reaches the caller unchanged.
        val other = BallyhooException(400, """{"errorCode":"SOMETHING_ELSE"}""")
        // assertSame checks that the very same instance is rethrown, not a wrapper or a copy.
        assertSame(other, thrownBy { failingWith(other).closeWorkbox(7) })
    }

    @Test
    fun aCallsWorkboxComesWithWhetherItWasMadeForTheCallAndItsOwner() = runBlocking {
        // The creator is a mutable map with a nested avatar map, shaped like the contact entries
        // in server replies.
        val ann = mutableMapOf<String, Any?>("id" to 3, "name" to "Ann", "username" to "ann", "favorite" to false, "avatar" to mutableMapOf<String, Any?>("url" to null))
        val workbox = mapOf("id" to 7, "last_active_at" to Date(1), "reported_at" to Date(1), "created_by" to ann, "unread_messages_count" to 0,
            "status" to "ASSIGNED", "participants" to emptyArray<Any>(), "guests" to emptyArray<Any>())
        val answer = mapOf("workbox" to workbox, "call" to mapOf("auto_created" to true, "owner_id" to 3))
        // getCurrentUserId returns 3 directly, and every other call resolves with the answer map.
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HLWorkboxClient::class.java)) { _, method, _ ->
            if (method.name == "getCurrentUserId") 3 else DeferredObject<Any, Throwable, Void>().resolve(answer).promise()
        } as HLWorkboxClient

        val info = WorkboxNetworkDataSourceImpl(client).getWorkboxByCallId("call-1")
        // The id 7 comes from the nested workbox map, while the auto-created flag and the owner id
        // come from the call map.
        assertEquals(Triple(7, true, 3), Triple(info.workbox.id, info.autoCreated, info.ownerId))
    }

    @Test
    fun aWorkspacesUnreadCountsAreReadFromTheServersKeys() = runBlocking {
        val answer = mapOf("total" to 3, "open" to 2, "closed" to 1, "unread_count_total" to 5, "unread_count_open" to 4,
            "unread_count_closed" to 1, "last_active_at" to Date(1))
        val client = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HLWorkboxClient::class.java)) { _, _, _ ->
            DeferredObject<Any, Throwable, Void>().resolve(answer).promise()
        } as HLWorkboxClient

        // open holds 2 and unread_count_open holds 4, so reading 4 shows that the unread field is
        // taken from the unread_count key.
        assertEquals(4, WorkboxNetworkDataSourceImpl(client).getWorkboxesInfo("ws-token").unreadCountOpen)
    }
}
