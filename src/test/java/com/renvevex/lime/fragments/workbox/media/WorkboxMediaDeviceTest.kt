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
import org.junit.rules.TemporaryFolder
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

/** A document Ann sends to her workbox chat, tapped: the media screen hands it to the device's viewer. */
private fun sendAndOpenDocument(folder: TemporaryFolder): Array<String> {
    val pdf = folder.newFile("manual.pdf").apply { writeBytes(standin.http.Media.pdf(listOf("Seal kit: SK-4."))) }
    return arrayOf(*SIGN_IN, "back", "tap nav_workboxes", "wait Pump 4 leak", "tap Pump 4 leak", "wait Check the valve",
        "tap attach_button", "tap Document", "pick $pdf", "wait manual.pdf", "tap manual.pdf", "wait 5")
}

/** Back from the viewer (Home, then the app again), the media screen stays and does not open the document again. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxDocumentDeviceTest : DeviceJobTest() {
    @Test
    fun documentOpensInTheViewerOnce() {
        DeviceJob(folder).start().use { job ->
            job.run(*sendAndOpenDocument(folder), "home", "launch", "wait 5")
            assertEquals(1, Regex("Viewer: ").findAll(job.printed).count())
        }
    }
}

/** On a device with no document viewer (-Ddevice.office=false), the media screen says that no app can open it. */
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxDocumentNoViewerDeviceTest : DeviceJobTest() {
    @Test
    fun documentWithoutViewer() {
        System.setProperty("device.office", "false")
        try {
            DeviceJob(folder).start().use { it.run(*sendAndOpenDocument(folder), "wait No app can open this.") }
        } finally {
            System.clearProperty("device.office")
        }
    }
}
