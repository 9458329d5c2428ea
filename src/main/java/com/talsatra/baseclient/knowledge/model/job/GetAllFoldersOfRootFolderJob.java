/*
 * Fetches, page by page over a connected network, only the folders at the root level. It uses the
 * root-items request with a "FOLDER" type filter, and the window starts at the root folder delta
 * time kept by PersistenceManager. The job needs no extras and runs under one fixed tag. No
 * after-pages or already-added override is declared, so the base class handles both.
 */
package com.talsatra.baseclient.knowledge.model.job;

import androidx.collection.ArrayMap;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.knowledge.GetEntitiesDeltasJob;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.Log;

import java.util.Map;

import retrofit2.Call;

public class GetAllFoldersOfRootFolderJob extends GetEntitiesDeltasJob {

    public static final String JOB_TAG = "get_all_folders_of_root_folder";
    private static final String LOG_TAG = "GetAllFoldersOfRootFolderJob";

    public static void scheduleJob() {
        Log.i(LOG_TAG, "scheduleJob() called");
        // Null extras are safe because getEndpointCall never reads them.
        scheduleOneTimeJobNow(getJobTag(), null, JobRequest.NetworkType.CONNECTED);
    }

    public GetAllFoldersOfRootFolderJob() {
        TAG = LOG_TAG;
    }

    /**
     * The lower bound is the same persisted root time that the root entities job reads and writes.
     */
    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageIndex, PersistableBundleCompat extras) {
        // Get the endpoint call for this duration/param changes
        long oldestDeltaTimeForIteration = PersistenceManager.getInstance().getKnowledgeRootFolderDeltaTime();
        Map<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put(getFirstPageKey(), String.valueOf(pageIndex));
        paramsMap.put(getPageSizeKey(), String.valueOf(getPageSize()));
        // The "FOLDER" filter restricts results to folders; the entities job passes null.
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllRootFolderItemsRequestCall(paramsMap,
                oldestDeltaTimeForIteration, getResponseDeltaTime(), new String[] {"FOLDER"});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * The bare constant, so all root folder listing requests share one tag.
     */
    private static String getJobTag() {
        return JOB_TAG;
    }
}
