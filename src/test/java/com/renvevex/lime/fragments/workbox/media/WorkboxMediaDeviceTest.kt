package com.renvevex.lime.fragments.workbox.media

import android.app.DownloadManager
import android.widget.ImageView
import com.renvevex.lime.Device
import com.renvevex.lime.DeviceRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.SIGN_IN
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager
import standin.StandIns

/**
 * A workbox's media from the start against the stand-ins: a photo Ann takes in her workbox chat opens on its media
 * screen, read from the secure storage, and Download saves it.
 */
@RunWith(WorkboxMediaDeviceTest.MediaDevice::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxMediaDeviceTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun photoFromTheChatOpensAndDownloads() {
        val standins = folder.newFolder()
        StandIns(standins, File("stubs/standin/data.json"), 0).start()
        Device(standins).use { device ->
            device.start().run(listOf(*SIGN_IN, "back", "tap nav_workboxes",
                "wait Pump 4 leak", "tap Pump 4 leak", "wait Check the valve", "tap attach_button", "tap Take a photo",
                "wait .jpg", "tap .jpg", "wait 5"))
            val media = device.activity as WorkboxMediaActivity
            assertNotNull(media.findViewById<ImageView>(R.id.media_image).drawable)
            device.run(listOf("tap Download", "wait 3"))
            val download = shadowOf(media.getSystemService(DownloadManager::class.java)).getRequest(0)
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, Shadow.extract<ShadowDownloadManager.ShadowRequest>(download).status)
            assertEquals("actions that failed", 0, device.failures)
        }
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class MediaDevice(testClass: Class<*>) : DeviceRunner(testClass)
}
