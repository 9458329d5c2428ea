package com.renvevex.lime

import android.view.View
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.annotation.experimental.LazyApplication

/**
 * A procedure run from the README's start, against the stand-ins: Ann starts the data file's procedure from its
 * folder, which makes its workbox, and its Procedure tab shows the task with the procedure's steps and their actions.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
class ProcedureTabTest : DeviceJobTest() {
    @Test
    fun startedProcedureShowsItsSteps() {
        DeviceJob(folder).start().use { job ->
            job.run(*SIGN_IN, "back", "tap Knowledge",
                "wait Pumps", "tap Pumps", "wait Start procedure", "tap Start procedure", "wait Procedure: Monthly",
                "tap Procedure", "wait 1. Identify the pump", "wait Press to scan")
            // the task's page is the one the procedure's flipper shows, not the start page behind it
            assertFalse(job.device.activity!!.findViewById<View>(R.id.start_task_title).isShown)
        }
    }
}
