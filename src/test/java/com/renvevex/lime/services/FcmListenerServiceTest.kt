/*
 * Finds the service the manifest declares for com.google.firebase.MESSAGING_EVENT and builds it
 * with Robolectric. It feeds the service RemoteMessages that carry a JSON payload. The app first
 * signs in to a FakeGaldrServer and stores a refresh token and an old registration id. A chat push
 * must post under tag s9 and id 7 with the message id in its intent, and a workbox push must post
 * id 42 reading "Bob sent a message". An incoming call posts id 2, opening IncomingCallActivity,
 * once the client connects. onNewToken must send the new token to deviceSetPushId.
 */
package com.renvevex.lime.services

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.controllers.MessagingActivity
import com.renvevex.lime.controllers.session.IncomingCallActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * "lime" pushes as Firebase hands them to the service the manifest names for its messaging event: a chat and a
 * workbox message each post a notification on a channel the app set up, an incoming call rings once the client
 * is connected, and a new token goes on to the server.
 */
@RunWith(FcmListenerServiceTest.PushHostRunner::class)
@Config(application = LimeApp::class)
class FcmListenerServiceTest {

    @Test
    fun pushesPostNotificationsRingTheCallAndHandOnTheToken() {
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        // loginUser is set to the signed-in currentUser.
        HLClient.hlGaldrClient.loginUser = HLClient.hlGaldrClient.currentUser
        SharedPrefsUtil.saveSharedSetting(app, "pref_refreshToken", "refresh-1")
        SharedPrefsUtil.saveSharedSetting(app, "registration_id", "old-token")
        // The service is resolved by action and package, so whichever FirebaseMessagingService
        // subclass the manifest names is the one under test. If none matches, resolveService gives
        // null and the !! fails.
        val declared = app.packageManager.resolveService(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
        val service = Robolectric.buildService(Class.forName(declared!!.serviceInfo.name).asSubclass(FirebaseMessagingService::class.java)).create().get()
        val notificationManager = app.getSystemService(NotificationManager::class.java)

        service.onMessageReceived(push("""{"action":"chat_message","title":"Chat","session_id":"s9","body":"Hello",
            "id":"m1","timestamp":1700000000,"owner":{"avatar":"","name":"Ann"}}"""))
        service.onMessageReceived(push("""{"action":"workbox-message-received","workbox_id":42,"target_user_id":5,
            "workbox_title":"Pump","avatar_url":"","user_name":"Bob","type":"Text"}"""))
        // No idle comes before this count, so both the chat and the workbox notification are
        // posted within onMessageReceived.
        val posted = shadowOf(notificationManager).allNotifications
        assertEquals(2, posted.size)
        assertTrue(posted.all { notificationManager.getNotificationChannel(it.channelId) != null })
        // Notification id 42 is the payload's workbox_id, and its first MessagingStyle message is
        // checked.
        val workboxMessage = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(shadowOf(notificationManager).getNotification(42))!!.messages[0]
        assertEquals("Bob sent a message", workboxMessage.text)
        // The chat notification is looked up by tag s9, its session_id, and id 7. The last saved
        // intent of its content PendingIntent must carry the message id m1.
        val openChat = shadowOf(shadowOf(notificationManager).getNotification("s9", 7).contentIntent).savedIntents.last()
        assertEquals("m1", openChat.getStringExtra(MessagingActivity.ARGUMENT_SESSION_MESSAGE_ID))

        service.onMessageReceived(push("""{"action":"incoming_call","title":"Call","session_id":"s1","session_token":"t1",
            "request_id":"r1","contact":{"avatar":"","name":"Caller 8","contact_id":"8"}}"""))
        // The ringing notification is only looked for after onGaldrClientConnected and an idle.
        HLClient.hlGaldrClient.onGaldrClientConnected()
        shadowOf(Looper.getMainLooper()).idle()
        val ringing = shadowOf(notificationManager).getNotification(2).contentIntent
        assertEquals(IncomingCallActivity::class.java.name, shadowOf(ringing).savedIntent.component!!.className)

        service.onNewToken("new-token")
        // Index 1 of the recorded deviceSetPushId arguments holds the token.
        assertEquals("new-token", galdr.args("deviceSetPushId")[1])
    }

    /**
     * Each push carries its JSON under the data key lime.
     */
    private fun push(lime: String) = RemoteMessage.Builder("sender@fcm.googleapis.com").addData("lime", lime).build()

    /** LimeApp starts once per process: this test has a process of its own. */
    class PushHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
