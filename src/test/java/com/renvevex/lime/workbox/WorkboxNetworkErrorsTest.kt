package com.renvevex.lime.workbox

import com.renvevex.libballyhooj.exceptions.BallyhooException
import com.renvevex.lime.authentication.WorkboxTokenStore
import com.renvevex.lime.hlsdk.client.workbox.HLWorkboxClient
import com.renvevex.lime.workbox.data.NoActiveCallException
import com.renvevex.lime.workbox.data.WorkboxCallFullException
import com.renvevex.lime.workbox.data.WorkboxNetworkDataSourceImpl
import com.renvevex.lime.workbox.data.WorkboxNotEmptyException
import java.lang.reflect.Proxy
import kotlinx.coroutines.runBlocking
import org.jdeferred2.impl.DeferredObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test

class WorkboxNetworkErrorsTest {
    // A client whose every workbox request fails with the given server fault.
    private fun failingWith(fault: Throwable) = WorkboxNetworkDataSourceImpl(
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HLWorkboxClient::class.java)) { _, _, _ ->
            DeferredObject<Any, Throwable, Void>().reject(fault).promise()
        } as HLWorkboxClient)

    private fun thrownBy(block: suspend () -> Unit): Throwable? = runBlocking {
        try { block(); null } catch (e: Throwable) { e }
    }

    @Test
    fun serverFaultsBecomeTheWorkboxErrorsTheScreensShow() {
        WorkboxTokenStore.storeToken(7, "token")
        val notEmpty = BallyhooException(400, """{"errorCode":"WORKBOX_NOT_EMPTY"}""")
        assertEquals(WorkboxNotEmptyException::class.java, thrownBy { failingWith(notEmpty).closeWorkbox(7) }?.javaClass)
        assertEquals(NoActiveCallException::class.java, thrownBy { failingWith(BallyhooException(404, "")).getWorkboxActiveCall(7) }?.javaClass)
        assertEquals(WorkboxCallFullException::class.java,
            thrownBy { failingWith(BallyhooException(409, """{"errorCode":"CALL_FULL"}""")).workboxCreateSession(7) }?.javaClass)
        // A fault with another code reaches the caller unchanged.
        val other = BallyhooException(400, """{"errorCode":"SOMETHING_ELSE"}""")
        assertSame(other, thrownBy { failingWith(other).closeWorkbox(7) })
    }
}
