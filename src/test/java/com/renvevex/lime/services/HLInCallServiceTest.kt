/*
 * Sets up an outgoing call against a FakeGaldrServer that has canned answers for the contact
 * lookup, the session creation and the video request. The call is started through the client
 * state, and HLInCallService is created afterwards. A decline with the CALL_BUSY code for session
 * s1 and request r1 must then show a toast naming the callee.
 */
package com.renvevex.lime.services

import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.GssSessionAuth
import com.renvevex.libballyhooj.client.models.RequestInfo
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent
import com.renvevex.lime.hlsdk.models.galdr.signIn
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** A call that went on minimised (its outgoing screen gone, the in-call service running) hears of the callee's answer. */
@RunWith(HLInCallServiceTest.InCallServiceHostRunner::class)
@Config(application = LimeApp::class)
class HLInCallServiceTest {

    @Test
    fun calleeBusyIsToldToTheMinimisedCaller() {
        val galdr = FakeGaldrServer()
        val client = HLClient.hlGaldrClient
        signIn(client, galdr)
        val callee = BriefContact(8, "Bo Park", "bo", Avatar())
        // answers maps a method name to the value the fake returns. Here userGetContact gives the
        // callee, sessionCreate gives session s1, and sessionSendVideoRequest gives a GSS auth
        // with request r1.
        galdr.answers["userGetContact"] = callee
        galdr.answers["sessionCreate"] = GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false)
        galdr.answers["sessionSendVideoRequest"] = RequestInfo(GssSessionAuth("gss-token", "gss://gss.example:8443"), arrayOf("r1"))
        client.clientState.startVideoSession(StartVideoSessionEvent(callee, "callee-token"))
        // The service is created after the call has started and before the decline arrives.
        Robolectric.buildService(HLInCallService::class.java).create()

        // Session s1, contact 8 and request r1 match the canned answers above. The expected toast
        // uses the callee's display name, Bo Park.
        client.clientSessionVideoRequestDeclined("7", "s1", "8", "r1", NoAnswerReason.CALL_BUSY.code, null)
        assertEquals("Bo Park is busy.", ShadowToast.getTextOfLatestToast())
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class InCallServiceHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
