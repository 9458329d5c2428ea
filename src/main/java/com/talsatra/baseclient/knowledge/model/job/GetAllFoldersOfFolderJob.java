/*
 * Fetches, page by page over a connected network, only the sub-folders of one folder. It uses the
 * folder-items request with a type filter of "FOLDER". The folder id is carried in the extras
 * under "folder_id". getEndpointCall reads it into a local variable on each call and uses the
 * folder's stored database delta time as the lower bound of the window. This class overrides
 * neither the after-pages callback nor the already-added filter, so the base class behaviour for
 * both applies unchanged.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.knowledge.GetEntitiesDeltasJob;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;

import java.util.Map;

import retrofit2.Call;

public class GetAllFoldersOfFolderJob extends GetEntitiesDeltasJob {
    public static final String JOB_TAG = "get_all_folders_of_folder";
    private static final String LOG_TAG = "GetAllFoldersOfFolderJob";

    /**
     * The tag is per folder, e.g. folder 42 gives "get_all_folders_of_folder#42".
     */
    public static void scheduleJob(int folderId) {
        Log.i(LOG_TAG, "scheduleJob() called with: folderId = [" + folderId + "]");
        scheduleOneTimeJobNow(getJobTag(folderId), getExtras(folderId), JobRequest.NetworkType.CONNECTED);
    }

    /**
     * Writes the id under "folder_id", the key getEndpointCall reads.
     */
    protected static PersistableBundleCompat getExtras(int folderId) {
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt("folder_id", folderId);
        return extras;
    }

    public GetAllFoldersOfFolderJob() {
        TAG = LOG_TAG;
    }

    /**
     * The folder id is read into a local variable, not a field, because no other method here needs
     * it. A missing key gives folder 0.
     */
    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageIndex, PersistableBundleCompat extras) {
        // Get the endpoint call for this duration/param changes
        int folderId = extras.getInt("folder_id", 0);
        long oldestDeltaTimeForIteration = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                .getFolderDeltaTimeSync(folderId);

        Map<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put(getFirstPageKey(), String.valueOf(pageIndex));
        paramsMap.put(getPageSizeKey(), String.valueOf(getPageSize()));
        // The last argument limits the response to items of type "FOLDER", whereas the entities
        // job passes null.
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllItemsOfFolderRequestCall(folderId, paramsMap,
                oldestDeltaTimeForIteration, getResponseDeltaTime(), new String[] {"FOLDER"});
    }

    /**
     * Joins JOB_TAG and the id with "#", e.g. "get_all_folders_of_folder#42".
     */
    private static String getJobTag(int folderId) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(folderId)});
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }
}
