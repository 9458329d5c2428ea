package com.renvevex.lime.hlsdk.models.gss

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.descendants
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.quavirix.hudservice.Constants
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.libballyhooj.client.models.GssSessionAuth
import com.renvevex.libballyhooj.deferred.Deferred
import com.renvevex.libballyhooj.gss.GssClientInterface
import com.renvevex.libballyhooj.gss.models.Access
import com.renvevex.libballyhooj.gss.models.Chat
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo
import com.renvevex.libballyhooj.gss.models.GssStateCommand
import com.renvevex.libballyhooj.gss.models.RejectedReason
import com.renvevex.libballyhooj.gss.models.SessionType
import com.renvevex.libballyhooj.gss.models.StateOperation
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory
import com.renvevex.lime.Device
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.PostCallActivity
import com.renvevex.lime.controllers.session.IncomingCallActivity
import com.renvevex.lime.hlsdk.controllers.InCallActivity
import com.renvevex.lime.hlsdk.models.gss.events.ParticipantStreamChangedEvent
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.services.HLInCallService
import com.renvevex.lime.zebracamera.HLZebraCamera
import com.github.barteksc.pdfviewer.PDFView
import com.torvator.camera.HLCameraCallback
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.lang.reflect.Proxy
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * An incoming call as the user takes it: Answer on the incoming-call screen, the session server joins us and
 * hands out the video session, the in-call screen shows the video over the whole screen and the caller's
 * stream (two layout updates in a row leave one self view), a chat message goes out through the chat button, the share menu's document option opens the PDF picker,
 * the options menu opens its call-quality choices, the telestration button's menu picks a colour, a frozen picture and a
 * library photo are shared (each names its uploaded resource), the PDF picked is shared (its pages announced, a
 * stroke turns its page, Markup mode sends the page shown), a Six15 headset plugged in and out (the screen
 * mirrored there with consent), the participants list removes the caller, a newcomer turned away is named, and hanging up
 * ends on the post-call screen.
 */
@RunWith(InCallScreenTest.CallHostRunner::class)
@Config(application = LimeApp::class, shadows = [InCallScreenTest.DeviceAudioManager::class])
class InCallScreenTest {

    @Test
    fun answeredCallShowsVideoAndChatAndHangUpEndsOnPostCallScreen() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        galdr.answers["sessionAcceptVideoRequest"] = GssSessionAuth("gss-token", "gss://gss.example:8443")
        HLClient.hlGaldrClient.clientSessionVideoRequested("0", "s1", "token-s1", "r1",
            BriefContact(8, "Caller 8", "caller8", Avatar()))
        val incoming = Robolectric.buildActivity(IncomingCallActivity::class.java).setup()
        incoming.get().findViewById<View>(R.id.button_accept).performClick()
        idle()

        // the client dialling the session server gives way to one that answers as that server
        HLGssVideoManager.mGssClient.also { HLGssVideoManager.mGssClient = gssServer(gssCalls, mapOf("generateResourceId" to "resource-1", "uploadResourceWithId" to "resource-1")) }.stop()
        HLGssVideoManager.onGssClientConnected()
        // the accept closed the incoming screen; the system destroys it before the call is ready, and the call stays
        assertTrue(incoming.get().isFinishing)
        incoming.destroy()
        assertFalse(galdr.called("sessionLeave"))
        val state = GssSessionStateFactory.getInstance().getStateFromMap(hashMapOf<String, Any>("version" to 10,
            "participants" to hashMapOf("p-me" to hashMapOf("id" to "p-me", "device_id" to "device-1", "name" to "Me", "co_host" to true)),
            "telestration" to HashMap<String, Any>(), "role" to hashMapOf("name" to "face_to_face", "params" to HashMap<String, Any>()),
            "features" to arrayOf<Any>("enable_messaging"), "call_quality" to HashMap<String, Any>(),
            "doc_sharing" to hashMapOf("uuid" to "", "presenter" to "", "mode" to 0, "current_page" to 0, "total_pages" to 0, "pages" to HashMap<String, Any>(), "showing" to HashMap<String, Any>())))
        HLGssVideoManager.gssSessionReady(null, "s1", "p-me", GssSessionReadyInfo("ot-session", "ot-token", 10, state, 1), "call-1", 30)
        idle()
        val inCallIntent = shadowOf(app).nextStartedActivity
        assertEquals(InCallActivity::class.java.name, inCallIntent.component!!.className)

