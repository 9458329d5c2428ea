/*
 * A Robolectric test for FBJobManager.cancelProcedureUploadJobs. It schedules two upload jobs for
 * ticket 5, one for procedure "12" and one for procedure "123", cancels the uploads of "12", and
 * checks that the job for "123" is still scheduled, so the cancel does not match ids that merely
 * contain the given one.
 */
package com.talsatra.common.job.core

import androidx.work.impl.WorkManagerImpl
import com.evernote.android.job.JobManager
import com.evernote.android.job.JobRequest
import com.talsatra.baseclient.TestClientApp
import com.talsatra.common.job.logic.UploadTicketTaskActionMediaToS3Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class FBJobManagerTest {

    /** Scheduling queues on the test app's WorkManager; later tests start their own. */
    @After
    fun stopWorkManager() = WorkManagerImpl.setDelegate(null)

    @Test
    fun cancellingAProcedureKeepsTheUploadsOfAProcedureWhoseIdContainsIt() {
        // Both tags are built for ticket 5. Only the procedure id differs, and "123" starts with
        // "12".
        val other = UploadTicketTaskActionMediaToS3Job.getJobTag(5, "123")
        for (tag in listOf(UploadTicketTaskActionMediaToS3Job.getJobTag(5, "12"), other)) {
            // The execution window of one to two hours keeps the jobs pending, so they are still
            // listed when the test reads them.
            JobRequest.Builder(tag).setExecutionWindow(3_600_000, 7_200_000).build().schedule()
        }

        FBJobManager.cancelProcedureUploadJobs("12")

        // Only tags starting with the upload job prefix are compared, so jobs scheduled by
        // anything else do not affect the result.
        assertEquals(listOf(other), JobManager.instance().allJobRequests.map { it.tag }
            .filter { it.startsWith(UploadTicketTaskActionMediaToS3Job.JOB_TAG) })
    }
}
