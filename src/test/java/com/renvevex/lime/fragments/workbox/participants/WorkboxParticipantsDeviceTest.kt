package com.renvevex.lime.fragments.workbox.participants

import com.renvevex.lime.Device
import com.renvevex.lime.DeviceJob
import com.renvevex.lime.DeviceJobTest
import com.renvevex.lime.SIGN_IN
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog

/**
 * A workbox's participants from the start against the stand-ins: Ann adds Cy Cole from her contacts, and Remove
 * on Bo Brandt asks to remove him (not to close the workbox) and removes him.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxParticipantsDeviceTest : DeviceJobTest() {
    @Test
    fun participantIsAddedAndAnotherRemoved() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "tap nav_workboxes",
                "wait Pump 4 leak", "tap Pump 4 leak", "wait Check the valve", "menu Participants", "wait Bo Brandt",
                "tap add_participant", "wait Cy Cole", "tap Cy Cole", "tap invite", "wait Cy Cole", "tap Remove")
            assertTrue(screen(job.device).contains("Remove Bo Brandt from this workbox?"))
            job.run("tap OK")
            assertTrue(screen(job.device).contains("Bo Brandt was removed"))
        }
    }

    /** The texts of the screen and of the dialog shown over it. */
    private fun screen(device: Device) = device.shownTexts(device.activity!!.window.decorView) +
        (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { device.shownTexts(it.window!!.decorView) } ?: emptyList())
}
