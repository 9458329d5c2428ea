/*
 * Fetches, page by page over a connected network, the knowledge entities of one folder that
 * changed between the folder's locally stored delta time and the server's response delta time. The
 * folder id travels in the job extras under "folder_id". getEndpointCall copies it into mFolderId,
 * and both the after-pages callback and the already-added filter read that field, so they rely on
 * getEndpointCall having run first. After the last page, the response delta time is handed to the
 * database as the folder's new delta time.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.knowledge.GetEntitiesDeltasJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class GetAllEntitiesOfFolderJob extends GetEntitiesDeltasJob {
    public static final String JOB_TAG = "get_all_entities_of_folder";
    private static final String LOG_TAG = "GetAllEntitiesOfFolderJob";

    /**
     * The tag is built per folder: folder 42 gives "get_all_entities_of_folder#42", so jobs for
     * different folders get different tags.
     */
    public static void scheduleJob(int folderId) {
        Log.i(LOG_TAG, "scheduleJob() called with: folderId = [" + folderId + "]");
        scheduleOneTimeJobNow(getJobTag(folderId), getExtras(folderId), JobRequest.NetworkType.CONNECTED);
    }

    /**
     * Puts the id under "folder_id", the same key getEndpointCall reads back; the method is
     * protected static, so subclasses can reuse it.
     */
    protected static PersistableBundleCompat getExtras(int folderId) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt("folder_id", folderId);
        return extras;
    }

    /**
     * Stays 0 until getEndpointCall reads the extras; a bundle without "folder_id" also leaves it
     * 0.
     */
    private int mFolderId;

    public GetAllEntitiesOfFolderJob() {
        TAG = LOG_TAG;
    }

    /**
     * Builds the request for one page. The page index and page size go into the query map, and the
     * time window runs from the folder's stored delta time up to getResponseDeltaTime().
     */
    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageIndex, PersistableBundleCompat extras) {
        // Get the endpoint call for this duration/param changes
        mFolderId = extras.getInt("folder_id", 0);
        long oldestDeltaTimeForIteration = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                .getFolderDeltaTimeSync(mFolderId);

        Map<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put(getFirstPageKey(), String.valueOf(pageIndex));
        paramsMap.put(getPageSizeKey(), String.valueOf(getPageSize()));
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllItemsOfFolderRequestCall(mFolderId, paramsMap,
                oldestDeltaTimeForIteration, getResponseDeltaTime(), null);
    }

    /**
     * The base handling runs before the delta time is stored. The next run's window, read in
     * getEndpointCall, then starts from this server time.
     */
    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper result) {
        super.onAllPagesRetrieved(result);
        long serverTime = getResponseDeltaTime();
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateDeltaTimeInFolderIfRequired(mFolderId, serverTime);
    }

    /**
     * Reads the folder's stored time again instead of reusing the value from getEndpointCall, and
     * lets the shared helper decide from both times which stored entities need updating.
     */
    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> baseEntities) {
        long serverTime = getResponseDeltaTime();
        long localTime = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFolderDeltaTimeSync(mFolderId);
        return getKnowledgeBaseEntitiesToBeUpdated(baseEntities, serverTime, localTime);
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * Joins with "#", e.g. JOB_TAG and 42 become "get_all_entities_of_folder#42".
     */
    private static String getJobTag(int folderId) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(folderId)});
    }
}
