/*
 * Runs a paginated fetch of knowledge deltas as a background network job. onHandleJob starts at
 * page 0. getNextPage builds a response listener for that page, stores it in mJobResponseListener
 * and runs the subclass-supplied call through executeEndpointCall. On success, onPageRetrieved
 * processes the page, and shouldGetNextPage either requests the next page from inside the callback
 * or finishes with onAllPagesRetrieved. On failure, the error is recorded, shown as a debug toast
 * and, for one error code, broadcast with the folder id. The first page's delta time lives in
 * mResponseDeltaTime for the whole run, and local broadcasts report start, progress and end.
 */
package com.talsatra.common.job.knowledge;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.common.communication.baseResponses.ServerResponse;
import com.talsatra.common.communication.callbacks.job.JobResponseListener;
import com.talsatra.common.communication.errors.RequestError;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeContainerHolderItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDeltaItems;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeDownloadableItem;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeEntityItemsWrapper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeText;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.managers.RequestManager;
import com.talsatra.common.communication.managers.base.AbsRequestManager;
import com.talsatra.common.job.core.FBNetworkJob;
import com.talsatra.common.knowledge.offline.enums.OfflineDownloadStatus;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.java.CompositeUnmodifiableList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.Call;

public abstract class GetEntitiesDeltasJob extends FBNetworkJob implements IFBJobPaginator<KnowledgeEntityItemsWrapper> {

    /**
     * Not final, because subclasses overwrite it in their constructors so that log lines carry
     * their own tag.
     */
    protected String TAG = "GetEntitiesDeltasJob";

    private static final int FIRST_PAGE_NUMBER = 0;
    private static final int DEFAULT_MIN_PAGE_SIZE = 100;
    public static final String INTENT_EXTRA_JOB_PAGE_NUMBER = "extra.job.page_number";
    public static final String INTENT_EXTRA_JOB_PAGE_SIZE = "extra.job.page_size";
    public static final String INTENT_EXTRA_JOB_TOTAL_ITEMS = "extra.job.total_items";
    public static final String PARAM_EXTRA_KEY_FOLDER_ID = "folder_id";
    /**
     * Stays 0 until the first page has been processed. So getResponseDeltaTime returns 0 while the
     * first request is built, and the first page's delta for every later request.
     */
    private long mResponseDeltaTime = 0;

    private JobResponseListener<KnowledgeEntityItemsWrapper> mJobResponseListener;
    /**
     * Default client listener handed to each JobResponseListener. It only logs, and subclasses can
     * supply a different one through getClientResponseListener.
     */
    private final AbsRequestManager.IClientResponseListener<KnowledgeEntityItemsWrapper> mClientResponseListener
            = new AbsRequestManager.IClientResponseListener<KnowledgeEntityItemsWrapper>() {
        @Override
        public void success(KnowledgeEntityItemsWrapper object) {
            Log.i(GetEntitiesDeltasJob.this.TAG, "mClientResponseListener.success()");
        }

        @Override
        public void error(RequestError requestError) {
            Log.e(GetEntitiesDeltasJob.this.TAG, "error() called with: requestError = [" + requestError + "]");
        }
    };

    protected GetEntitiesDeltasJob() {}

    protected AbsRequestManager.IClientResponseListener<KnowledgeEntityItemsWrapper> getClientResponseListener() {
        return mClientResponseListener;
    }

    /**
     * Fetched once when the job object is created. Field initialisers run before the constructor
     * body even though this one is declared after the constructor.
     */
    private final DataBaseManager.KnowledgeEntitiesManager mDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();

    @Override
    protected void onJobStarted(Params params) {
        super.onJobStarted(params);
        sendJobBroadcast("action.job.started");
    }

    /**
     * Reads getParams(), so it only works while the job is running; pageNum is zero-based.
     */
    protected void onJobProgressed(int pageNum, int pageSize, int totalItems) {
        Log.i("JobTracking", "onJobProgressed() called with: pageNum = [" + pageNum + "], pageSize = [" + pageSize + "], totalItems = ["
                + totalItems + "], params.getExtras() = " + getParams().getExtras().saveToXml());
        sendJobBroadcast("action.job.progressed", pageNum, pageSize, totalItems);

    }

    @Override
    protected void onJobFinished(Params params) {
        super.onJobFinished(params);
        sendJobBroadcast("action.job.ended");
    }


    @Override
    protected boolean onHandleJob(final Params params) {

        boolean result = super.onHandleJob(params);
        if (!result) {
            return false;
        }

        getNextPage(params.getExtras(), getFirstPage());
        return result;
    }

