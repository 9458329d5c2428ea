package com.renvevex.lime.fragments.workbox.participants

import com.renvevex.lime.Device
import com.renvevex.lime.DeviceRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.SIGN_IN
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.shadows.ShadowDialog
import standin.StandIns

/**
 * A workbox's participants from the start against the stand-ins: Ann adds Cy Cole from her contacts, and Remove
 * on Bo Brandt asks to remove him (not to close the workbox) and removes him.
 */
@RunWith(WorkboxParticipantsDeviceTest.ParticipantsDevice::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
class WorkboxParticipantsDeviceTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun participantIsAddedAndAnotherRemoved() {
        val standins = folder.newFolder()
        StandIns(standins, File("stubs/standin/data.json"), 0).start()
        Device(standins).use { device ->
            device.start().run(listOf(*SIGN_IN, "back", "tap nav_workboxes",
                "wait Pump 4 leak", "tap Pump 4 leak", "wait Check the valve", "menu Participants", "wait Bo Brandt",
                "tap add_participant", "wait Cy Cole", "tap Cy Cole", "tap invite", "wait Cy Cole", "tap Remove"))
            assertTrue(screen(device).contains("Remove Bo Brandt from this workbox?"))
            device.run(listOf("tap OK"))
            assertTrue(screen(device).contains("Bo Brandt was removed"))
            assertEquals("actions that failed", 0, device.failures)
        }
    }

    /** The texts of the screen and of the dialog shown over it. */
    private fun screen(device: Device) = device.shownTexts(device.activity!!.window.decorView) +
        (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { device.shownTexts(it.window!!.decorView) } ?: emptyList())

    /** LimeApp starts once per process: this test has a process of its own. */
    class ParticipantsDevice(testClass: Class<*>) : DeviceRunner(testClass)
}
