/*
 * Fetches, page by page when a network is connected, the root folder's knowledge entities that
 * changed since the root folder delta time kept by PersistenceManager. No item id is involved, so
 * the job is scheduled with null extras and one fixed tag. Each page request sends the page index
 * and size with the stored time and getResponseDeltaTime(). After the last page, the response
 * delta time becomes the new stored root folder time. Already stored entities are filtered by
 * comparing those two times.
 */
package com.talsatra.baseclient.knowledge.model.job;

import androidx.collection.ArrayMap;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.knowledge.GetEntitiesDeltasJob;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.Log;

import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class GetAllEntitiesOfRootFolderJob extends GetEntitiesDeltasJob {
    public static final String JOB_TAG = "get_all_entities_of_root_folder";
    private static final String LOG_TAG = "GetAllEntitiesOfRootFolderJob";

    public static void scheduleJob() {
        Log.i(LOG_TAG, "scheduleJob() called");
        // Null extras work here because getEndpointCall never reads its extras argument.
        scheduleOneTimeJobNow(getJobTag(), null, JobRequest.NetworkType.CONNECTED);
    }

    public GetAllEntitiesOfRootFolderJob() {
        TAG = LOG_TAG;
    }

    /**
     * The lower bound of the window comes from PersistenceManager rather than the database, and no
     * id is sent with the request.
     */
    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageIndex, PersistableBundleCompat extras) {
        // Get the endpoint call for this duration/param changes
        long oldestDeltaTimeForIteration = PersistenceManager.getInstance().getKnowledgeRootFolderDeltaTime();
        Map<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put(getFirstPageKey(), String.valueOf(pageIndex));
        paramsMap.put(getPageSizeKey(), String.valueOf(getPageSize()));
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllRootFolderItemsRequestCall(paramsMap,
                oldestDeltaTimeForIteration, getResponseDeltaTime(), null);
    }

    /**
     * The response delta time is stored only after the base handling returns, so the next run asks
     * for changes from this server time onward.
     */
    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper result) {
        super.onAllPagesRetrieved(result);
        long serverTime = getResponseDeltaTime();
        PersistenceManager.getInstance().setKnowledgeRootFolderDeltaTime(serverTime, true);
    }

    /**
     * Re-reads the persisted root time and passes it, together with the server time, to the shared
     * filter that picks entities to update.
     */
    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> baseEntities) {
        long serverTime = getResponseDeltaTime();
        long localTime = PersistenceManager.getInstance().getKnowledgeRootFolderDeltaTime();
        return getKnowledgeBaseEntitiesToBeUpdated(baseEntities, serverTime, localTime);
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * Always the bare constant, so every root folder request shares one tag.
     */
    private static String getJobTag() {
        return JOB_TAG;
    }
}