    /**
     * Each call builds a new listener that captures this page number and the extras, then replaces
     * mJobResponseListener. executeEndpointCall reads that field, so the listener must be assigned
     * before the call runs.
     */
    private void getNextPage(final PersistableBundleCompat extras, final int currentPageToGet) {

        mJobResponseListener = new JobResponseListener<KnowledgeEntityItemsWrapper>(null, getClientResponseListener()) {

            @Override
            public void onRequestSucceed(KnowledgeEntityItemsWrapper response) {

                // Once the job is canceled, a late response is dropped without touching the
                // database or the delta time.
                if (GetEntitiesDeltasJob.this.isCanceled()) {
                    return;
                }

                Log.d(GetEntitiesDeltasJob.this.TAG, "getNextPage() - onRequestSucceed()");
                super.onRequestSucceed(response);

                if (response != null) {

                    GetEntitiesDeltasJob.this.onPageRetrieved(currentPageToGet, response);

                    KnowledgeDeltaItems retrievedItems = response.getItems();
                    if (GetEntitiesDeltasJob.this.shouldGetNextPage(response, retrievedItems)) {
                        GetEntitiesDeltasJob.this.getNextPage(extras, currentPageToGet + 1);
                    } else {
                        // no more pages
                        GetEntitiesDeltasJob.this.onAllPagesRetrieved(response);
                    }
                } else {
                    // A null body goes down the same failure path as a network error.
                    onRequestFailed(RequestError.getGeneralError("response == null ", new Exception()));
                }
            }

            @Override
            public void onRequestFailed(RequestError requestError) {

                if (GetEntitiesDeltasJob.this.isCanceled()) {
                    return;
                }

                Log.e(GetEntitiesDeltasJob.this.TAG, "getNextPage() - onRequestFailed() called with: requestError = [" + requestError.toString() + "]");

                // The error is stored on the job before the base listener and the debug toast are
                // notified.
                GetEntitiesDeltasJob.this.setError(requestError.getThrowable());
                super.onRequestFailed(requestError);
                GetEntitiesDeltasJob.this.onError(requestError);

                // The folder error is broadcast only with this code and a positive folder_id
                // extra. A missing extra reads as 0 and sends nothing.
                if (requestError.getErrorCode() == 716) {
                    int folderId = extras.getInt(PARAM_EXTRA_KEY_FOLDER_ID, 0);
                    if (folderId > 0) {
                        GetEntitiesDeltasJob.this.sendJobFolderLoadErrorBroadcast(folderId);
                    }
                }
            }
        };

        try {

            if (isCanceled()) {
                return;
            }


            executeEndpointCall(currentPageToGet, extras);
        } catch (Exception e) {

            Log.e(TAG, "getNextPage() failed.");
            setError(e);
            mJobResponseListener.onRequestFailed(RequestError.getGeneralError(e.getMessage(), e));
        }

    }

    protected abstract Call<ServerResponse<KnowledgeEntityItemsWrapper>> getEndpointCall(int true_page, PersistableBundleCompat extras);

    /**
     * Asks for another page only when this page had items and the total is larger than the items
     * covered so far. With page size 100 and total 250: page 0 checks 250 > 100, page 1 checks 250
     * > 200, and page 2 checks 250 > 300 and stops. An empty or null item set stops paging even if
     * the total is larger. The page index comes from the response, not from the local counter.
     */
    protected boolean shouldGetNextPage(KnowledgeEntityItemsWrapper response, KnowledgeDeltaItems retrievedItems) {
        boolean shouldNextPage = false;
        if (retrievedItems != null && !retrievedItems.isEmpty()) {
            if (response.getTotal() > (response.getPage() + 1) * getPageSize()) {
                // maybe one or more next items are there.
                shouldNextPage = true;
            }
        }
        return shouldNextPage;
    }

    @Override
    public int getFirstPage() {
        return FIRST_PAGE_NUMBER;
    }

    @Override
    public String getFirstPageKey() {
        return "page";
    }

    @Override
    public String getPageSizeKey() {
        return "page_size";
    }

    @Override
    public int getPageSize() {
        return DEFAULT_MIN_PAGE_SIZE;
    }

    public long getResponseDeltaTime() {
        return mResponseDeltaTime;
    }

