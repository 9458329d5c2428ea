/*
 * Downloads all knowledge entity deltas since the persisted overall delta time, 200 items per
 * page. When paging ends, it writes the first page's delta time to the overall, root folder,
 * favourites and every folder delta so they stay aligned. Each run holds a 30-minute wake lock
 * around the inherited work in onHandleJob. Paging continues while the server reports a positive
 * total, unless a subclass turns checkCurrentTotalForCurrentPageOnly off. The class schedules an
 * immediate one-off and a daily periodic job with an eight-hour window, and getJobIdentifierTag
 * tells the two apart.
 */
package com.talsatra.common.job.knowledge;

import android.os.PowerManager;

import androidx.collection.ArrayMap;

import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDeltaItems;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;

public class GetAllEntitiesJob extends SearchForEntitiesDeltasAbsJob {

    private static final String LOG_TAG = "GetEntitiesDeltasJob.GetAllEntitiesJob";
    public static final String JOB_TAG_IMMEDIATE = "immediate_get_all_entities_deltas";
    public static final String JOB_TAG_PERIODIC = "periodic_get_all_entities_deltas";

    /**
     * One day is 86,400,000 ms and eight hours is 28,800,000 ms. Both fit in an int, so the casts
     * do not overflow.
     */
    protected static final int RECURRING_INTERVAL_IN_MILLIS = (int) TimeUnit.DAYS.toMillis(1L);
    protected static final int JOB_EXECUTION_WINDOW_IN_MILLIS = (int) TimeUnit.HOURS.toMillis(8L);

    private static final long WAKE_LOCK_TIMEOUT = TimeUnit.MINUTES.toMillis(30);
    private PowerManager.WakeLock mWakeLock;

    public static final int GET_ALL_ENTITIES_MIN_PAGE_SIZE = 200;

    /**
     * provideLogTag is overridable, so a subclass gets its own log tag here. Such an override runs
     * before the subclass's instance fields are initialised and must not rely on them.
     */
    public GetAllEntitiesJob(){
        TAG = provideLogTag();
    }

    protected String provideLogTag(){
        return LOG_TAG;
    }

    public static void scheduleJobs() {

        Log.i(LOG_TAG, "scheduleJobs() called");

        // one time immediate job
        scheduleOneTimeJobNow(JOB_TAG_IMMEDIATE, null, JobRequest.NetworkType.CONNECTED);

        // now the periodic
        String jobTag = JOB_TAG_PERIODIC;
        schedulePeriodicJob(jobTag, null, RECURRING_INTERVAL_IN_MILLIS, JOB_EXECUTION_WINDOW_IN_MILLIS);
    }

    /**
     * The wake lock covers whatever super.onHandleJob does before it returns, and the finally
     * block releases it even if that throws. If the lock is null or its 30-minute timeout has
     * already run out, a warning is logged first.
     */
    @Override
    protected boolean onHandleJob(Params params) {
        try {

            // acquire wake lock
            mWakeLock = AndroidUtils.acquireWakeLock(getContext(), TAG, WAKE_LOCK_TIMEOUT);

            return super.onHandleJob(params);

        } finally {

            if (mWakeLock == null || !mWakeLock.isHeld()) {
                Log.w(TAG, "Wake lock was not held after job " + toString() + " was done. The job took too long to "
                        + "complete. This could have unintended side effects on your app.");
            }

            // release wake lock
            AndroidUtils.releaseWakeLock(mWakeLock);
        }
    }

    @Override
    protected Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int pageToGet, PersistableBundleCompat bundle) {

        // This is the start point of the delta request. onAllPagesRetrieved advances it only after
        // every page has been handled, so a run that stops early repeats from the same point.
        long overallDeltaTime = PersistenceManager.getInstance().getKnowledgeOverallDeltaTime();

        Map<String, String> paginationQueryParams = new ArrayMap<>();
        paginationQueryParams.put(getFirstPageKey(), String.valueOf(pageToGet));
        paginationQueryParams.put(getPageSizeKey(), String.valueOf(getPageSize()));
        return RequestManager.getInstance().getKnowledgeRequestManager().getAllItemsRequestCall(paginationQueryParams, overallDeltaTime,
                getResponseDeltaTime(), null);

    }

    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper response) {
        super.onAllPagesRetrieved(response);

        long responseDeltaTime = getResponseDeltaTime();

        PersistenceManager.getInstance().setKnowledgeOverallDeltaTime(responseDeltaTime, true);

        // keep root folder delta corresponding to overall one.
        PersistenceManager.getInstance().setKnowledgeRootFolderDeltaTime(responseDeltaTime, true);

        // keep favourites folder delta corresponding to overall one.
        PersistenceManager.getInstance().setKnowledgeFavouritesDeltaTime(responseDeltaTime, true);

        // set deltas of all folders corresponding to the overall one.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateDeltaTimeOrDeltaTimeForSnippetsInAllFoldersSync(responseDeltaTime, false, true);

    }

    @Override
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> retrievedAddedItems) {
        return KnowledgeUtil.handleAlreadyAddedBaseEntities(retrievedAddedItems, getResponseDeltaTime());
    }

    private static String getJobTag(boolean isPeriodic) {
        return isPeriodic ? JOB_TAG_PERIODIC : JOB_TAG_IMMEDIATE;
    }

    /**
     * With the default true, paging continues as long as the response total is above zero,
     * whatever the page number. For example, totals of 350, 120 and 0 on pages 0, 1 and 2 fetch
     * three pages and stop after the third.
     */
    @Override
    protected boolean shouldGetNextPage(KnowledgeEntityItemsWrapper response, KnowledgeDeltaItems retrievedItems) {
        if (checkCurrentTotalForCurrentPageOnly()) {
            return response.getTotal() > 0;
        } else {
            return super.shouldGetNextPage(response, retrievedItems);
        }
    }

    @Override
    protected String getJobIdentifierTag(Params params) {
        return getJobTag(params.isPeriodic());
    }

    protected boolean checkCurrentTotalForCurrentPageOnly() {
        return true;
    }

    /**
     * Sent as the page_size query value; it is also the size used in any page-count arithmetic of
     * parent classes.
     */
    @Override
    public int getPageSize() {
        return GET_ALL_ENTITIES_MIN_PAGE_SIZE;
    }
}
