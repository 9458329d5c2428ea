/*
 * Paged delta sync of the container items under one folder, built on GetEntitiesDeltasJob.
 * scheduleJob stores the folder id in the extras. getEndpointCall, given a page number, loads that
 * id into mFolderId and asks the server for items using the folder's stored children delta time
 * and the base job's response delta time. Once all pages arrive, the stored delta time is updated
 * from the folder id, the parent ids of updated items and the response delta time.
 */
package com.talsatra.baseclient.knowledge.model.job;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class GetAllEntitiesOfContainersInFolderJob extends GetEntitiesDeltasJob {

    private static final String LOG_TAG = "GetAllEntitiesOfContainersInFolderJob";


    public static final String JOB_TAG = "get_all_entities_of_containers_in_folder";

    /**
     * Set only in getEndpointCall; onAllPagesRetrieved and handleAlreadyAddedBaseEntities read it,
     * so they see the right folder only after an endpoint call, and 0 before.
     */
    private int mFolderId;

    public GetAllEntitiesOfContainersInFolderJob() {
        // Replaces the inherited TAG field with this class's log tag.
        TAG = LOG_TAG;
    }

    public static void scheduleJob(int folderId) {
        Log.i(LOG_TAG, "scheduleJob() called with: folderId = [" + folderId + "]");

        PersistableBundleCompat extras = new PersistableBundleCompat();

        // The literal key must match the one read back in getEndpointCall.
        extras.putInt("folder_id", folderId);

        scheduleOneTimeJobNow(getJobTag(folderId), extras, JobRequest.NetworkType.CONNECTED);
    }

    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageNumber, PersistableBundleCompat extras) {

        // A missing folder id falls back to 0.
        mFolderId = extras.getInt("folder_id", 0);
        // Read from the database on every page call rather than kept from an earlier page.
        long oldestDeltaTime = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFolderDeltaTimeForChildrenSync(mFolderId);
        Map<String, String> requestFields = new ArrayMap<>();
        // Page number and page size keys come from the base class.
        requestFields.put(getFirstPageKey(), String.valueOf(pageNumber));
        requestFields.put(getPageSizeKey(), String.valueOf(getPageSize()));

        return RequestManager.getInstance().getKnowledgeRequestManager().getAllContainersItemsOfFolderRequestCall(mFolderId, requestFields, oldestDeltaTime, getResponseDeltaTime(), null);
    }

    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper itemsWrapper) {
        // The base handling runs before the new delta time is written.
        super.onAllPagesRetrieved(itemsWrapper);
        long responseDeltaTime = getResponseDeltaTime();
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateDeltaTimeForChildrenInFolder(mFolderId,itemsWrapper.getUpdatedItemsParentsIds(), responseDeltaTime);
    }

    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> addedEntities) {
        // Rereads the folder's stored delta time from the database instead of reusing the one read
        // in getEndpointCall.
        return getKnowledgeBaseEntitiesToBeUpdated(addedEntities, getResponseDeltaTime(), DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFolderDeltaTimeForChildrenSync(mFolderId));
    }

    /**
     * Folder 42 gives get_all_entities_of_containers_in_folder#42.
     */
    private static String getJobTag(int folderId) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(folderId)});
    }

    @Nullable
    @Override
    protected String getJobIdentifierTag(@NonNull Job.Params params) {
        return JOB_TAG;
    }
}