    @Override
    public void onPageRetrieved(int pageRetrieved, KnowledgeEntityItemsWrapper response) {
        Log.d(TAG, "onPageRetrieved() ");

        onJobProgressed(pageRetrieved, getPageSize(), response.getTotal());

        // keep the delta time of the first page
        if (pageRetrieved == getFirstPage()) {
            mResponseDeltaTime = response.getDeltaTime();
        }

        KnowledgeDeltaItems retrievedItems = response.getItems();
        if (retrievedItems == null) {
            // A page without an item set is skipped entirely, including the offline sync
            // scheduling at the end.
            return;
        }
        final List<KnowledgeBaseEntity> addedItems = retrievedItems.getAdded();
        List<KnowledgeBaseEntity> editedItems = retrievedItems.getEdited();
        List<KnowledgeBaseEntity> removedItems = retrievedItems.getRemoved();

        // longText fixing section

        List<KnowledgeBaseEntity> entitiesToCheck = new CompositeUnmodifiableList<>(addedItems, editedItems);
        // Added and edited items are viewed as one list so that text bodies are checked in a
        // single pass. Removed items reach only processRetrievedEntitiesResult.
        handleLongTextForTextEntities(entitiesToCheck);

        // Runs before handleEditedEntities and handleAddedEntities, which read the database for
        // parents and stored copies.
        KnowledgeUtil.processRetrievedEntitiesResult(addedItems, editedItems, removedItems, mResponseDeltaTime);

        handleEditedEntities(editedItems);

        handleAddedEntities(addedItems);

        // Scheduled once for every page that has an item set.
        OfflineSyncJob.scheduleJob();

    }

    /**
     * Downloads text files for all the given entities. It then schedules GetLongTextBodyJob at
     * most once per page, because the loop stops at the first KnowledgeText whose body is a URL.
     */
    private void handleLongTextForTextEntities(List<KnowledgeBaseEntity> entitiesToCheck) {

        KnowledgeUtil.downloadTextFilesForEntities(entitiesToCheck);

        for (KnowledgeBaseEntity knowledgeBaseEntity : entitiesToCheck) {
            if (knowledgeBaseEntity instanceof KnowledgeText) {
                KnowledgeText knowledgeText = (KnowledgeText) knowledgeBaseEntity;
                if (knowledgeText.isBodyUrl()) {
                    Log.d(TAG, "found knowledgeText with body url instead of body");
                    GetLongTextBodyJob.Companion.scheduleJob();
                    break;
                }
            }
        }
    }

    protected void handleEditedEntities(List<KnowledgeBaseEntity> editedItems) {

        // folders for rename
        handleFolderItemsForEditedFolders(editedItems);

        // items for document url changed
        handleContainersItemsForOffline(editedItems);
    }

    protected void handleAddedEntities(List<KnowledgeBaseEntity> addedItems) {

        // items for document url changed
        handleContainersItemsForOffline(addedItems);
    }

    /**
     * Type matching is exact and null-safe through TextUtils.equals. Each edited folder costs one
     * lookup of its children by parent id, passed as a string, and one rename update when children
     * exist.
     */
    private void handleFolderItemsForEditedFolders(List<KnowledgeBaseEntity> editedItems) {

        List<KnowledgeBaseEntity> editedFolderItems = new ArrayList<>();
        for (KnowledgeBaseEntity editedItem : editedItems) {
            if (TextUtils.equals(editedItem.getType(), "FOLDER"))
                editedFolderItems.add(editedItem);
        }

        for (KnowledgeBaseEntity editedFolderItem : editedFolderItems) {
            int[] ids = mDbManager.getBaseEntitiesIdsByParentIdsSync(Collections.singletonList(String.valueOf(editedFolderItem.getId())));
            if (ids != null && ids.length > 0) {
                mDbManager.updateKnowledgeBaseEntitiesWithParentName(ids, editedFolderItem.getName());
            }
        }
    }

