/*
 * Fetches, page by page over a connected network, the favourited knowledge entities changed since
 * the favourites delta time held by PersistenceManager. The job takes no extras and runs under one
 * fixed tag. Each page request carries the page index, the page size, the stored time and
 * getResponseDeltaTime(). After the last page, the server time becomes the new stored favourites
 * time. Already stored entities are filtered by comparing the two times.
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

public class GetAllFavouritedEntitiesJob extends GetEntitiesDeltasJob {

    public static final String JOB_TAG = "get_all_favourited_entities";
    /**
     * Log tag used by scheduleJob.
     */
    private static final String TAG = "GetAllFavouritedEntitiesJob";

    public static void scheduleJob() {
        Log.i(TAG, "scheduleJob() called");
        scheduleOneTimeJobNow(getJobTag(), null, JobRequest.NetworkType.CONNECTED);
    }

    /**
     * The extras argument is ignored; scheduling passes null. The window starts at the persisted
     * favourites time.
     */
    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageIndex, PersistableBundleCompat extras) {
        // Get the endpoint call for this duration/params changes
        long oldestDeltaTimeForIteration = PersistenceManager.getInstance().getKnowledgeFavouritesDeltaTime();

        Map<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put(getFirstPageKey(), String.valueOf(pageIndex));
        paramsMap.put(getPageSizeKey(), String.valueOf(getPageSize()));
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllFavouritedEntitiesRequestCall(paramsMap,
                oldestDeltaTimeForIteration, getResponseDeltaTime(), null);
    }

    /**
     * The base class handles the pages first; only then is the favourites time advanced to the
     * server's response time.
     */
    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper result) {
        super.onAllPagesRetrieved(result);
        long serverTime = getResponseDeltaTime();
        PersistenceManager.getInstance().setKnowledgeFavouritesDeltaTime(serverTime, true);
    }

    /**
     * Compares the server time with the persisted favourites time through the shared helper to
     * keep only entities that need updating.
     */
    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> baseEntities) {
        long serverTime = getResponseDeltaTime();
        long localTime = PersistenceManager.getInstance().getKnowledgeFavouritesDeltaTime();
        return getKnowledgeBaseEntitiesToBeUpdated(baseEntities, serverTime, localTime);
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * Returns the constant, so all favourites requests share one tag.
     */
    private static String getJobTag() {
        return JOB_TAG;
    }
}
