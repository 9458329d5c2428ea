/*
 * Resolves knowledge entities whose body is still stored as a URL by downloading their text and
 * writing it back to the database, as a single app-wide one-time job on a connected network.
 * Scheduling is skipped while a job with the fixed tag is pending or running, and no extras are
 * passed. The job returns false when any entity still points at a URL after the download pass.
 */
package com.talsatra.common.job.knowledge

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.talsatra.common.job.core.FBJobManager
import com.talsatra.common.job.core.FBNetworkJob
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.KnowledgeUtil
import com.talsatra.common.utils.Log

class GetLongTextBodyJob : FBNetworkJob() {

    companion object {

        const val JOB_TAG = "get_long_text_body_job"

        private const val LOG_TAG = "GetLongTextBodyJob"

        fun getJobTag() = JOB_TAG

        private fun isRunning() = FBJobManager.isJobPendingOrRunningForTag(getJobTag())

        private fun scheduleOnceIfNeeded() {
            if (isRunning()) {
                return
            }

            FBNetworkJob.scheduleOneTimeJobNow(JOB_TAG, PersistableBundleCompat(), JobRequest.NetworkType.CONNECTED)
        }

        fun scheduleJob(){
            scheduleOnceIfNeeded()
        }

    }

    override fun onHandleJob(params: Job.Params): Boolean {

        val success = super.onHandleJob(params)

        // Unlike the other knowledge jobs, a false base check is passed on as the job result.
        if (!success) {
            return false
        }

        val knowledgeBaseEntities = DataBaseManager
            .getInstance().knowledgeEntitiesDbManager
            .baseEntitiesWithBodyUrl

        // A null or empty list means nothing is pending, which counts as success.
        if (knowledgeBaseEntities.isNullOrEmpty()) {
            return true
        }

        KnowledgeUtil.downloadTextFilesForDBEntities(knowledgeBaseEntities)

        var allFilesAreDownloaded = true

        // The loop reads isBodyUrl and description from the same objects handed to
        // downloadTextFilesForDBEntities, so it sees any changes that call made; e.g. with three
        // entities where one keeps its URL, two bodies are saved and the job returns false.
        for (baseEntity in knowledgeBaseEntities) {

            if (baseEntity.isBodyUrl) {
                allFilesAreDownloaded = false

            } else {
                DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateKnowledgeItemBodyUrl(
                    baseEntity.itemId,
                    baseEntity.description
                )
            }
        }

        Log.d(LOG_TAG, "all items were processed: $allFilesAreDownloaded")

        return allFilesAreDownloaded
    }

    override fun getJobIdentifierTag(params: Job.Params) = JOB_TAG
}
