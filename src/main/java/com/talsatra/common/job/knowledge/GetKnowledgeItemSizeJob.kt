/*
 * Fetches the folder size of one knowledge item from the server in a one-time job that needs a
 * connected network, saves it to the knowledge database and posts a KnowledgeSizeUpdatedEvent.
 * scheduleJob enqueues a job only when none with that item's tag is already pending or running, so
 * repeated requests for one item collapse into one. The item id travels in the job extras and is
 * read back in onHandleJob, which makes a blocking server call. The job reports true in every
 * case, including failed or skipped fetches.
 */
package com.talsatra.common.job.knowledge

import android.text.TextUtils
import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.talsatra.common.bus.FBEventBus
import com.talsatra.common.bus.events.knowledge.KnowledgeSizeUpdatedEvent
import com.talsatra.common.communication.baseResponses.ServerResponse
import com.talsatra.common.communication.knowledgeServerInterface.entity.FolderSizeResult
import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.job.core.FBJobManager
import com.talsatra.common.job.core.FBNetworkJob
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.Log
import retrofit2.Call

class GetKnowledgeItemSizeJob : FBNetworkJob() {

    companion object {

        const val JOB_TAG = "get_knowledge_item_size_job"

        private const val LOG_TAG = "GetKnowledgeItemSizeJob"

        private const val PARAM_EXTRA_KEY_ITEM_ID = "item_id"

        private const val JOB_RESULT = true

        /**
         * Builds a per-item tag by joining with "#", e.g. item 42 gives
         * "get_knowledge_item_size_job#42"; isRunning and scheduling use this tag, while
         * getJobIdentifierTag returns the bare JOB_TAG.
         */
        fun getJobTag(itemId: Int) =
            TextUtils.join("#", arrayOf(JOB_TAG, itemId.toString()))

        fun isRunning(itemId: Int) = FBJobManager.isJobPendingOrRunningForTag(getJobTag(itemId))

        fun scheduleJob(itemId: Int) {

            scheduleOneIfNeeded(itemId)
        }

        private fun scheduleOneIfNeeded(itemId: Int) {

            if (!isRunning(itemId)) {
                FBNetworkJob.scheduleOneTimeJobNow(
                    getJobTag(itemId),
                    getExtras(itemId),
                    JobRequest.NetworkType.CONNECTED
                )
            }
        }

        private fun getExtras(itemId: Int): PersistableBundleCompat {

            val extras = PersistableBundleCompat()

            extras.putInt(PARAM_EXTRA_KEY_ITEM_ID, itemId)

            return extras
        }
    }

    override fun onHandleJob(params: Job.Params): Boolean {

        val bundle = super.onHandleJob(params)

        // When the base class's onHandleJob returns false the job stops here, still returning
        // JOB_RESULT, which is true.
        if (!bundle) {
            return JOB_RESULT
        }

        val bundleExtras = params.extras

        // A missing key yields -1, so the check below treats an absent id like 0 or a negative id
        // and skips the server call.
        val itemId = bundleExtras.getInt(PARAM_EXTRA_KEY_ITEM_ID, -1)

        if (itemId <= 0) {
            return JOB_RESULT
        }

        fetchSizeFromServer(itemId)

        return JOB_RESULT
    }

    private fun fetchSizeFromServer(itemId: Int) {

        try {
            val getFolderSizeCall = RequestManager.getInstance()
                .knowledgeRequestManager
                .getFolderSize(itemId) as Call<ServerResponse<FolderSizeResult>>

            // execute() is a synchronous Retrofit call that blocks this job's thread; network and
            // parsing errors surface as exceptions caught below.
            val getFolderSizeResponse = getFolderSizeCall.execute()

            if (getFolderSizeResponse.isSuccessful) {

                val serverResponse = getFolderSizeResponse.body()

                // A non-2xx response, an empty body or a null result all skip the update without
                // logging.
                serverResponse?.result?.let {

                    val size = it.folderSize

                    DataBaseManager
                        .getInstance()
                        .knowledgeEntitiesDbManager
                        .updateKnowledgeItemSize(itemId, size)

                    // Posted after the database write, so subscribers that reload from the
                    // database see the new size.
                    FBEventBus.getBus().post(KnowledgeSizeUpdatedEvent(itemId, size))

                    Log.d(
                        LOG_TAG,
                        "for knowledge item: $itemId size was updated to $size"
                    )
                }
            }
        } catch (e: Exception) {
            // Any exception is only logged; the caller still returns true.
            Log.e(LOG_TAG, e.message)
        }
    }

    override fun getJobIdentifierTag(params: Job.Params) = JOB_TAG
}
