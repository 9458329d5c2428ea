package com.renvevex.lime

import java.io.File
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import standin.StandIns

/**
 * A procedure run from the README's start, against the stand-ins (T1): Ann starts the data file's procedure from its
 * folder, which makes its workbox, and its Procedure tab shows the task with the procedure's steps and their actions.
 */
@RunWith(ProcedureTabTest.ProcedureDevice::class)
@Config(application = LimeApp::class, qualifiers = "w360dp-h640dp-xhdpi")
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProcedureTabTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun startedProcedureShowsItsSteps() {
        val standins = folder.newFolder()
        StandIns(standins, File("stubs/standin/data.json"), 0).start()
        Device(standins).use { device ->
            device.start().run(listOf(*SIGN_IN, "back", "tap Knowledge",
                "wait Pumps", "tap Pumps", "wait Start procedure", "tap Start procedure", "wait Procedure: Monthly",
                "tap Procedure", "wait 1. Identify the pump", "wait Press to scan"))
            assertEquals("actions that failed", 0, device.failures)
            // the task's page is the one the procedure's flipper shows, not the start page behind it
            assertFalse(device.activity!!.findViewById<View>(R.id.start_task_title).isShown)
        }
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class ProcedureDevice(testClass: Class<*>) : DeviceRunner(testClass)
}
