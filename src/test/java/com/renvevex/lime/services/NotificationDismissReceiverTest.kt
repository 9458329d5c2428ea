/*
 * Two checks of the actions on call notifications. The first builds an incoming-call notification
 * with NotificationUtil, posts it as id 2 and sends its Decline action. After the main looper
 * runs, it expects no notification left. The second shows missed-call notifications for s1 and s2
 * and sends each Join action. It expects the fired intents to carry both session ids, so each Join
 * opens its own session.
 */
package com.renvevex.lime.services

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.test.core.app.ApplicationProvider
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfoBuilder
import com.renvevex.lime.misc.NotificationUtil
import com.squareup.picasso.Picasso
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class NotificationDismissReceiverTest {

    @Test
    fun declineOnTheIncomingCallNotificationRemovesIt() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // the avatar is loaded with Picasso, which its content provider sets up on a device
        Picasso.setSingletonInstance(Picasso.Builder(app).build())
        val notification = NotificationUtil.fireIncomingCallNotification(
            app, app, NotificationManagerCompat.from(app), "Ann Lee", "is calling", "", false)
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The test posts the notification itself, under id 2, the id the decline is then expected
        // to clear.
        manager.notify(2, notification)

        val decline = notification.actions.single { it.title == "Decline" }
        decline.actionIntent.send()
        // The decline's handling runs on the main looper, so the looper is idled before the
        // manager is checked.
        ShadowLooper.idleMainLooper()

        assertNull(shadowOf(manager).getNotification(2))
        assertEquals(0, shadowOf(manager).size())
    }

    @Test
    fun joinOnAnEarlierMissedCallStillOpensItAfterASecondMissedCall() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        for (session in listOf("s1", "s2")) {
            NotificationUtil.displayMissedCallNotification(app,
                HLVideoEntryInfoBuilder(session, "token-$session").setContactDisplayName("Ann Lee").createHLVideoEntryInfo())
        }
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notifications with no actions are skipped. Where there are actions, single requires
        // exactly one titled Join.
        val joins = shadowOf(manager).allNotifications.mapNotNull { n -> n.actions?.single { it.title == "Join" }?.actionIntent }
        joins.forEach { it.send() }
        // The ids are sorted, so the order of allNotifications does not affect the result.
        assertEquals(listOf("s1", "s2"), joins.map { shadowOf(it).savedIntents.last().getStringExtra("EXTRA_SESSION_ID_LABEL") }.sorted())
    }
}
