package com.renvevex.lime.fragments.workbox.media

import android.app.DownloadManager
import android.widget.ImageView
import com.renvevex.lime.DeviceJob
import com.renvevex.lime.DeviceJobTest
import com.renvevex.lime.R
import com.renvevex.lime.SIGN_IN
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDownloadManager

/**
 * A workbox's media from the start against the stand-ins: a photo Ann takes in her workbox chat opens on its media
 * screen, read from the secure storage, and Download saves it.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxMediaDeviceTest : DeviceJobTest() {
    @Test
    fun photoFromTheChatOpensAndDownloads() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "tap nav_workboxes",
                "wait Pump 4 leak", "tap Pump 4 leak", "wait Check the valve", "tap attach_button", "tap Take a photo",
                "wait .jpg", "tap .jpg", "wait 5")
            val media = job.device.activity as WorkboxMediaActivity
            assertNotNull(media.findViewById<ImageView>(R.id.media_image).drawable)
            job.run("tap Download", "wait 3")
            val download = shadowOf(media.getSystemService(DownloadManager::class.java)).getRequest(0)
            assertEquals(DownloadManager.STATUS_SUCCESSFUL, Shadow.extract<ShadowDownloadManager.ShadowRequest>(download).status)
        }
    }
}
