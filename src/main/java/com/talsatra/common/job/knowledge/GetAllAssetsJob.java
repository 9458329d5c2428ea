/*
 * Fetches asset deltas page by page, reusing the paging, wake-lock and entity handling of
 * GetAllEntitiesJob but calling the assets endpoint and keeping its own persisted assets delta
 * time. A run carries one of three tags: an immediate one-off, a daily periodic job, or a search
 * run that is recognised by a "search_term" extra. getEndpointCall copies that extra into
 * mSearchTerm on every page. onAllPagesRetrieved then uses it to decide whether the assets delta
 * time may be advanced, so a search run never moves the stored sync point.
 */
package com.talsatra.common.job.knowledge;

import androidx.collection.ArrayMap;

import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.job.core.FBJobManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.Log;

import java.util.Map;

import retrofit2.Call;

public class GetAllAssetsJob extends GetAllEntitiesJob {

    public static final String JOB_TAG_IMMEDIATE = "immediate_get_all_assets_deltas";
    public static final String JOB_TAG_PERIODIC = "periodic_get_all_assets_deltas";
    public static final String JOB_TAG_SEARCH = "search_get_all_assets_deltas";
    private static final String LOG_TAG = "GetEntitiesDeltasJob.GetAllAssetsJob";
    private String mSearchTerm;

    @Override
    protected String provideLogTag() {
        return LOG_TAG;
    }

    /**
     * Static, so it hides rather than overrides GetAllEntitiesJob.scheduleJobs, and callers must
     * name this class to get the asset tags. Both jobs get null extras, so neither is treated as a
     * search.
     */
    public static void scheduleJobs() {

        Log.i(LOG_TAG, "scheduleJobs() called");

        // one time immediate job
        scheduleOneTimeJobNow(JOB_TAG_IMMEDIATE, null, JobRequest.NetworkType.CONNECTED);

        // periodic one
        String jobTag = JOB_TAG_PERIODIC;
        schedulePeriodicJob(jobTag, null, RECURRING_INTERVAL_IN_MILLIS, JOB_EXECUTION_WINDOW_IN_MILLIS);
    }

    /**
     * Skips scheduling when an immediate asset job is already pending or running, so repeated
     * triggers do not queue duplicate full fetches.
     */
    public static void scheduleJobOnceImmediateIfNotRunning() {
        boolean isRunning = FBJobManager.isJobPendingOrRunningForTag(JOB_TAG_IMMEDIATE);
        if (!isRunning) {
            scheduleOneTimeJobNow(JOB_TAG_IMMEDIATE, null, JobRequest.NetworkType.CONNECTED);
        }
    }

    /**
     * Also cancels search jobs, which this class never schedules itself but which
     * getJobIdentifierTag recognises.
     */
    public static void cancelJobs() {
        FBJobManager.cancelJobsForTag(JOB_TAG_IMMEDIATE);
        FBJobManager.cancelJobsForTag(JOB_TAG_PERIODIC);
        FBJobManager.cancelJobsForTag(JOB_TAG_SEARCH);
    }

    /**
     * A non-periodic run is a search whenever its extras hold a non-null "search_term"; otherwise
     * it is the immediate one-off.
     */
    @Override
    protected String getJobIdentifierTag(Params params) {
        if (params.isPeriodic()) {
            return JOB_TAG_PERIODIC;
        } else {

            PersistableBundleCompat bundle = params.getExtras();
            String searchTerm = bundle.getString("search_term", null);
            if (searchTerm != null) {
                return JOB_TAG_SEARCH;
            } else {
                return JOB_TAG_IMMEDIATE;
            }

        }
    }

    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageToGet, PersistableBundleCompat bundle) {

        // Kept for onAllPagesRetrieved. The same extras are passed for every page, so the value
        // does not change within one run.
        mSearchTerm = bundle.getString("search_term", null);
        long assetsDeltaTime = PersistenceManager.getInstance().getKnowledgeAssetsDeltaTime();

        Map<String, String> paginationQueryParams = new ArrayMap<>();
        paginationQueryParams.put(getFirstPageKey(), String.valueOf(pageToGet));
        paginationQueryParams.put(getPageSizeKey(), String.valueOf(getPageSize()));
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllAssetsRequestCall(paginationQueryParams, assetsDeltaTime,
                getResponseDeltaTime(), mSearchTerm, null);
    }

    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper response) {
        if (mSearchTerm == null) { // update persisted only if not a search response

            long responseDeltaTime = getResponseDeltaTime();
            PersistenceManager.getInstance().setKnowledgeAssetsDeltaTime(responseDeltaTime, true);

        }
    }

    /**
     * False makes GetAllEntitiesJob.shouldGetNextPage defer to the parent class's paging rule
     * instead of continuing while the reported total is positive.
     */
    @Override
    protected boolean checkCurrentTotalForCurrentPageOnly() {
        return false;
    }
}
