/*
 * A background job that fetches, page by page, the knowledge items linked to one item, asking the
 * server only for changes since a delta time. scheduleJob queues a one-time run that needs a
 * network connection and is keyed by item id. The base job then calls getEndpointCall for each
 * page, which also stores the item id. After the last page, onAllPagesRetrieved saves the new
 * delta time and records the links. handleAlreadyAddedBaseEntities compares entities already
 * stored against that item's saved delta time.
 */
package com.talsatra.baseclient.knowledge.model.job

import android.text.TextUtils
import android.util.ArrayMap

import com.evernote.android.job.Job
import com.evernote.android.job.JobRequest
import com.evernote.android.job.util.support.PersistableBundleCompat
import com.talsatra.common.communication.baseResponses.ServerResponse
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeLinkedItemsWrapper
import com.talsatra.common.communication.managers.RequestManager
import com.talsatra.common.job.core.FBJob
import com.talsatra.common.job.knowledge.GetEntitiesDeltasJob
import com.talsatra.common.managers.PersistenceManager
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.Log

import retrofit2.Call

class GetLinkedKnowledgeItemsJob : GetEntitiesDeltasJob() {
    private var itemId: Int = 0; // Id of the item whose linked items are retrieved

    /**
     * Sets the inherited TAG field to this job's log tag.
     */
    init {
        TAG = LOG_TAG
    }

    companion object {
        private const val LOG_TAG: String = "GetLinkedKnowledgeItemsJob"
        const val JOB_TAG: String = "get_linked_knowledge_items"
        // Extras
        private const val ARG_ITEM_ID = "item_id"

        fun scheduleJob(itemId: Int) {
            Log.i(LOG_TAG, "scheduleJob() called with: folderId = [$itemId]")
            // The tag carries the item id, e.g. 42 gives "get_linked_knowledge_items#42".
            FBJob.scheduleOneTimeJobNow(getJobTag(itemId), getExtras(itemId), JobRequest.NetworkType.CONNECTED)
        }

        private fun getExtras(itemId: Int): PersistableBundleCompat {
            val extras: PersistableBundleCompat = PersistableBundleCompat()
            extras.putInt(ARG_ITEM_ID, itemId)
            return extras
        }

        private fun getJobTag(folderId: Int): String {
            return TextUtils.join("#", arrayOf(JOB_TAG, folderId.toString()))
        }
    }

    /**
     * Returns the bare tag without the item id suffix.
     */
    override fun getJobIdentifierTag(params: Job.Params): String {
        return JOB_TAG
    }

    override fun getEndpointCall(pageNumber: Int, extras: PersistableBundleCompat): Call<ServerResponse<KnowledgeEntityItemsWrapper>> {
        // Kept in a field because onAllPagesRetrieved and handleAlreadyAddedBaseEntities read it
        // later; it stays 0 if the extra is missing.
        itemId = extras.getInt(ARG_ITEM_ID, 0);

        // Uses the later of the item's stored delta time and the overall knowledge delta time,
        // e.g. 100 and 250 give 250.
        val latestDeltaTime: Long = Math.max(DataBaseManager.getInstance().knowledgeEntitiesDbManager.getLinkedItemsDeltaTimeSync(itemId), PersistenceManager.getInstance().knowledgeOverallDeltaTime)
        val params = ArrayMap<String, String>()
        params[firstPageKey] = pageNumber.toString()
        params[pageSizeKey] = pageSize.toString()


        val call = RequestManager.getInstance().knowledgeRequestManager.getLinkedItemsRequestCall(itemId,
                params,
                latestDeltaTime,
                responseDeltaTime) as Call<ServerResponse<KnowledgeEntityItemsWrapper>>
        return call
    }

    override fun onAllPagesRetrieved(knowledgeEntityItemsWrapper: KnowledgeEntityItemsWrapper) {
        super.onAllPagesRetrieved(knowledgeEntityItemsWrapper)

        val responseDeltaTime = responseDeltaTime
        // Saves the response delta time for this item through the db manager before the links are
        // written.
        DataBaseManager.getInstance().knowledgeEntitiesDbManager.updateDeltaTimeForLinkedItemsIfRequired(itemId, responseDeltaTime)

        // The cast throws if the wrapper is not a KnowledgeLinkedItemsWrapper.
        DataBaseManager.getInstance().knowledgeEntitiesDbManager.linkKnowledgeItems(itemId, (knowledgeEntityItemsWrapper as KnowledgeLinkedItemsWrapper).linkedItemsIds);
    }

    override fun handleAlreadyAddedBaseEntities(alreadyAddedSortedBaseEntities: List<KnowledgeBaseEntity>)
            : List<KnowledgeBaseEntity> {
        return getKnowledgeBaseEntitiesToBeUpdated(
                alreadyAddedSortedBaseEntities,
                responseDeltaTime,
                DataBaseManager.getInstance().knowledgeEntitiesDbManager.getLinkedItemsDeltaTimeSync(itemId))
    }
}