    /**
     * An item is tagged SAVE_OFFLINE when its parent, or its procedure step's parent, is a
     * container saved offline in its own right. Downloadable items also set that container to
     * IN_PROGRESS unless the stored copy of the item is already COMPLETE; an item with no stored
     * copy always triggers the update.
     */
    private void handleContainersItemsForOffline(List<KnowledgeBaseEntity> editedItems) {

        List<Integer> entityIds = new ArrayList<>();
        // A set, so three edited files in the same container lead to one status update for it.
        Set<Integer> offlineDownloadingContainerIds = new HashSet<>();

        List<KnowledgeBaseEntityDB> existingContainers = mDbManager.getBaseEntitiesByIds(KnowledgeUtil.getKnowledgeItemsIds(editedItems));
        // One probe object is reused: its item id is set for each item, and indexOf finds the
        // stored copy through KnowledgeBaseEntityDB.equals.
        KnowledgeBaseEntityDB existingItem = new KnowledgeBaseEntityDB();

        for (KnowledgeBaseEntity editedItem : editedItems) {

            if (editedItem.getParentId() == null) {
                continue;
            }
            KnowledgeBaseEntityDB parentEntity = getParentContainerForItemOffline(editedItem.getParentId());

            if (parentEntity instanceof KnowledgeContainerHolderItem) {
                if (parentEntity.isSelfSavedOffline()) {

                    entityIds.add(editedItem.getId());

                    if (editedItem instanceof KnowledgeDownloadableItem) {

                        // mark parent container for offline download
                        existingItem.setItemId(editedItem.getId());
                        int index = existingContainers.indexOf(existingItem);
                        if (index >= 0) {
                            // skip items whose offline download status is 2
                            if (existingContainers.get(index).getOfflineDownloadStatus() == null ||
                                    existingContainers.get(index).getOfflineDownloadStatus().intValue() != OfflineDownloadStatus.COMPLETE) {
                                offlineDownloadingContainerIds.add(parentEntity.getItemId());
                            }
                        } else {
                            offlineDownloadingContainerIds.add(parentEntity.getItemId());
                        }
                    }
                }
            }
        }

        // Container ids are only collected together with entity ids, so returning here skips no
        // status update.
        if (entityIds.size() == 0) {
            return;
        }

        int[] intIds = new int[entityIds.size()];
        int idx = 0;
        for (Integer id : entityIds) {
            intIds[idx] = id;
            idx++;
        }

        // Container status updates are issued asynchronously, before the synchronous action update
        // for the items.
        for (Integer id : offlineDownloadingContainerIds) {
            mDbManager.updateOfflineDownloadStatusAsync(id, OfflineDownloadStatus.IN_PROGRESS);
        }
        mDbManager.updateKnowledgeBaseEntitiesWithActionSync(intIds, "SAVE_OFFLINE", true);
    }

    /**
     * Climbs at most one level: a procedure step is replaced by its own parent, and anything else
     * is returned unchanged. A missing row gives null, which the caller's instanceof check
     * rejects.
     */
    private KnowledgeBaseEntityDB getParentContainerForItemOffline(int parentId) {
        KnowledgeBaseEntityDB parentEntity = mDbManager.getBaseEntityByIdSync(parentId);
        if (parentEntity instanceof KnowledgeProcedureStepEntityDB) {
            // ProcedureStep, take its parentId
            parentId = parentEntity.getParentId();
            parentEntity = mDbManager.getBaseEntityByIdSync(parentId);
        }

        return parentEntity;
    }

    /**
     * Default for subclasses that do not reconcile items already added; it returns a new empty
     * list.
     */
    protected List<KnowledgeBaseEntity> handleAlreadyAddedBaseEntities(List<KnowledgeBaseEntity> retrievedAddedItems) {
        return new ArrayList<>();
    }

    /**
     * Returns the items only when the previous delta time is strictly later. Previous 500 and
     * response 400 give all the items, while equal times give an empty list.
     */
    protected final List<KnowledgeBaseEntity> getKnowledgeBaseEntitiesToBeUpdated(List<KnowledgeBaseEntity> items, long previousDeltaTime, long responseDeltaTime) {
        return (previousDeltaTime > responseDeltaTime) ? items : new ArrayList<>();
    }

    @Override
    public void onAllPagesRetrieved(KnowledgeEntityItemsWrapper response) {
        Log.i(TAG, "onAllPagesRetrieved()");
    }

    @Override
    public void onError(RequestError requestError) {
        AndroidUtils.runOnUiThread(() -> Toaster.showForDevDebug(TAG + ". " + requestError.getMessage()));
    }

    @Override
    public void executeEndpointCall(int pageNumber, PersistableBundleCompat bundle) throws IOException {

        Log.i(TAG, "executeEndpointCall() called with: pageNumber = [" + pageNumber + "]");

        RequestManager.getInstance().getKnowledgeRequestManager().executeGetEntitiesRequestSync(
                getEndpointCall(pageNumber, bundle), mJobResponseListener);
    }

    /**
     * Telling about job progress
     *
     * @param action
     */
    protected void sendJobBroadcast(String action, Integer pageNumber, Integer pageSize, Integer totalItems) {
        Intent intent = super.buildIntent(action);
        intent.putExtra(INTENT_EXTRA_JOB_PAGE_NUMBER, pageNumber);
        intent.putExtra(INTENT_EXTRA_JOB_PAGE_SIZE, pageSize);
        intent.putExtra(INTENT_EXTRA_JOB_TOTAL_ITEMS, totalItems);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }

    /**
     * Telling about a folder load error
     */
    private void sendJobFolderLoadErrorBroadcast(int folderId) {
        Intent intent = super.buildIntent("action.fbjob.error");
        intent.putExtra(PARAM_EXTRA_KEY_FOLDER_ID, folderId);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
