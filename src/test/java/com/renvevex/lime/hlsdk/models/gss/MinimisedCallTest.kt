package com.renvevex.lime.hlsdk.models.gss

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.Disclaimer
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.GetHelpResponse407
import com.renvevex.libballyhooj.client.models.GssSessionAuth
import com.renvevex.libballyhooj.client.models.RequestInfo
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.controllers.session.ConnectingToCallRolloverActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.client.model.HLSimpleCall
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import com.renvevex.lime.services.HLInCallService
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * A contact call starts minimised, the caller's main screen showing "Waiting for Bo Brandt to join…", and comes back
 * to the call screen once Bo is in the call, where "Bo Brandt joined the call" shows. Bo's join may reach the caller
 * before the call is ready (its change is dropped, the state fetched after the ready state holds him). There, the
 * share menu of the call's host lists Bo's live video to share.
 */
@RunWith(MinimisedCallTest.CallHostRunner::class)
@Config(application = LimeApp::class, shadows = [InCallScreenTest.DeviceAudioManager::class])
class MinimisedCallTest {

    @Test
    fun calleeFoundInTheFetchedStateBringsTheCallBackAndIsAnnounced() {
        val inCall = callBroughtBackByBo(ApplicationProvider.getApplicationContext())
        assertTrue(texts(inCall.findViewById(R.id.notification_layout)).contains("Bo Brandt joined the call"))

        // the call's host may share Bo's live video: the share menu lists it
        inCall.findViewById<View>(R.id.bar_button_share).performClick()
        idle()
        assertEquals("Bo Brandt", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.participant_name).text.toString())
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class CallHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}

/** A contact call that answered before this side's call was ready opens on the call screen, not the mini view. */
@RunWith(CalleeInBeforeReadyTest.CallHostRunner::class)
@Config(application = LimeApp::class, shadows = [InCallScreenTest.DeviceAudioManager::class])
class CalleeInBeforeReadyTest {

    @Test
    fun callReadyWithTheCalleeInItOpensTheCallScreen() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        placeMinimisedCall(app, Deferred(), me, bo)
        assertEquals(InCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class CallHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}

/**
 * A call that ends while the rollover screen is still up (Ann alone in the call when its time runs out) takes
 * that screen back to the main screen. The screen stops the call when told it ended, and leaving told it again, as
 * the session was in the call until its client shut down after the leave: a StackOverflowError.
 */
@RunWith(RolloverScreenCallEndTest.CallHostRunner::class)
@Config(application = LimeApp::class, shadows = [InCallScreenTest.DeviceAudioManager::class])
class RolloverScreenCallEndTest {

    @Test
    fun callEndedUnderTheRolloverScreenGoesBackToTheMainScreen() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        placeMinimisedCall(app, Deferred(), me)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        Robolectric.buildActivity(ConnectingToCallRolloverActivity::class.java,
            Intent(app, ConnectingToCallRolloverActivity::class.java).setData(Uri.parse("?enterprise_id=1&group_id=5&group_name=Field%20Experts"))).create()
        @Suppress("ControlFlowWithEmptyBody") while (shadowOf(app).nextStartedActivity != null) {}
        HLClient.stopCurrentCall()
        assertEquals(AppMainScreen::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class CallHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}

/**
 * A tap on the on-call group Field Experts opens the rollover screen, which asks the main server for an expert of
 * the group and joins the call, minimised (the screen closes once the call is ready). An expert accepts and joins:
 * the call screen opens, where "Bo Brandt joined the call" shows.
 */
@RunWith(RolloverCallTest.CallHostRunner::class)
@Config(application = LimeApp::class, shadows = [InCallScreenTest.DeviceAudioManager::class])
class RolloverCallTest {

