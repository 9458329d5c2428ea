/*
 * Handles user actions on knowledge entities in a details screen: forwarding items to a ticket,
 * switching offline saving on or off, and downloading a file before it can be opened. While
 * online, forwarding a snippet or procedure only schedules a sync job and shows a progress dialog.
 * Every other forward reloads the fully detailed item from the database and dispatches on its type
 * to the navigation manager. Offline toggles update the entity's offline status, then enqueue or
 * delete its child items, then post a batch "SAVE_OFFLINE" action both as a server job and as a
 * local database update. Most steps run inside asynchronous database or download callbacks, so
 * their effects arrive after the public method has returned.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfSnippetJob;
import com.talsatra.baseclient.knowledge.model.job.PostActionJob;
import com.talsatra.baseclient.knowledge.model.job.PostBatchActionJob;
import com.talsatra.baseclient.knowledge.model.job.SyncParentFolderAndScheduleContainersJob;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.baseclient.utils.ForwardUtil;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.analytics.AnalyticsTracker;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.managers.FBDownloadManager;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.FileUtils;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SnackBarUtil;
import com.talsatra.common.utils.Toaster;
import com.google.android.gms.common.util.CollectionUtils;
import com.velrora.permissions.fragments.BaseFragment;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Collaborators are fixed at construction; the sharing flag is the only state changed through a
 * setter.
 */
public class ItemClickProcessHelper {
    private static final String LOG_TAG = ItemClickProcessHelper.class.getSimpleName();

    private final BaseFragment mHostFragment;
    private final FragmentNavigationManager mBaseFragmentNavigationManager;
    private final DataBaseManager.KnowledgeEntitiesManager mDbManager;
    private final String mFragmentTag;

    private ArrayList<KnowledgeProcedureEntityDB> mProcedureToForward;
    /**
     * Handed to the navigation manager whenever procedures are shared; stays false until
     * setSharingBackwardNavigation is called.
     */
    private boolean mSharingBackwardNavigation;
    private int procedureToStartId;


    public ItemClickProcessHelper(BaseFragment hostFragment, FragmentNavigationManager baseFragmentNavigationManager, DataBaseManager.KnowledgeEntitiesManager dbManager, String fragmentTag) {
        mHostFragment = hostFragment;
        mBaseFragmentNavigationManager = baseFragmentNavigationManager;
        mDbManager = dbManager;
        mFragmentTag = fragmentTag;
    }


    public void setSharingBackwardNavigation(final boolean isBackwardNavigation) {
        mSharingBackwardNavigation = isBackwardNavigation;
    }

    /**
     * Forwards without starting a procedure.
     */
    @SuppressWarnings("unused")
    public void onItemForwardClick(KnowledgeBaseEntityDB item) {
        onItemForwardClick(item, false);
    }

