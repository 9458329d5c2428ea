/*
 * Drives the app's galdr client through its call states against FakeGaldrServer and checks the
 * state name, the server calls and the posted events at each step. setUp signs the shared client
 * in as user 7 and resets it to NoActiveSession with no active entry and no pending deferred. It
 * also registers a fresh EventRecorder, so each test starts idle whatever the last one left.
 * Incoming calls are played with ring, outgoing ones with placeCall or HLClient.startCall, and
 * timeouts are reached by advancing the main looper's clock. Tests that need a late server answer
 * keep a Deferred unresolved and resolve it after a cancel or leave.
 */
package com.renvevex.lime.hlsdk.models.galdr

import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.GssSessionAuth
import com.renvevex.libballyhooj.client.models.GetHelpResponse407
import com.renvevex.lime.hlsdk.client.model.HLChatCall
import com.renvevex.lime.hlsdk.client.model.HLHelpSpaceCall
import com.renvevex.lime.hlsdk.client.model.HLRollOverCall
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall
import com.renvevex.lime.hlsdk.client.model.JoinActiveSessionCall
import com.renvevex.lime.services.HLInCallService
import com.renvevex.libballyhooj.client.models.RequestInfo
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestAcceptedBallyhooEvent
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestCanceledBallyhooEvent
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestDeclinedBallyhooEvent
import com.renvevex.lime.hlsdk.client.events.OnSessionVideoRequestedBallyhooEvent
import com.renvevex.lime.hlsdk.models.galdr.events.LeaveVideoSessionEvent
import com.renvevex.lime.hlsdk.models.galdr.events.StartVideoSessionEvent
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState
import com.renvevex.lime.hlsdk.models.gss.CallEndReason
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent
import com.renvevex.lime.hlsdk.models.gss.events.CallReadyEvent
import java.lang.ref.WeakReference
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.jdeferred2.impl.DeferredObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CallStateMachineTest {
    /**
     * HLClient's shared client: the HLClient calls below act on the same state this test reads.
     */
    private val client = HLClient.hlGaldrClient
    private val server = FakeGaldrServer()
    private val events = EventRecorder()

    @Before
    fun setUp() {
        signIn(client, server)
        // The client outlives each test, so a call left ringing or in progress by an earlier test
        // is cleared here.
        client.setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.state)
        client.activeGaldrCallEntryInfo = null
        // Drops any deferred set by an earlier test, such as the one
        // readyEventAfterTheCallFailedOpensNoCallScreen creates.
        HLClient.deferredObject = null
        events.start()
    }

    /**
     * Without this, each test's recorder would stay registered on the default EventBus and keep
     * collecting events.
     */
    @After
    fun tearDown() = events.stop()

    /**
     * Plays an incoming video request in sessionId from callerId. The session token is always
     * token-<sessionId>, which the accept and decline checks expect back.
     */
    private fun ring(sessionId: String, requestId: String, callerId: Int) =
        client.clientSessionVideoRequested("7", sessionId, "token-$sessionId", requestId,
            BriefContact(callerId, "Caller $callerId", "caller$callerId", Avatar()))

    private fun state() = client.clientState.toString()

    @Test
    fun incomingCallIsRequestedAcceptedConnectedAndLeft() {
        // The accept resolves with this GSS auth, whose token then shows up on HLClient.hlCall.
        server.answers["sessionAcceptVideoRequest"] = GssSessionAuth("gss-token", "gss://gss.example:8443")
        ring("s1", "r1", 8)
        assertEquals("VideoRequestReceived", state())
        assertEquals("Caller 8", events.last<OnSessionVideoRequestedBallyhooEvent>()!!.galdrVideoEntryInfo.contactDisplayName)

        HLClient.acceptCall()
        // Accept sends the session token made by ring, then the request id.
        assertEquals(listOf("token-s1", "r1"), server.args("sessionAcceptVideoRequest"))
        assertNotNull(events.last<OnSessionVideoRequestAcceptedBallyhooEvent>())
        assertEquals("gss-token", HLClient.hlCall!!.sessionToken)
        assertEquals("s1", HLClient.hlCall!!.sessionId)

        // The video session reports ready, and only then does the state reach InCall.
        HLClient.hlCallDelegateImpl!!.onCallReady("s1", false)
        assertEquals("InCall", state())
        assertNotNull(events.last<CallReadyEvent>())

        // A local hang-up leaves the galdr session with its token and clears the active entry.
        HLClient.hlCallDelegateImpl!!.onCallEnded(CallFinishedEvent(CallEndReason.LOCAL_HUNGUP))
        assertEquals(listOf("token-s1"), server.args("sessionLeave"))
        assertEquals("NoActiveSession", state())
        assertNull(client.activeGaldrCallEntryInfo)
    }

    @Test
    fun readyEventAfterTheCallFailedOpensNoCallScreen() {
        // Gives the client a context to start a call screen from, so the check that no activity
        // started is meaningful.
        HLClient.callContext = WeakReference(RuntimeEnvironment.getApplication())
        HLClient.deferredObject = DeferredObject()
        // The failure comes first. The ready event after it must leave the deferred rejected and
        // start no activity.
        HLClient.hlCallDelegateImpl!!.onCallFailed("media failed")

        HLClient.hlCallDelegateImpl!!.onCallReady("s1", false)
        assertTrue(HLClient.deferredObject!!.isRejected)
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun unansweredCallTimesOutAsMissed() {
        ring("s1", "r1", 8)
        // 59 s of main-looper time leave the request ringing. One more second makes 60, and the
        // request is canceled as a timeout with isCaller false.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS)
        assertEquals("VideoRequestReceived", state())
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val canceled = events.last<OnSessionVideoRequestCanceledBallyhooEvent>()!!
        assertTrue(canceled.isTimeout)
        assertFalse(canceled.isCaller)
        assertEquals("NoActiveSession", state())
    }

    @Test
    fun secondCallerIsDeclinedBusyWhileFirstRings() {
        ring("s1", "r1", 8)
        ring("s2", "r2", 9)
        // The second request is declined with its own session token and request id. The first
        // call's entry, s1, stays the active one.
        assertEquals(listOf("token-s2", "r2", 1, null), server.args("sessionDeclineVideoRequest"))
        assertEquals("s1", client.activeGaldrCallEntryInfo.sessionId)
    }

    @Test
    fun callAnsweredOnAnotherDeviceStopsRingingWithoutMissedCall() {
        ring("s1", "r1", 8)
        // Another device accepting the ringing session ends the ring here. The cancel event has
        // isCaller true, unlike the timeout case, which has false.
        client.clientSessionVideoRequestAccepted("7", "s1", "other-device")
        assertTrue(events.last<OnSessionVideoRequestCanceledBallyhooEvent>()!!.isCaller)
        assertEquals("NoActiveSession", state())
    }

    /**
     * Starts an outgoing call with sessionCreate answering s1 and sessionSendVideoRequest
     * answering request r1. Both resolve at once, so the client ends waiting in
     * WaitingForVideoRequested.
     */
    private fun placeCall(callee: BriefContact) {
        server.answers["sessionCreate"] = GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false)
        server.answers["sessionSendVideoRequest"] =
            RequestInfo(GssSessionAuth("gss-token", "gss://gss.example:8443"), arrayOf("r1"))
        client.clientState.startVideoSession(StartVideoSessionEvent(callee, "callee-token"))
        assertEquals("WaitingForVideoRequested", state())
    }

    @Test
    fun outgoingCallDeclinedAsBusyTellsTheCaller() {
        val callee = BriefContact(8, "Callee", "callee", Avatar())
        // The lookup returns the same callee passed to the call, so the display name checked below
        // is Callee whichever source the client reads.
        server.answers["userGetContact"] = callee
        placeCall(callee)

        // User 8 declines request r1 with the busy code, and the event must report the reason as
        // CALL_BUSY.
        client.clientSessionVideoRequestDeclined("7", "s1", "8", "r1", NoAnswerReason.CALL_BUSY.code, null)
        val declined = events.last<OnSessionVideoRequestDeclinedBallyhooEvent>()!!
        assertEquals(NoAnswerReason.CALL_BUSY, declined.reason)
        assertEquals("Callee", declined.galdrVideoEntryInfo.contactDisplayName)
        assertEquals("NoActiveSession", state())
    }

    @Test
    fun unansweredOutgoingCallIsCanceledAsNoAnswer() {
        placeCall(BriefContact(8, "Callee", "callee", Avatar()))
        // By 40 s of main-looper time the unanswered outgoing request has timed out.
        ShadowLooper.idleMainLooper(40, TimeUnit.SECONDS)
        assertTrue(events.last<OnSessionVideoRequestCanceledBallyhooEvent>()!!.isTimeout)
        assertEquals("NoActiveSession", state())
    }

    /**
     * Answers shared by the startCall tests: session s1 with token token-s1, and request r1 with
     * its GSS auth.
     */
    private val session = GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false)
    private val requested = RequestInfo(GssSessionAuth("gss-token", "gss://gss.example:8443"), arrayOf("r1"))

    @Test
    fun callToAContactCreatesASessionWithThemAndRingsThem() {
        server.answers["sessionCreateWithContact"] = session
        server.answers["sessionSendVideoRequest"] = requested
        HLClient.startCall(HLSimpleCall(BriefContact(8, "Callee", "callee", Avatar()), null, true), HLInCallService::class.java)
        // A single contact creates its session from the user's auth token and the contact id 8,
        // and that session is then rung.
        assertEquals(listOf("auth-token", 8), server.args("sessionCreateWithContact"))
        assertEquals(listOf("token-s1"), server.args("sessionSendVideoRequest"))
        assertEquals("WaitingForVideoRequested", state())
    }

    @Test
    fun callFromAGroupChatCreatesASessionWithEveryOtherMember() {
        server.answers["sessionCreateWithContacts"] = session
        server.answers["sessionSendVideoRequest"] = requested
        HLClient.startCall(HLChatCall(arrayOf(User(8, "Bo", "bo", Avatar()), User(9, "Cy", "cy", Avatar()))), HLInCallService::class.java)
        // Argument 1 holds the member ids in the order the users were passed.
        assertEquals(listOf(8, 9), (server.args("sessionCreateWithContacts")[1] as Array<*>).toList())
        assertEquals("WaitingForVideoRequested", state())
    }

    @Test
    fun meetingLinkAsksTheRoomForItsSessionAndCallsItsOwner() {
        server.answers["sessionGetPersonalRoomFor"] = session
        server.answers["sessionSendVideoRequest"] = requested
        // The meeting link goes unchanged to sessionGetPersonalRoomFor, and the room's session is
        // then rung.
        HLClient.startCall(HLHelpSpaceCall("https://applink.vendor.example/meet/bo"), HLInCallService::class.java)
        assertEquals(listOf("auth-token", "https://applink.vendor.example/meet/bo"), server.args("sessionGetPersonalRoomFor"))
        assertEquals(listOf("token-s1"), server.args("sessionSendVideoRequest"))
        assertEquals("WaitingForVideoRequested", state())
    }

    @Test
    fun onCallGroupCallAsksTheServerForAnExpert() {
        server.answers["sessionGetHelp"] = GetHelpResponse407("r1", requested.gssSessionAuth, session)
        // The help response already carries the request id and GSS auth, and no separate video
        // request is sent.
        HLClient.startCall(HLRollOverCall(1, 201, true), HLInCallService::class.java)
        assertEquals(listOf("auth-token", 1, 201), server.args("sessionGetHelp"))
        assertFalse(server.called("sessionSendVideoRequest"))
        assertEquals("WaitingForVideoRequested", state())
    }

    @Test
    fun ongoingSessionIsJoinedWithoutARequest() {
        server.answers["sessionGetGssSessionAuth"] = requested.gssSessionAuth
        // Joining an existing session only fetches its GSS auth with the session token and goes
        // straight to InCall.
        HLClient.startCall(JoinActiveSessionCall(session), HLInCallService::class.java)
        assertEquals(listOf("token-s1"), server.args("sessionGetGssSessionAuth"))
        assertFalse(server.called("sessionSendVideoRequest"))
        assertEquals("InCall", state())
    }

    @Test
    fun callLeftWhileItsRequestIsSentIsNotJoined() {
        // Left unresolved so that the leave below happens while the request is still in flight.
        val sent = Deferred()
        server.answers["sessionCreate"] = session
        server.answers["sessionSendVideoRequest"] = sent
        client.clientState.startVideoSession(StartVideoSessionEvent(BriefContact(8, "Callee", "callee", Avatar()), "callee-token"))
        client.clientState.leaveVideoSession(LeaveVideoSessionEvent(client.activeGaldrCallEntryInfo, CallEndReason.LOCAL_HUNGUP))
        // The answer arrives after the leave, and the client must not take it up as an active
        // call.
        sent.resolve(requested)
        assertNull(client.activeGaldrCallEntryInfo)
        assertEquals("NoActiveSession", state())
    }

    @Test
    fun callCanceledWhileItsSessionIsCreatedSendsNoRequest() {
        // An unresolved sessionCreate holds the client in WaitingForSessionCreated for the cancel.
        val created = Deferred()
        server.answers["sessionCreate"] = created
        val callee = BriefContact(8, "Callee", "callee", Avatar())
        client.clientState.startVideoSession(StartVideoSessionEvent(callee, "callee-token"))
        assertEquals("WaitingForSessionCreated", state())

        HLClient.cancelCall()
        // The session arrives after the cancel. No request is sent, yet the cancel event carries
        // s1, an id known only from this late answer.
        created.resolve(GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false))
        assertFalse(server.called("sessionSendVideoRequest"))
        assertEquals("s1", events.last<OnSessionVideoRequestCanceledBallyhooEvent>()!!.galdrVideoEntryInfo.sessionId)
        assertEquals("NoActiveSession", state())
    }

    @Test
    fun onCallGroupCallCanceledWhileTheServerFindsAnExpertCancelsItsRequest() {
        // The login user is set to the signed-in test user for this test only, and the old value
        // is kept to restore.
        val loginUser = client.loginUser
        client.loginUser = client.currentUser
        try {
            val found = Deferred()
            server.answers["sessionGetHelp"] = found
            HLClient.startCall(HLRollOverCall(1, 201, true), HLInCallService::class.java)
            assertEquals("WaitingForSessionCreated", state())

            HLClient.cancelCall()
            found.resolve(GetHelpResponse407("r1", requested.gssSessionAuth, session))
            // Request r1, learned only from the late help response, is canceled together with the
            // session token.
            assertEquals(listOf("token-s1", "r1"), server.args("sessionCancelVideoRequest"))
            assertEquals("NoActiveSession", state())
        } finally {
            // The client is the app's own: a signed-in login user would make the next test's connection register.
            client.loginUser = loginUser
        }
    }
}
