/*
 * Paged delta sync of the items in a set of snippet and procedure containers, built on
 * GetEntitiesDeltasJob. scheduleJob stores both id arrays in the extras, and nothing is scheduled
 * when both are null or empty. getEndpointCall reloads the arrays into fields and requests the
 * items of all containers in one call, bounded below by the oldest stored delta time across them.
 * After all pages, procedures and snippets each have the response delta time written back through
 * their own update.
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
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit2.Call;

public class GetAllEntitiesOfContainersJob extends GetEntitiesDeltasJob {

    private static final String TAG = "GetAllEntitiesOfContainersJob";
    // Extras
    private static final String PARAM_EXTRA_KEY_SNIPPET_IDS = "snippet_ids";
    public static final String PARAM_EXTRA_KEY_PROCEDURE_IDS = "procedure_ids";

    public static final String JOB_TAG = "get_all_entities_of_containers";


    /**
     * Filled from the extras in getEndpointCall; getOldestItemDeltaTime and updatedDeltaTime read
     * them, so they need an endpoint call first.
     */
    int[] mSnippetIds;
    int[] mProcedureIds;



    public static void scheduleJob(int[] snippetIds, int[] procedureIds) {
        Log.d(TAG, "scheduleJob() called with: snippetIds = [" + Arrays.toString(snippetIds) + "], procedureIds = [" + Arrays.toString(procedureIds) + "]");

        // Scheduling requires at least one non-empty array: null with [] schedules nothing, while
        // null with [5] schedules a job that carries a null snippet array.
        if ((snippetIds != null && snippetIds.length > 0) || (procedureIds != null && procedureIds.length > 0)) {
            PersistableBundleCompat extras = new PersistableBundleCompat();

            extras.putIntArray(PARAM_EXTRA_KEY_SNIPPET_IDS, snippetIds);
            extras.putIntArray(PARAM_EXTRA_KEY_PROCEDURE_IDS, procedureIds);

            scheduleOneTimeJobNow(getJobTag(JavaUtils.joinArrays(snippetIds, procedureIds)), extras, JobRequest.NetworkType.CONNECTED);
        }
    }

    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageNumber, PersistableBundleCompat extras) {

        mSnippetIds = extras.getIntArray(PARAM_EXTRA_KEY_SNIPPET_IDS);
        mProcedureIds = extras.getIntArray(PARAM_EXTRA_KEY_PROCEDURE_IDS);

        long oldestDeltaTime = getOldestItemDeltaTime();
        Map<String, String>  requestFields = new ArrayMap<>();
        requestFields.put(getFirstPageKey(), String.valueOf(pageNumber));
        requestFields.put(getPageSizeKey(), String.valueOf(getPageSize()));
        // Both id arrays are merged so that a single paged request covers every container.
        return RequestManager.getInstance().getKnowledgeRequestManager().
                getAllContainersItemsOfFolderRequestCall(
                        JavaUtils.joinArrays(mSnippetIds, mProcedureIds),
                        requestFields, oldestDeltaTime,
                        getResponseDeltaTime(), null);
    }

    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper itemsWrapper) {
        // The base handling of the fetched items runs before the delta times are written.
        super.onAllPagesRetrieved(itemsWrapper);
        updatedDeltaTime();

    }

    /**
     * Both kinds get the same response delta time, each written with its own id list; protected,
     * so subclasses can override it.
     */
    protected void updatedDeltaTime() {
        long responseDeltaTime = getResponseDeltaTime();
        DataBaseManager.KnowledgeEntitiesManager knowledgeEntitiesDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
        knowledgeEntitiesDbManager.
                updateDeltaTimeForProcedures(
                        responseDeltaTime, JavaUtils.toIntList(mProcedureIds));
        knowledgeEntitiesDbManager.updateDeltaTimeForSnippets(responseDeltaTime, JavaUtils.toIntList(mSnippetIds));
    }

    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> addedEntities) {
        // Uses the same oldest delta time as the request, read again from the database.
        return getKnowledgeBaseEntitiesToBeUpdated(addedEntities, getResponseDeltaTime(), getOldestItemDeltaTime());
    }

    /**
     * Asks the database for the oldest delta time across the merged snippet and procedure ids, one
     * value for all of them.
     */
    protected long getOldestItemDeltaTime() {
        return DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getOldestContainersDeltaTime
                (JavaUtils.toIntList(JavaUtils.joinArrays(mSnippetIds, mProcedureIds)));
    }

    /**
     * One slot for JOB_TAG plus one per id, joined by "#": ids [1, 2] give
     * get_all_entities_of_containers#1#2.
     */
    private static String getJobTag(int[] parentIds) {
        String[] tags = new String[parentIds.length + 1];
        tags[0] = JOB_TAG;
        int i = 1;

        for (int id: parentIds) {
            tags[i] = String.valueOf(id);
            i++;
        }

        return TextUtils.join("#", tags);
    }

    /**
     * Every instance reports the fixed JOB_TAG here, unlike the per-request tag used when
     * scheduling.
     */
    @Nullable
    @Override
    protected String getJobIdentifierTag(@NonNull Job.Params params) {
        return JOB_TAG;
    }
}