    @Test
    fun expertAcceptingTheGroupCallOpensTheCallScreenWithHimJoined() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        HLClient.hlGaldrClient.loginUser = HLClient.hlGaldrClient.currentUser
        galdr.answers["disclaimerGetForMeetingRoom"] = Disclaimer(1, "Acme", false, "", false)
        galdr.answers["sessionGetHelp"] = GetHelpResponse407("r1", GssSessionAuth("gss-token", "gss://gss.example:8443"),
            GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false))
        // the ringing tone loops: one longer than the test keeps its end (and its restarts) out of the looper's time
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3_600_000, 0) }
        // the rollover screen's animation is endless: the display draws no frames while the looper idles
        ShadowChoreographer.setPaused(true)
        // the group's row opens the rollover screen (RecyclerViewFragment.callCallable)
        val group = Uri.Builder().appendQueryParameter("enterprise_id", "1").appendQueryParameter("group_id", "5")
            .appendQueryParameter("group_name", "Field Experts").appendQueryParameter("enterprise_name", "Acme").build()
        val rollover = Robolectric.buildActivity(ConnectingToCallRolloverActivity::class.java, Intent(Intent.ACTION_VIEW, group,
            app, ConnectingToCallRolloverActivity::class.java).putExtra("from_contact_list", true)).setup()
        assertEquals("Contacting an expert from Field Experts…", rollover.get().findViewById<TextView>(R.id.call_rollover_enterprise_text).text.toString())
        idle()
        assertEquals(listOf("auth-token", 1, 5), galdr.args("sessionGetHelp"))

        // the session server makes the call ready with Ann alone in it: the call goes on minimised, the screen closes
        HLGssVideoManager.mGssClient.also { HLGssVideoManager.mGssClient = gssServer(ArrayList(), mapOf("getState" to arrayOf(callState(me), 1))) }.stop()
        HLGssVideoManager.onGssClientConnected()
        val state = GssSessionStateFactory.getInstance().getStateFromMap(callState(me))
        HLGssVideoManager.gssSessionReady(null, "s1", "p-me", GssSessionReadyInfo("ot-session", "ot-token", 10, state, 1), "call-1", 30)
        idle()
        val miniView = generateSequence { shadowOf(app).nextStartedService }.first { it.getBooleanExtra("com.renvevex.lime.start_mini_view", false) }
        val service = Robolectric.buildService(HLInCallService::class.java, miniView).create().startCommand(0, 1).get()
        idle()
        // the system ends the closed screen; the call goes on
        assertTrue(rollover.get().isFinishing)
        rollover.pause().stop().destroy()

        // expert Bo accepts: the main server tells Ann's app, and Bo joins the call
        HLClient.hlGaldrClient.clientSessionVideoRequestAccepted(7, "s1", "r1")
        HLGssVideoManager.gssClientStateChanged("u", "s1", "p-bo", GssStateCommand("participants/p-bo", StateOperation.ADD, hashMapOf(bo), true, true), 2)
        // the 40 s the group has to answer run out: the accepted request is not cancelled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertFalse(galdr.called("sessionCancelVideoRequest"))
        val inCall = callScreenStarted(app, service)
        assertTrue(texts(inCall.findViewById(R.id.notification_layout)).contains("Bo Brandt joined the call"))
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class CallHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}

/**
 * Captions turned on for us in the call (the Captions dialog's switch, which the session server tells every device
 * as a change of our entry in the call's state) mark the call's Captions button activated; off again, not. The
 * change updates the state the app fetched once the call was ready.
 */
@RunWith(LiveCaptionsButtonTest.CallHostRunner::class)
@Config(application = LimeApp::class, shadows = [InCallScreenTest.DeviceAudioManager::class])
class LiveCaptionsButtonTest {

