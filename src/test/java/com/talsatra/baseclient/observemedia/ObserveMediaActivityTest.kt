package com.talsatra.baseclient.observemedia

import androidx.appcompat.app.AppCompatActivity
import androidx.test.core.app.ApplicationProvider
import com.talsatra.baseclient.TestClientApp
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage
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
        ObserveMediaActivity.start(host, ImageChatMessage(5))
        Robolectric.buildActivity(ObserveMediaActivity::class.java, shadowOf(host).nextStartedActivity).setup().pause().stop()

        val app = shadowOf(ApplicationProvider.getApplicationContext<TestClientApp>())
        assertTrue(app.registeredReceivers.none { it.broadcastReceiver.javaClass.enclosingClass == ObserveMediaActivity::class.java })
    }
}
