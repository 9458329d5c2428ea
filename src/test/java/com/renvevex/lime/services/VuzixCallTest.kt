/*
 * Sets the build manufacturer to vuzix, signs in and delivers an incoming video request through
 * the client. After the main looper runs, the next started activity must be IncomingCallActivity
 * with acceptedCallFromNotification true. No notification may be active afterwards.
 */
package com.renvevex.lime.services

import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.controllers.session.IncomingCallActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowBuild

/** On a Vuzix headset (the maker's device profile) an incoming call is answered at once, without ringing. */
@RunWith(VuzixCallTest.VuzixHost::class)
@Config(application = LimeApp::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class VuzixCallTest {

    @Test
    fun incomingCallIsAcceptedWithoutRinging() {
        // With LazyApplication on, the application is only created at getApplicationContext. The
        // manufacturer is therefore already vuzix when LimeApp starts.
        ShadowBuild.setManufacturer("vuzix")
        val app = ApplicationProvider.getApplicationContext<LimeApp>()
        signIn(HLClient.hlGaldrClient, FakeGaldrServer())
        // The request arrives with session s1, token token-s1, request r1 and caller contact 8.
        HLClient.hlGaldrClient.clientSessionVideoRequested("0", "s1", "token-s1", "r1", BriefContact(8, "Caller 8", "caller8", Avatar()))
        shadowOf(Looper.getMainLooper()).idle()

        val started = shadowOf(app).nextStartedActivity
        assertEquals(IncomingCallActivity::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("acceptedCallFromNotification", false))
        // Zero active notifications shows that no ringing notification was posted before the call
        // was accepted.
        assertEquals(0, (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).activeNotifications.size)
    }

    /** The maker is read once per process, when the device profile is first asked for: a process of its own. */
    class VuzixHost(testClass: Class<*>) : DeviceHostRunner(testClass)
}