    /**
     * Items not flagged as forwardable are dropped before the analytics event is sent. For an
     * online snippet or procedure this method forwards nothing itself: it schedules a sync job and
     * shows a progress dialog whose arguments carry the item and a purpose code. An offline
     * procedure, and any other type, goes straight to handleForwardItem using local data.
     */
    public void onItemForwardClick(KnowledgeBaseEntityDB item, boolean isProcedureStarted) {

        if (!item.isCanBeForward()) {
            return;
        }

        AnalyticsTracker.sendEvent("KnowledgeScreen", "SendToTicket");

        // An offline snippet skips this branch and also misses the procedure branch, so it falls
        // to the final else and is forwarded from local data.
        if (TextUtils.equals(item.getType(), "SNIPPET") && NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
            GetAllEntitiesOfSnippetJob.scheduleJob(item.getItemId());
            final Bundle args = new Bundle();
            args.putParcelable("snippetItem", item);
            args.putInt("sync_request_purpose", 1);
            ProgressDialogManagerFactory.getProgressDialogManager().show(mHostFragment.getActivity(), args);
        } else if (TextUtils.equals(item.getType(), "PROCEDURE")) {
            if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                SyncParentFolderAndScheduleContainersJob.scheduleSingleProcedureSyncJob(item.getParentId(), item.getItemId());
                final Bundle args = new Bundle();
                args.putParcelable("procedureItem", item);
                args.putInt("sync_request_purpose", 1);
                // Keeps the start-versus-forward choice in the dialog arguments alongside the
                // procedure.
                args.putBoolean("startProcedure", isProcedureStarted);
                ProgressDialogManagerFactory.getProgressDialogManager().show(mHostFragment.getActivity(), args);
            }else {
                handleForwardItem(item, isProcedureStarted);
            }
        } else {
            handleForwardItem(item, isProcedureStarted);
        }
    }

    /**
     * Loads the full procedure entities asynchronously; validation and forwarding happen in the
     * callback, after this method returns.
     */
    public void handleForwardProcedures(final ArrayList<KnowledgeProcedureEntityDB> procedures) {
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullProceduresEntitiesAsync(procedures,
                entities -> ItemClickProcessHelper.this.forwardProcedures(entities));
    }

    /**
     * Returns silently when ForwardUtil rejects the list, so the user gets no feedback from this
     * method.
     */
    private void forwardProcedures(ArrayList<KnowledgeProcedureEntityDB> procedures) {
        if(!ForwardUtil.doProceduresValidForForward(procedures)) {
            return;
        }

        forwardProcedureToExistingTicket(procedures);
    }

    /**
     * Adds step data and custom fields to the procedures before passing the result and the current
     * backward-navigation flag to the navigation manager.
     */
    private void forwardProcedureToExistingTicket(final ArrayList<KnowledgeProcedureEntityDB> procedures) {
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                .populateProceduresWithStepsDataAndCustomFields(procedures, dbProceduresResult -> mBaseFragmentNavigationManager.
                        onShareProceduresRequest(mHostFragment, dbProceduresResult, mSharingBackwardNavigation));
    }

    /**
     * The three checks are separate ifs, so an entity of none of these types does nothing. The
     * flag is read from the entity as it is and passed unchanged to the handler.
     */
    public void onItemOfflineClick(KnowledgeBaseEntityDB entity, @SuppressWarnings("unused") Integer entityPosition) {
        Toaster.showForDevDebug("onItemOfflineClick");
        boolean isSaveOffline = entity.isSelfSavedOffline();
        if (entity instanceof KnowledgeBaseUriEntityDB) {
            onUriItemOfflineClick((KnowledgeBaseUriEntityDB) entity, isSaveOffline);
        }
        if (entity instanceof KnowledgeSnippetEntityDB) {
            onSnippetItemOfflineClick((KnowledgeSnippetEntityDB) entity, isSaveOffline);
        }
        if (entity instanceof KnowledgeProcedureEntityDB) {
            onProcedureItemOfflineClick((KnowledgeProcedureEntityDB) entity, isSaveOffline);
        }
    }

    /**
     * Reloads the full item by id and switches on its type inside the callback. Media types are
     * forwarded as a one-element list, snippets and procedures take their own paths, and unknown
     * types are ignored.
     */
    public void handleForwardItem(KnowledgeBaseEntityDB knowledgeItem, boolean isProcedureStarted) {
        mDbManager.getFullDetailedItemById(knowledgeItem, knowledgeItem.getItemId(), item -> {
            String type = item.getType();
            switch (type) {
                case "VIDEO":
                case "DOCUMENT":
                case "AUDIO":
                case "IMAGE":
                    KnowledgeUtil.forwardSelectedItemsToTicket(mHostFragment,
                            mBaseFragmentNavigationManager, mFragmentTag, Collections.singletonList(item));
                    break;
                case "SNIPPET":
                    // The cast relies on the detailed item for type "SNIPPET" being a
                    // KnowledgeSnippetEntityDB.
                    forwardSnippet((KnowledgeSnippetEntityDB) item);
                    break;
                case "PROCEDURE":
                    forwardProcedure((KnowledgeProcedureEntityDB) item, isProcedureStarted);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Forwards the snippet's child items rather than the snippet itself. A null or empty child
     * list shows a toast naming the snippet instead of forwarding.
     */
    private void forwardSnippet(final KnowledgeSnippetEntityDB item) {
        mDbManager.getFullEntityItemsBySnippetIdAsync(item.getItemId(),
                childItems -> {
                    if (CollectionUtils.isEmpty(childItems)) {
                        Toaster.show(ResourcesManager.getString(R.string.cannot_forward_snippet_without_items, item.getName()));
                    } else {
                        KnowledgeUtil.forwardSelectedItemsToTicket(mHostFragment,
                                mBaseFragmentNavigationManager, mFragmentTag, childItems);
                    }
                });
    }

    /**
     * When isProcedureStarted is true, a valid procedure gets a workbox for starting it and is not
     * forwarded. Otherwise it goes through forwardProcedures as a one-element list.
     */
    private void forwardProcedure(final KnowledgeProcedureEntityDB item, boolean isProcedureStarted) {
        if(!ForwardUtil.doProceduresValidForForward(Collections.singletonList(item))) {
            return;
        }

        final ArrayList<KnowledgeProcedureEntityDB> procedures = new ArrayList<>(1);
        procedures.add(item);

        if (isProcedureStarted) {
            // Create a workbox for starting the procedure
            BaseTalsaTraApplication.getInstance().getHLWorkboxManager().createWorkboxForProcedureStart(mHostFragment.getContext(), item);
        } else {
            forwardProcedures(procedures);
        }
    }

    /**
     * Updates the snippet's offline status first. It then loads the child items and either
     * enqueues them for download under the snippet or deletes their offline copies, and finally
     * posts the batch action. postActionForSnippet loads the same child items a second time.
     */
    public void onSnippetItemOfflineClick(KnowledgeSnippetEntityDB entity, boolean isSaveOffline) {
        DataBaseManager.getInstance()
                .getKnowledgeEntitiesDbManager()
                .updateOfflineStatusAndDownloadRefIdAsync(entity.getItemId(), 1, null, isSaveOffline);
        mDbManager.getFullEntityItemsBySnippetIdAsync(entity.getItemId(),
                entities -> {
                    if (isSaveOffline) {
                        KnowledgeOfflineManager.getInstance().enqueueKnowledgeContainerEntitiesForDownload(entities, entity);
                    } else {
                        KnowledgeOfflineManager.getInstance().deleteOfflineItems(entities, true);
                    }
                    postActionForSnippet(entity, isSaveOffline);
                });
    }

    /**
     * Places the snippet's id at index 0, followed by each child id. For a snippet with 3 children
     * the array has 4 slots. The same ids and flag go to both the server job and the local update.
     */
    public void postActionForSnippet(KnowledgeSnippetEntityDB entity, boolean isSaveOffline) {
        mDbManager.getFullEntityItemsBySnippetIdAsync(entity.getItemId(),
                entities -> {
                    int count = 1;
                    int[] entityIds = new int[entities.size() + 1];
                    entityIds[0] = entity.getItemId();
                    for (KnowledgeBaseEntityDB item : entities) {
                        entityIds[count] = item.getItemId();
                        count++;
                    }
                    PostBatchActionJob.scheduleJob(entityIds, "SAVE_OFFLINE", isSaveOffline);
                    mDbManager.updateKnowledgeBaseEntitiesWithActionAsync(entityIds, "SAVE_OFFLINE", isSaveOffline);
                });
    }

    /**
     * Steps are flattened into a single list of their items, so only the items are downloaded or
     * deleted, not the step entities. Saving also runs the offline warning check for this one
     * procedure.
     */
    public void onProcedureItemOfflineClick(KnowledgeProcedureEntityDB entity, boolean isSaveOffline) {
        DataBaseManager.getInstance()
                .getKnowledgeEntitiesDbManager()
                .updateOfflineStatusAndDownloadRefIdAsync(entity.getItemId(), 1, null, isSaveOffline);
        mDbManager.getProcedureStepsByProcedureIdAsync(entity.getItemId(),
                steps -> {
                    List<KnowledgeBaseEntityDB> allStepItems = new ArrayList<>();
                    for (KnowledgeProcedureStepEntityDB stepEntity : steps) {
                        allStepItems.addAll(stepEntity.getStepItems());
                    }
                    if (isSaveOffline) {
                        KnowledgeOfflineManager.getInstance().enqueueKnowledgeContainerEntitiesForDownload(allStepItems, entity);
                        KnowledgeOfflineManager.getInstance().checkProceduresForOfflineWarning(Collections.singletonList(entity.getItemId()));
                    } else {
                        KnowledgeOfflineManager.getInstance().deleteOfflineItems(allStepItems, true);
                    }
                    postActionForProcedure(entity, isSaveOffline);
                });
    }

    /**
     * Collects ids as the procedure, then each step followed by that step's items. A procedure
     * with 2 steps of 3 items each yields 1 + 2 + 6 = 9 ids. Unlike the offline click, the step
     * ids are included here.
     */
    public void postActionForProcedure(KnowledgeProcedureEntityDB entity, boolean isSaveOffline) {
        mDbManager.getProcedureStepsByProcedureIdAsync(entity.getItemId(),
                steps -> {
                    List<Integer> entityIdList = new ArrayList<>();
                    entityIdList.add(entity.getItemId());
                    for (KnowledgeProcedureStepEntityDB stepEntity : steps) {
                        entityIdList.add(stepEntity.getItemId());
                        for (KnowledgeBaseEntityDB item : stepEntity.getStepItems()) {
                            entityIdList.add(item.getItemId());
                        }
                    }
                    int[] entityIds = JavaUtils.toIntArray(entityIdList);
                    PostBatchActionJob.scheduleJob(entityIds, "SAVE_OFFLINE", isSaveOffline);
                    mDbManager.updateKnowledgeBaseEntitiesWithActionAsync(entityIds, "SAVE_OFFLINE", isSaveOffline);
                });
    }

    /**
     * Posts the action before enqueueing or deleting this single entity; no child lookup is
     * needed.
     */
    private void onUriItemOfflineClick(KnowledgeBaseUriEntityDB entity, boolean isSaveOffline) {
        postAction(entity.getItemId(), "SAVE_OFFLINE", isSaveOffline);
        if (isSaveOffline) {
            KnowledgeOfflineManager.getInstance().enqueueKnowledgeUriEntityForDownload(entity);
        } else {
            KnowledgeOfflineManager.getInstance().deleteOfflineItem(entity, true);
        }
    }

    /**
     * Schedules the server job and updates the local row with the same id, action and flag. The
     * local update does not wait for the job.
     */
    public void postAction(int itemId, String action, boolean enabled) {
        PostActionJob.scheduleJob(itemId, action, enabled);
        mDbManager.updateKnowledgeBaseEntityActionASync(itemId, action, enabled);
    }

    /**
     * The default listener opens the item from its local path once it is available.
     */
    public void handleOpenKnowledgeItemError(String errorType, KnowledgeBaseEntityDB entity) {
        handleOpenKnowledgeItemError(errorType, entity,
                localPath -> KnowledgeUtil.openKnowledgeItem(mHostFragment.getActivity(),
                        mBaseFragmentNavigationManager, localPath, true, entity));
    }

    /**
     * Defaults to treating the progress dialog as required.
     */
    public void handleOpenKnowledgeItemError(String errorType, KnowledgeBaseEntityDB entity, OnItemDownloadListener onItemDownloadedListener) {
        handleOpenKnowledgeItemError(errorType, entity, true, onItemDownloadedListener);
    }

    /**
     * A null error type, or any type other than the download-before-open one, is ignored. The
     * dialog is shown with the entity in its arguments whatever showProgressDialogRequired says;
     * that flag only decides whether a closed dialog or a dead fragment later cancels the result.
     * The cast means this path expects a URI entity.
     */
    public void handleOpenKnowledgeItemError(String errorType, KnowledgeBaseEntityDB entity, final boolean showProgressDialogRequired, OnItemDownloadListener onItemDownloadedListener) {
        if (errorType == null) {
            return;
        }
        switch (errorType) {
            case "DOWNLOAD_BEFORE_OPEN_ERROR":
                final Bundle args = new Bundle();
                args.putParcelable("download_before_open_item", entity);
                ProgressDialogManagerFactory.getProgressDialogManager().show(mHostFragment.getActivity(), args);
                downloadEntityBeforeOpen((KnowledgeBaseUriEntityDB) entity, onItemDownloadedListener, showProgressDialogRequired);
                break;

            default:
                break;
        }
    }

    /**
     * Handles three cases. If the file already exists locally, it is reported at once. If the
     * network is available, it is downloaded. If neither, the dialog is dismissed and a network
     * snackbar appears.
     */
    private void downloadEntityBeforeOpen(KnowledgeBaseUriEntityDB itemDB, final OnItemDownloadListener listener, final boolean isShowProgressDialog) {
        String localPath = KnowledgeOfflineManager.getUriForKnowledgeEntity(itemDB, 0);
        if (FileUtils.fileExists(localPath)) {
            // An existing file is reported only if the dialog arguments still name this same item
            // id. Missing arguments or another item mean no callback, and the dialog is left as it
            // is.
            Bundle progressDialogBundle = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
            if (progressDialogBundle != null) {
                KnowledgeBaseUriEntityDB itemOfInterest = progressDialogBundle.getParcelable("download_before_open_item");
                if (itemOfInterest != null && itemOfInterest.getItemId().equals(itemDB.getItemId())) {
                    ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                    listener.onDownload(localPath);
                }
            }
        } else if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
            // The download target is built from the same local path the existence check uses.
            Uri localUri = Uri.fromFile(new File(localPath));
            FBDownloadManager.getInstance().downloadFile(itemDB.getRemoteUri(), localUri.toString(), itemDB.getName(), itemDB.getDescription(),
                    downloadId -> {
                        // If the dialog was required but has already closed, the finished download
                        // is dropped.
                        if (isShowProgressDialog && !ProgressDialogManagerFactory.getProgressDialogManager().isShowing()) {
                            return;
                        }
                        Bundle progressDialogBundle = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
                        KnowledgeBaseUriEntityDB itemOfInterest = (progressDialogBundle != null) ?
                                progressDialogBundle.getParcelable("download_before_open_item") : null;
                        // Only the item the dialog was opened for is reported. The dialog is
                        // dismissed before the local URI is looked up.
                        if (itemOfInterest != null && itemOfInterest.getItemId().equals(itemDB.getItemId())) {
                            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                            FBDownloadManager.getInstance().getLocalUriByAsync(downloadId,
                                    localUriString -> {
                                        // When the dialog is required, a fragment that is no
                                        // longer alive receives no callback.
                                        if (isShowProgressDialog && !mHostFragment.isFragmentIsAlive()) {
                                            return;
                                        }
                                        mHostFragment.getActivity();
                                        // An empty local URI string shows an error toast for the
                                        // item instead of calling the listener. Otherwise the URI
                                        // is turned into a plain file path.
                                        if (TextUtils.isEmpty(localUriString)) {
                                            com.talsatra.common.utils.KnowledgeUtil.showErrorToast(itemDB);
                                        } else {
                                            listener.onDownload(Uri.parse(localUriString).getPath());
                                        }
                                    });
                        }
                    });
        } else {
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            SnackBarUtil.INSTANCE.showNetworkUnavailableSnackBarWithCheck();
        }
    }

    /**
     * Receives the local file path of an item that is ready to open.
     */
    public interface OnItemDownloadListener {
        @SuppressWarnings("EmptyMethod")
        void onDownload(String localPath);
    }
}