        // the HUD service app of a Six15 headset is installed
        val hud = ComponentName("com.quavirix.hudservice", "com.quavirix.hudservice.HudService")
        shadowOf(app.packageManager).apply { addServiceIfNotPresent(hud); addIntentFilterForService(hud, IntentFilter(Constants.ACTION_HUD_SERVICE)) }
        val service = Robolectric.buildService(HLInCallService::class.java).create().startCommand(0, 1).get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, HLInCallService::class.java), service.onBind(Intent()))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val inCall = Robolectric.buildActivity(InCallActivity::class.java, inCallIntent).setup().get()
        // the in-call service runs in the foreground with its notification
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals("Tap to return to the call", notifications.getNotification(4).extras.getString(Notification.EXTRA_TEXT))
        val caller = Session.Builder(app, "key", "ot-session").build().apply { connect("caller-token") }
        val callerCamera = Publisher.Builder(app).name("p-caller").build()
        caller.publish(callerCamera)
        idle()
        val video = inCall.findViewById<View>(R.id.render_frame_view_pager)
        assertEquals(inCall.findViewById<View>(R.id.in_call_root_layout).height, video.height)
        assertEquals(inCall.findViewById<View>(R.id.input_frame).height, video.height)
        assertTrue(HLGssVideoManager.videoStreamService!!.getHLStreams().any { it?.streamId == callerCamera.stream.streamId })
        // two layout updates in a row in the face-to-face call end with one self view (PiP)
        repeat(2) { EventBus.getDefault().post(ParticipantStreamChangedEvent()) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(1, (inCall.window.decorView as ViewGroup).descendants.count { it.id == R.id.video_container })

        tap(inCall.findViewById(R.id.bar_button_chat))
        val chat = inCall.supportFragmentManager.fragments.last().requireView()
        chat.findViewById<EditText>(R.id.txt_message).setText("Can you see the valve?")
        tap(chat.findViewById(R.id.btn_send_message))
        assertEquals(listOf("participant-token", "chat-1", "Can you see the valve?"), gssCalls.last { it.first == "sendChat" }.second)
        inCall.onBackPressedDispatcher.onBackPressed()
        idle()

        tap(inCall.findViewById(R.id.bar_button_share))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.pdf_document_option))
        val picker = shadowOf(inCall).nextStartedActivityForResult
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "application/pdf", 101), listOf(picker.intent.action, picker.intent.type, picker.requestCode))

        tap(inCall.findViewById(R.id.bar_button_main_menu))
        val options = ShadowDialog.getLatestDialog() as AlertDialog
        tap(options.findViewById(R.id.call_quality_option)!!)
        assertTrue(options.findViewById<View>(R.id.call_quality_list)!!.isShown && !options.findViewById<View>(R.id.menu_content)!!.isShown)
        options.dismiss()
        idle()

        // the server makes us the receiver of our live camera: the telestration button shows, its menu picks yellow
        val receiverRole = hashMapOf("name" to "cooperation", "params" to hashMapOf("helper" to "p-caller", "receiver" to "p-me",
            "photo_resource" to hashMapOf("use_photo" to 0, "use_mode" to 0)))
        HLGssVideoManager.gssClientStateChanged("u", "s1", "p-caller", GssStateCommand("role", StateOperation.UPDATE, receiverRole, true, true), 2)
        idle()
        tap(inCall.findViewById(R.id.telestration_wrapper))
        tap(shadowOf(app).latestPopupWindow.contentView.findViewById(R.id.color3))
        assertEquals(Color.YELLOW, inCall.findViewById<ImageView>(R.id.telestration_selected_background).imageTintList!!.defaultColor)

        // the picture our camera took for a freeze, then a photo from the library, are shared: once a picture's
        // resource has an id, the photo names it for the others to fetch
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        (service.cameraController as HLCameraCallback).onFrozenImageCaptured(
            ByteArrayOutputStream().also { picture.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), 0, false)
        val photo = File(app.cacheDir, "pump.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        tap(inCall.findViewById(R.id.bar_button_share))
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.photo_from_library_option))
        shadowOf(inCall).receiveResult(shadowOf(inCall).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        until { gssCalls.count { it.first == "updateState" && (it.second[1] as GssStateCommand).parameters == listOf("hl://resource/resource-1") } == 2 }

        // the picked PDF is shared: its three pages are announced; its presenter's Markup mode button sends the page shown
        val pdf = Uri.fromFile(File("src/test/resources/pump-manual.pdf").absoluteFile)
        shadowOf(inCall).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(pdf))
        until { gssCalls.any { it.first == "documentEnter" } }
        assertEquals(listOf("participant-token", 3), gssCalls.last { it.first == "documentEnter" }.second)
        val document = hashMapOf("uuid" to "doc-1", "presenter" to "p-me", "mode" to 1, "current_page" to 1, "total_pages" to 3,
            "pages" to HashMap<String, Any>(), "showing" to HashMap<String, Any>())
        HLGssVideoManager.gssClientStateChanged("u", "s1", "p-me", GssStateCommand("doc_sharing", StateOperation.UPDATE, document, true, true), 3)
        idle()
        // it fills the screen: a finger's stroke up turns to page 2, which Markup mode then sends
        val pdfView = inCall.findViewById<PDFView>(R.id.pdf_view)
        until { pdfView.pageCount == 3 }
        swipeUp(pdfView)
        tap(inCall.findViewById(R.id.markup_mode_button))
        until { gssCalls.any { it.first == "documentSetMarkupMode" } }
        assertEquals(listOf("participant-token", "doc-1", 2), gssCalls.last { it.first == "documentSetMarkupMode" }.second)
        until { gssCalls.any { it.first == "generateResourceId" } }

        // the headset is plugged in: the call asks to mirror the screen there, which starts with the user's consent;
        // then it is unplugged
        app.sendBroadcast(Intent(Constants.ACTION_USB_SIX15_CONNECTED))
        idle()
        val consent = shadowOf(inCall).nextStartedActivityForResult
        assertEquals(HLZebraCamera.SCREEN_CAPTURE_REQUEST_ID, consent.requestCode)
        shadowOf(inCall).receiveResult(consent.intent, Activity.RESULT_OK, Device.projection())
        idle()
        app.sendBroadcast(Intent(Constants.ACTION_USB_SIX15_DISCONNECTED))
        idle()

        // the caller is in the call: the co-host's participants list shows its row, whose Remove takes it out of the call
        val callerEntry = hashMapOf("id" to "p-caller", "user_id" to "8", "device_id" to "device-8", "name" to "Caller 8")
        HLGssVideoManager.gssClientStateChanged("u", "s1", "p-caller", GssStateCommand("participants/p-caller", StateOperation.ADD,
            hashMapOf("p-caller" to callerEntry), true, true), 4)
        idle()
        tap(inCall.findViewById(R.id.bar_button_participants_menu))
        val participants = inCall.findViewById<RecyclerView>(R.id.recycler_participant_menu)
        until { laidOut(inCall); participants.childCount == 1 }
        assertEquals("Caller 8", participants.getChildAt(0).findViewById<TextView>(R.id.participant_name).text)
        tap(participants.getChildAt(0))
        until { laidOut(inCall); inCall.findViewById<View>(R.id.button_remove)?.run { isShown && width > 0 } == true }
        tap(inCall.findViewById(R.id.button_remove))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("participant-token", "p-caller"), gssCalls.last { it.first == "participantRemove" }.second)

        // the session server turns away a newcomer whose app is out of date: the call screen names him
        HLGssVideoManager.gssParticipantRejected("p-me", "s1", "gss", RejectedReason.REJECTED_BY_GSS_SCHEMA_INVALID, "p-gus", "Gus")
        idle()
        assertEquals("Gus could not join: their app is out of date", ShadowToast.getTextOfLatestToast())

        tap(inCall.findViewById(R.id.bar_button_hangup_menu))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(inCall.isFinishing)
        assertEquals(listOf("token-s1"), galdr.args("sessionLeave"))
        assertEquals(null, notifications.getNotification(4))
        assertEquals(PostCallActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    private val gssCalls = ArrayList<Pair<String, List<Any?>>>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets the app run (its worker threads too) until the condition holds, at most 10 s. */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            idle()
        }
        assertTrue(condition())
    }

    /** The display draws its next frames: what was added to the activity's window is laid out. */
    private fun laidOut(activity: Activity? = null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        activity?.window?.decorView?.run {
            measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            layout(left, top, right, bottom)
        }
    }

    /** A finger's stroke up through the middle of what shows with a size. */
    private fun swipeUp(view: View) {
        assertTrue(view.isShown && view.width > 0 && view.height > 0)
        val start = SystemClock.uptimeMillis()
        for (i in 0..10) {
            val action = when (i) { 0 -> MotionEvent.ACTION_DOWN; 10 -> MotionEvent.ACTION_UP; else -> MotionEvent.ACTION_MOVE }
            val event = MotionEvent.obtain(start, start + i * 20L, action, view.width / 2f, view.height * (0.9f - i * 0.08f), 0)
            view.dispatchTouchEvent(event)
            event.recycle()
            laidOut()
        }
    }

    /** A finger can only tap what shows with a size. */
    private fun tap(view: View) {
        assertTrue(view.isShown && view.width > 0 && view.height > 0)
        view.performClick()
        idle()
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class CallHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)

    /** A device reports its audio output's sample rate and buffer size; Robolectric's audio service has neither. */
    @Implements(AudioManager::class)
    class DeviceAudioManager : ShadowAudioManager() {
        @Implementation
        fun getProperty(key: String?): String? = if (key == AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE) "48000" else "256"
    }
}

/**
 * A session server that answers every call at once with what the join needs, or with [answers] (a Deferred as it
 * is), and keeps the calls in [calls].
 */
internal fun gssServer(calls: MutableList<Pair<String, List<Any?>>>, answers: Map<String, Any?>) =
    Proxy.newProxyInstance(InCallScreenTest::class.java.classLoader, arrayOf(GssClientInterface::class.java)) { _, method, args ->
        calls += method.name to args.orEmpty().toList()
        val answer: Any? = when (method.name) {
            in answers -> answers[method.name]
            "authenticate" -> Access("auth", "participant-token", listOf("guest"), SessionType.values()[0], "p-me")
            "join" -> GssSessionJoinResponse("s1", "call-1", ArrayList(), arrayOf())
            "getSessionOrganizerId" -> "8"
            "getChats" -> arrayListOf(Chat("chat-1", "session", true, listOf("p-me"), listOf()))
            "captionsGetSupportedLanguages" -> ArrayList<Any>()
            "raiseError" -> Deferred().apply { reject(args[0] as Throwable) }
            else -> true
        }
        if (method.returnType != Deferred::class.java) null else answer as? Deferred ?: Deferred().apply { resolve(answer) }
    } as GssClientInterface
