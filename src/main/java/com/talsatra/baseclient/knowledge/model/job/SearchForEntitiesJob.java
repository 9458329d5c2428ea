/*
 * Searches the knowledge entities of a folder by text, page by page, as a deltas job.
 * scheduleJobIfRequired stores the folder id and search term in the extras and schedules a
 * one-time job that needs a network connection. For each page, the base class calls
 * getEndpointCall, which reads those extras back and builds the search call with the stored
 * overall delta time.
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
import com.talsatra.common.job.knowledge.SearchForEntitiesDeltasAbsJob;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.Log;

import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class SearchForEntitiesJob extends SearchForEntitiesDeltasAbsJob {

    //region JOB vars
    private final static String TAG = "SearchForEntitiesJob";

    /**
     * JOB identification tag. Necessary.
     */
    public static final String JOB_TAG = "search_for_entities_deltas";

    //endregion vars


    public static void scheduleJobIfRequired(int folderId, String text) {
        Log.i("JobTracking", "scheduleJob() called with: " +
                        "folderId = [" + folderId + "], " +
                        "searchTerm = [" + text + "]");

        //Do not initiate search request if the search text is short.
        if(text != null && text.length() < 3) {
            // Terms shorter than three characters are dropped, so "ab" schedules nothing while
            // "abc" does; a null term still schedules a search.
            return;
        }

        // create job in order to search for entities
        PersistableBundleCompat extras = new PersistableBundleCompat();
        // getEndpointCall reads these same literal keys, so a change must be made in both places.
        extras.putInt("folder_id", folderId);
        extras.putString("search_term", text);

        scheduleOneTimeJob(getJobTag(folderId, text), extras, 800L, 820L, JobRequest.NetworkType.CONNECTED, true, true);
    }

    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageIndex, PersistableBundleCompat extras) {
        //Prepare params
        int folderId = extras.getInt("folder_id", 0);
        String text = extras.getString("search_term", null);
        // The request sends the persisted overall delta time together with getResponseDeltaTime()
        // from the base class.
        long deltaTimestamp = PersistenceManager.getInstance().getKnowledgeOverallDeltaTime();
        Map<String, String> pageParams = new ArrayMap<>();
        // Page index and size are sent as strings, so page 2 with a page size of 20 becomes "2"
        // and "20" under the base class's keys.
        pageParams.put(getFirstPageKey(), String.valueOf(pageIndex));
        pageParams.put(getPageSizeKey(), String.valueOf(getPageSize()));

        return RequestManager.getInstance().getKnowledgeRequestManager().getSearchEntitiesRequestCall(folderId, text, pageParams, deltaTimestamp, getResponseDeltaTime(), null);
    }

    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> entities) {
        // Search results are returned unchanged, with no filtering of entities already added.
        return entities;
    }


    private static String getJobTag(int folderId, String text) {
        // The folder id and text are not used, so every search is scheduled under the same tag.
        return JOB_TAG;
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

}
