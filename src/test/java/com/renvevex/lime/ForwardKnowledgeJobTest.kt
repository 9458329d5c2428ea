package com.renvevex.lime

import com.renvevex.lime.controllers.AppMainScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/**
 * From the start: Ann forwards the knowledge image "P-4 cutaway" into workbox 1001; the workbox opens, the
 * copy is posted there, and Back leaves the workbox for Knowledge (the workbox took the place of "Select a workbox").
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class ForwardKnowledgeJobTest : DeviceJobTest() {
    @Test
    fun knowledgeForwardedIntoAWorkboxIsPostedThere() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "tap Knowledge",
                "wait Pumps", "tap Pumps", "wait P-4 cutaway", "long P-4 cutaway", "tap Forward", "wait Select a workbox",
                "tap Pump 4 leak", "wait Write a message")
            repeat(30) { if (!job.printed.contains("ann workbox_send_message")) job.run("wait 1") }
            assertTrue(job.printed.contains("ann workbox_send_message"))
            job.run("back", "wait Pumps")
            assertTrue(job.device.activity is AppMainScreen)
        }
    }
}
