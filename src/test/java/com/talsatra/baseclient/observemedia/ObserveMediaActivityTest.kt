/*
 * Robolectric tests for ObserveMediaActivity. Each test starts it through its start helper on a
 * host activity and builds it from the intent the host recorded. One test checks that a stopped
 * screen leaves no broadcast receiver of its own registered. The other inserts an image message
 * into the chat of a screen opened without a message id and checks that the screen stays open once
 * its reaction has run.
 */
package com.talsatra.baseclient.observemedia

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.TestClientApp
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket
import com.talsatra.common.entities.ChatMsgMetaData
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage
import com.talsatra.persistance.AuthorityProvider
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class ObserveMediaActivityTest {

    @Test
    fun aStoppedScreenNoLongerListensForTicketPushes() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // start launches from the host, so the shadow of the host holds the intent used on the
        // next line.
        ObserveMediaActivity.start(host, ImageChatMessage(5))
        // The screen is taken through setup, then pause and stop, so any receiver it registered
        // must be gone by the stopped state.
        Robolectric.buildActivity(ObserveMediaActivity::class.java, shadowOf(host).nextStartedActivity).setup().pause().stop()

        val app = shadowOf(ApplicationProvider.getApplicationContext<TestClientApp>())
        // Receivers are matched by their enclosing class, which also catches anonymous or inner
        // receivers declared in ObserveMediaActivity.
        assertTrue(app.registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == ObserveMediaActivity::class.java })
    }

    @Test
    fun aNewImageInTheChatOfAScreenOpenedWithoutAMessageIdKeepsItOpen() {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The screen is opened on ticket 5 in chat room5 with a null message id.
        ObserveMediaActivity.start(host, Ticket(5, "room5", emptyList()), null, false, false, false)
        val screen = Robolectric.buildActivity(ObserveMediaActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // registered after the screen's observer, so its query answers after the screen's one
        var answered = false
        DataBaseManager.getInstance().registerToChatMessagesDbChange(object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) = DataBaseManager.getInstance().getImageMessagesForDialog("room5") { answered = true }
        })

        // Inserting an image message for room5 changes the chat messages table, which notifies
        // both the screen's observer and the test's observer.
        DataBaseManager.getInstance().insertChatMessage(ChatMsgMetaData(ImageChatMessage(5).apply { messageQBId = "m1" }, "room5", "m1", true))
        // The loop polls up to 50 × 100 ms until the test's own query has answered. By then the
        // screen's query, registered earlier, has had its turn.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answered) break
            Thread.sleep(100)
        }

        assertTrue(answered)
        assertFalse(screen.isFinishing)
    }
}
