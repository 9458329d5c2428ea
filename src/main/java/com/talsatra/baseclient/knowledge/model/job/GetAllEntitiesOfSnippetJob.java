/*
 * Fetches, page by page over a connected network, the knowledge entities of one snippet that
 * changed since the snippet's delta time stored in the database. scheduleJob puts the snippet id
 * into the extras under PARAM_EXTRA_KEY_SNIPPET_ID, and getEndpointCall copies it into mSnippetId.
 * The after-pages callback then writes the server's response delta time back for that snippet. The
 * already-added filter compares that server time with the stored snippet time. Both of these read
 * mSnippetId, so they depend on getEndpointCall having run first in the same instance.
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

public class GetAllEntitiesOfSnippetJob extends GetEntitiesDeltasJob {
    public static final String JOB_TAG = "get_all_entities_of_snippet";
    private static final String LOG_TAG = "GetAllEntitiesOfSnippetJob";

    /**
     * The tag is per snippet: snippet 7 gives "get_all_entities_of_snippet#7", so different
     * snippets never share a tag.
     */
    public static void scheduleJob(int snippetId) {
        Log.i(LOG_TAG, "scheduleJob() called with: snippetId = [" + snippetId + "]");
        PersistableBundleCompat extras = new PersistableBundleCompat();
        extras.putInt(PARAM_EXTRA_KEY_SNIPPET_ID, snippetId);
        scheduleOneTimeJobNow(getJobTag(snippetId), extras, JobRequest.NetworkType.CONNECTED);
    }

    /**
     * This key is shared by scheduleJob and getEndpointCall. Because it is public, other code can
     * build or read matching extras.
     */
    public static final String PARAM_EXTRA_KEY_SNIPPET_ID = "snippet_id";
    /**
     * Holds 0 until getEndpointCall runs; a bundle lacking the key also yields 0.
     */
    private int mSnippetId;

    public GetAllEntitiesOfSnippetJob() {
        TAG = LOG_TAG;
    }

    /**
     * For each page index, sends the page index and size, the snippet's stored delta time as the
     * lower bound and getResponseDeltaTime() as the upper bound.
     */
    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageIndex, PersistableBundleCompat extras) {
        // Get the endpoint call for this duration/params changes
        mSnippetId = extras.getInt(PARAM_EXTRA_KEY_SNIPPET_ID, 0);
        long oldestDeltaTimeForIteration = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                .getSnippetDeltaTimeSync(mSnippetId);

        Map<String, String> paramsMap = new ArrayMap<>();
        paramsMap.put(getFirstPageKey(), String.valueOf(pageIndex));
        paramsMap.put(getPageSizeKey(), String.valueOf(getPageSize()));
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllItemsOfSnippetRequestCall(mSnippetId, paramsMap, oldestDeltaTimeForIteration, getResponseDeltaTime(), null);
    }

    /**
     * Updates the snippet's delta time only after the base handling of all pages. This moves the
     * window start for the next run.
     */
    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper result) {
        super.onAllPagesRetrieved(result);
        long serverTime = getResponseDeltaTime();
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateDeltaTimeForSnippetIfRequired(mSnippetId, serverTime);
    }

    /**
     * Looks up the stored snippet time again and lets the shared helper compare it with the server
     * time to choose which stored entities to update.
     */
    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> baseEntities) {
        long serverTime = getResponseDeltaTime();
        long localTime = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getSnippetDeltaTimeSync(mSnippetId);
        return getKnowledgeBaseEntitiesToBeUpdated(baseEntities, serverTime, localTime);
    }

    @Override
    protected String getJobIdentifierTag(Job.Params params) {
        return JOB_TAG;
    }

    /**
     * For example, JOB_TAG joined with "7" by "#" yields "get_all_entities_of_snippet#7".
     */
    private static String getJobTag(int snippetId) {
        return TextUtils.join("#", new String[]{JOB_TAG, String.valueOf(snippetId)});
    }
}