    @Test
    fun captionsTurnedOnForUsActivateTheCaptionsButton() {
        val captionsButton = callBroughtBackByBo(ApplicationProvider.getApplicationContext(), captions = true)
            .findViewById<View>(R.id.bar_button_live_captions_menu)

        for ((revision, on) in listOf(3 to true, 4 to false)) {
            HLGssVideoManager.gssClientStateChanged("u", "s1", "p-me",
                GssStateCommand("participants/p-me/captions_enabled", StateOperation.UPDATE, on, true, true), revision)
            idle()
            assertEquals(on, captionsButton.isActivated)
        }
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class CallHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}

private val me = "p-me" to hashMapOf<String, Any>("id" to "p-me", "device_id" to "device-1", "name" to "Me", "user_id" to "7", "co_host" to true)
private val bo = "p-bo" to hashMapOf<String, Any>("id" to "p-bo", "device_id" to "device-8", "name" to "Bo Brandt", "user_id" to "8")

/** The call's state as the session server hands it out, with these participants (schema 17 with [captions]). */
private fun callState(vararg participants: Pair<String, Map<String, Any>>, captions: Boolean = false) = hashMapOf<String, Any>(
    "version" to if (captions) 17 else 10, "live_captions_language" to "en", "screen_sharing" to HashMap<String, Any>(),
    "last_shared_video" to HashMap<String, Any>(),
    "participants" to hashMapOf(*participants), "telestration" to HashMap<String, Any>(),
    "role" to hashMapOf("name" to "face_to_face", "params" to HashMap<String, Any>()),
    "features" to if (captions) arrayOf<Any>("live_captions") else arrayOf<Any>(),
    "call_quality" to HashMap<String, Any>(), "doc_sharing" to hashMapOf("uuid" to "", "presenter" to "", "mode" to 0,
        "current_page" to 0, "total_pages" to 0, "pages" to HashMap<String, Any>(), "showing" to HashMap<String, Any>()))

/** The call screen the app started, bound to the call's [service] with the camera and microphone granted. */
private fun callScreenStarted(app: LimeApp, service: HLInCallService): InCallActivity {
    val inCallIntent = shadowOf(app).nextStartedActivity
    assertEquals(InCallActivity::class.java.name, inCallIntent.component!!.className)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HLInCallService::class.java), service.onBind(Intent()))
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    return Robolectric.buildActivity(InCallActivity::class.java, inCallIntent).setup().get().also { idle() }
}

/**
 * A minimised call (see [placeMinimisedCall]) whose mini view starts, and the state fetched once it is ready holds
 * Bo: the call screen the app comes back to.
 */
private fun callBroughtBackByBo(app: LimeApp, captions: Boolean = false): InCallActivity {
    val fetchedState = Deferred()
    placeMinimisedCall(app, fetchedState, me, captions = captions)
    val miniView = shadowOf(app).nextStartedService
    assertTrue(miniView.getBooleanExtra("com.renvevex.lime.start_mini_view", false))
    val service = Robolectric.buildService(HLInCallService::class.java, miniView).create().startCommand(0, 1).get()
    fetchedState.resolve(arrayOf(callState(me, bo, captions = captions), 2))
    idle()
    return callScreenStarted(app, service)
}

/**
 * Calls Bo Brandt from his contact row (a minimised call) and has the session servers make it ready with these
 * participants in it (a session server with live captions, with [captions]); the state the app fetches once ready
 * comes with [fetchedState].
 */
private fun placeMinimisedCall(app: LimeApp, fetchedState: Deferred, vararg participants: Pair<String, Map<String, Any>>,
                               captions: Boolean = false) {
    val galdr = FakeGaldrServer()
    signIn(HLClient.hlGaldrClient, galdr)
    galdr.answers["sessionCreateWithContact"] = GaldrSession("s1", "token-s1", arrayOf<User>(), Date(), false)
    galdr.answers["sessionSendVideoRequest"] = RequestInfo(GssSessionAuth("gss-token", "gss://gss.example:8443"), arrayOf("r1"))
    HLClient.startCall(HLSimpleCall(BriefContact(8, "Bo Brandt", "bo", Avatar()), null, true), HLInCallService::class.java)
    idle()
    // the client dialling the session server gives way to one that answers as that server
    HLGssVideoManager.mGssClient.also { HLGssVideoManager.mGssClient = gssServer(ArrayList(), mapOf("getState" to fetchedState)) }.stop()
    HLGssVideoManager.onGssClientConnected()
    val state = GssSessionStateFactory.getInstance().getStateFromMap(callState(*participants, captions = captions))
    HLGssVideoManager.gssSessionReady(null, "s1", "p-me", GssSessionReadyInfo("ot-session", "ot-token", 10, state, 1), "call-1", 30)
    idle()
}

private fun idle() = shadowOf(Looper.getMainLooper()).idle()

private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> listOf()
}
