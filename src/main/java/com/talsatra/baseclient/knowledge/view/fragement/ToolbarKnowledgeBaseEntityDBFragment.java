/*
 * Shows a list of knowledge entities and turns each click, like, favourite or more-info tap into
 * the right action for the item's type. Each click first asks the knowledge-entities database
 * manager for the fully detailed item, then switches on its type string to open a folder, the
 * image viewer, a snippet or procedure screen, or a generic opener. mDbManager is set in onAttach
 * and cleared in onDetach. mClickProcessHelper is built in onActivityCreated from mDbManager and
 * the navigation manager, and every click handler depends on it. While the fragment is started, a
 * broadcast receiver watches for the end of a procedure-fetch job so a waiting progress dialog can
 * be closed and the procedure forwarded. Offline multi-select loads full entities and then saves
 * them offline or removes them from offline storage.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IBaseFragmentEventListener;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.fragments.ToolbarBaseLoaderListFragment;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.activities.main_activity.fragments.details.ItemClickProcessHelper;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.model.job.PostBatchActionJob;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeGetEntitiesProgressHelper;
import com.talsatra.baseclient.observemedia.ObserveMediaActivity;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.job.knowledge.GetKnowledgeItemSizeJob;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.persistence.AbsDataBaseManager;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract base class; subclasses supply the filter list and sort type and can override the
 * navigation hooks below.
 */
public abstract class ToolbarKnowledgeBaseEntityDBFragment extends ToolbarBaseLoaderListFragment<KnowledgeBaseEntityDB>
        implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    public static final String ARG_WITH_BACK_NAVIGATION = "WITH_BACK_NAVIGATION";
    /**
     * Progress-dialog argument key that holds the item being downloaded before it opens;
     * isProgressDialogNeedToCloseOnBack looks for it.
     */
    public static final String OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN = "download_before_open_item";
    private static final String LOG_TAG = "KnowledgeBaseEntityDBFragment";

    /**
     * Set in initFragmentEventListener; used for folder, snippet and procedure navigation.
     */
    protected FragmentNavigationManager mBaseFragmentNavigationManager;
    /**
     * Built in onActivityCreated, so it captures the navigation manager and mDbManager values
     * current at that moment.
     */
    protected ItemClickProcessHelper mClickProcessHelper;
    /**
     * Non-null only between onAttach and onDetach.
     */
    protected DataBaseManager.KnowledgeEntitiesManager mDbManager;

    /**
     * Registered in onStart and unregistered in onStop, so job broadcasts are handled only while
     * the fragment is started.
     */
    private BroadcastReceiver mKLJobBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleJobBroadcast(intent);
        }
    };

    protected abstract ArrayList<String> getFilters();

    protected abstract String getSortType();

    /**
     * Hook for subclasses that need more broadcasts; the base handles only procedure forwarding.
     */
    protected void handleJobBroadcast(final Intent intent) {
        handleForwardProcedureIfRequired(intent);
    }

    private void handleForwardProcedureIfRequired(final Intent intent) {
        final String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Forwarding needs three things: a "get_procedure" tag, the "action.job.ended" action, and
        // a progress dialog still showing.
        final String tag = intent.getStringExtra("extra.job.tag");
        if (TextUtils.equals(tag, "get_procedure") && TextUtils.equals(action, "action.job.ended")
                && ProgressDialogManagerFactory.getProgressDialogManager().isShowing()) {
            // The job extras arrive as an XML string and are parsed back into a bundle to read the
            // procedure ids.
            final PersistableBundleCompat extras = PersistableBundleCompat
                    .fromXml(intent.getStringExtra("extra.job.extras"));
            final int[] procedureIDs = extras.getIntArray("procedure_ids");

            final Bundle progressDialogArgs = ProgressDialogManagerFactory.getProgressDialogManager()
                    .getProgressDialogArgs();

            // If the purpose key is absent, getInt returns 0, so the check fails. Only a job for
            // exactly one procedure is considered; ids {42, 43} are ignored.
            if (progressDialogArgs != null && progressDialogArgs.getInt("sync_request_purpose") == 1 && procedureIDs != null
                    && procedureIDs.length == 1) {

                final KnowledgeProcedureEntityDB procedureItem = progressDialogArgs
                        .getParcelable("procedureItem");

                // Example: the dialog holds procedure 42 and the job ended for {42}, so the dialog
                // closes and 42 is forwarded with the stored startProcedure flag.
                if (procedureItem != null && procedureItem.getItemId() == procedureIDs[0]) {
                    ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                    forwardProcedureItem(procedureItem, progressDialogArgs.getBoolean("startProcedure"));
                }
            }
        }
    }

    /**
     * Overridable forwarding step; by default the click helper does the work.
     */
    protected void forwardProcedureItem(final @NonNull KnowledgeProcedureEntityDB procedureItem
            , final boolean startProcedure) {
        mClickProcessHelper.handleForwardItem(procedureItem, startProcedure);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mClickProcessHelper = new ItemClickProcessHelper(this, mBaseFragmentNavigationManager, mDbManager, LOG_TAG);
    }

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
        // The activity must implement IFragmentActivity and return a FragmentNavigationManager, or
        // this cast throws.
        mBaseFragmentNavigationManager = (FragmentNavigationManager) ((IFragmentActivity) activity).getFragmentNavigationManager();
    }

    /**
     * Container id handed to folder navigation; subclasses may return another one.
     */
    protected int getKnowledgeContainer() {
        return R.id.knowledge_container;
    }

    /**
     * By default, back navigation follows the ARG_WITH_BACK_NAVIGATION argument.
     */
    protected boolean forceBackNavigation() {
        return isWithBackNavigation();
    }

    @Override
    public void onItemClick(final @NonNull KnowledgeBaseEntityDB item, @NonNull Integer position) {

        // Only the first click on an unviewed item posts a VIEW action, because the flag is set
        // before posting.
        if (!item.isSelfViewed()) {
            // mark the item as viewed locally and post the view action
            item.setSelfViewed(true);
            mClickProcessHelper.postAction(position, "VIEW", true);
        }

        // The switch runs in the callback on the detailed item, not on the list row passed in.
        mDbManager.getFullDetailedItemById(item, position, (combinedItem) -> {

            switch (combinedItem.getType()) {
                case "FOLDER":
                    navigateToFolder(combinedItem);
                    break;


                // Text items have no open action on click.
                case "TEXT":
                    break;

                case "IMAGE":
                    {
                        // Nothing opens unless the clicked image itself can be opened.
                        if (!KnowledgeUtil.checkKnowledgeImageCanBeOpened((KnowledgeImageEntityDB) combinedItem)) {
                            break;
                        }
                        // filter only available for open images
                        ArrayList<KnowledgeBaseEntityDB> imageItemList = new ArrayList<>();
                        // The viewer receives every openable image in the current list, in list
                        // order, plus the clicked item's id to start from.
                        for (KnowledgeBaseEntityDB listItem : mData) {
                            if (listItem.getType().equals("IMAGE")) {
                                if (KnowledgeUtil.checkKnowledgeImageCanBeOpened((KnowledgeImageEntityDB) listItem))
                                    imageItemList.add(listItem);
                            }
                        }
                        // The empty check stops the viewer from launching with no images.
                        if (!imageItemList.isEmpty()) {
                            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                                    .populateFullImageEntitiesAsync(imageItemList, images
                                            -> ObserveMediaActivity.start(getActivity(), images, item.getItemId()));
                        }
                    }
                    break;


                case "SNIPPET":
                    mBaseFragmentNavigationManager.onKnowledgeSnippetItemClicked(this,
                            combinedItem, isForwardingAllowed());
                    break;

                case "PROCEDURE":
                    mBaseFragmentNavigationManager.onKnowledgeProcedureItemClicked(this,
                            combinedItem, isForwardingAllowed());
                    break;

                default:
                    // The generic opener returns a result string, and the helper uses it to report
                    // failures.
                    final String openResult = com.talsatra.baseclient.knowledge.util.KnowledgeUtil.openKnowledgeItem(getActivity()
                            , mFragmentEventListener, combinedItem);
                    mClickProcessHelper.handleOpenKnowledgeItemError(openResult, combinedItem);
                    break;
            }
        });
    }

    /**
     * Subclasses return false to hide forwarding in the snippet, procedure and details screens.
     */
    protected boolean isForwardingAllowed() {
        return true;
    }

    @Override
    public void onProcedureStartClick(final KnowledgeBaseEntityDB item) {
        Log.d(LOG_TAG, "onProcedureStartClick: " + item);
        // A start click forwards the item with startProcedure set to true.
        mClickProcessHelper.onItemForwardClick(item, true);
    }

    protected void navigateToFolder(KnowledgeBaseEntityDB item) {
        mBaseFragmentNavigationManager.onKnowledgeFolderItemClicked(this, item, getKnowledgeContainer()
                , forceBackNavigation());
    }

    @Override
    public void onItemMoreInfoClick(final KnowledgeBaseEntityDB item
            , final @NonNull Integer position, final @NonNull Integer listPosition) {

        // The detailed item replaces the list row at listPosition so the row shows full data; -1
        // means the item has no row to update.
        mDbManager.getFullDetailedItemById(item, position, (combinedItem) -> {

            if (listPosition != -1) {
                mData.set(listPosition, combinedItem);
                mAdapter.notifyItemChanged(listPosition);
            }

            switch (combinedItem.getType()) {
                case "FOLDER":
                    // Folders also get a size fetch before their details screen opens.
                    scheduleFetchSizeJobIfNeeded(combinedItem);
                    mFragmentEventListener.onKnowledgeFolderDetailsDisplayRequest(this, (KnowledgeFolderEntityDB) combinedItem);
                    break;
                default:
                    // Any type other than FOLDER must be a KnowledgeCustomFieldsEntityDB here,
                    // because of this cast.
                    mFragmentEventListener.onKnowledgeItemDetailsDisplayRequest(this
                            , (KnowledgeCustomFieldsEntityDB) combinedItem, isForwardingAllowed());
            }
        });
    }

    /**
     * Only snippets, procedures and folders get a size job; other types are ignored.
     */
    protected void scheduleFetchSizeJobIfNeeded(final KnowledgeBaseEntityDB item) {
        if (item.getType().equals("SNIPPET")
                || item.getType().equals("PROCEDURE")
                || item.getType().equals("FOLDER")) {
            GetKnowledgeItemSizeJob.Companion.scheduleJob(item.getItemId());
        }
    }

    /**
     * Menu clicks do nothing at this level.
     */
    @Override
    public void onItemMenuClick(final KnowledgeBaseEntityDB item, View anchorView
            , final @NonNull Integer position) {
    }

    @Override
    public void onItemLikeClick(final KnowledgeBaseEntityDB item, boolean like
            , final @NonNull Integer position) {
        // The in-memory item changes before the LIKE action is posted, so the row can reflect it
        // at once.
        item.setSelfLiked(like);
        mClickProcessHelper.postAction(position, "LIKE", like);
    }

    @Override
    public void onItemFavoritesClick(final KnowledgeBaseEntityDB item, boolean addToFavorites
            , @NonNull final Integer position) {
        // Same pattern as likes, using the FAVORITE action.
        item.setMyFavorite(addToFavorites);
        mClickProcessHelper.postAction(position, "FAVORITE", addToFavorites);
    }


    /**
     * Callbacks the hosting activity implements to show details, media and procedure sharing.
     */
    public interface IFragmentEventListener extends IBaseFragmentEventListener {

        void onKnowledgeFolderDetailsDisplayRequest(Fragment fragment
                , KnowledgeFolderEntityDB folderMetadataItem);

        void onKnowledgeItemDetailsDisplayRequest(Fragment fragment, KnowledgeCustomFieldsEntityDB item
                , boolean showOpenItemActionButton);

        void onKnowledgeItemDetailsDisplayRequest(Fragment fragment, KnowledgeCustomFieldsEntityDB item
                , boolean showOpenItemActionButton, boolean backInstantly);

        void onKnowledgeMediaDisplayRequest(Fragment fragment
                , List<KnowledgeBaseEntityDB> imageItemList, int mediaPosition);

        void onShareProceduresRequest(final Fragment fragment
                , final ArrayList<KnowledgeProcedureEntityDB> procedures, final boolean offline);
    }

    /**
     * True only when the progress dialog holds a download-before-open item; that check also
     * dismisses the dialog.
     */
    protected boolean isOpenedProgressBarIsShow() {
        Bundle progressArgs = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
        return progressArgs != null && isProgressDialogNeedToCloseOnBack(progressArgs);
    }

    /**
     * Has a side effect: when the item is found, the dialog is dismissed before returning true.
     * Callers can use it to consume a back press.
     */
    protected boolean isProgressDialogNeedToCloseOnBack(final @NonNull Bundle progressArgs) {

        KnowledgeBaseUriEntityDB item = progressArgs.getParcelable(OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN);
        if (item != null) {
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            return true;
        }

        return false;
    }

    @Override
    public void onConnectivityRestored() {
        // Connectivity restore simply delegates to the immediate variant in the superclass.
        super.onConnectivityRestoredImmediately();
    }

    /**
     * Used for offline multi choice
     */
    protected void onOfflineMultiSelect(final List<KnowledgeBaseEntityDB> items, final boolean offline) {
        // Flow: check that the items can be downloaded, then load their full entities. The alive
        // checks are repeated because both steps are asynchronous and the fragment may be gone by
        // the time they finish.
        com.talsatra.baseclient.knowledge.util.KnowledgeUtil.canDownloadOfflineItems(items, offline
                , canDownload -> {
                    if (canDownload && isFragmentIsAlive()) {
                        mDbManager.getFullEntityItemsByItemIdAsync(items, false
                                , new AbsDataBaseManager.IOnQueryComplete<List<KnowledgeBaseEntityDB>>() {
                                    @Override
                                    public void onQueryComplete(List<KnowledgeBaseEntityDB> result) {
                                        if (!isFragmentIsAlive()) {
                                            return;
                                        }

                                        // Saving offline: queue downloads, warn about procedures
                                        // if needed, then post the actions.
                                        if (offline) {
                                            KnowledgeOfflineManager.getInstance().enqueueKnowledgeUriEntitiesForDownload(result);
                                            KnowledgeOfflineManager.getInstance().checkEntitiesForProcedureOfflineWarning(result);
                                            performOffline(result);
                                        } else {
                                            // Removing offline: a warning dialog shows the count
                                            // from getAdminOfflineDefaultItemsCount. Confirming
                                            // deletes the offline copies and posts the actions;
                                            // cancelling does nothing.
                                            DialogFactory.createNonOfflineWarning(getContext(), getAdminOfflineDefaultItemsCount(items)
                                                    , () -> {
                                                        KnowledgeOfflineManager.getInstance().deleteOfflineItems(result, true);
                                                        performOffline(result);
                                                    }
                                                    , () -> {
                                                    }).show();
                                        }
                                    }

                                    // Snippets and procedures are posted one by one through the
                                    // helper; every other entity is batched by id. Example:
                                    // [folder 5, snippet 7, image 9] posts snippet 7 alone and
                                    // batches {5, 9}.
                                    protected void performOffline(final List<KnowledgeBaseEntityDB> result) {
                                        List<Integer> entityIds = new ArrayList<>();
                                        for (KnowledgeBaseEntityDB item : result) {
                                            if (item instanceof KnowledgeSnippetEntityDB) {
                                                mClickProcessHelper.postActionForSnippet((KnowledgeSnippetEntityDB) item, offline);
                                            } else if (item instanceof KnowledgeProcedureEntityDB) {
                                                mClickProcessHelper.postActionForProcedure((KnowledgeProcedureEntityDB) item, offline);
                                            } else {
                                                entityIds.add(item.getItemId());
                                            }
                                        }

                                        // When every item was a snippet or procedure, no batch job
                                        // is scheduled.
                                        if (entityIds.isEmpty()) {
                                            return;
                                        }

                                        // schedule the batch action and update the local entities
                                        int[] ids = JavaUtils.toIntArray(entityIds);
                                        // The server job and the local database update get the
                                        // same action and flag, so local state matches what was
                                        // posted.
                                        PostBatchActionJob.scheduleJob(ids, "SAVE_OFFLINE", offline);
                                        mDbManager.updateKnowledgeBaseEntitiesWithActionAsync(ids, "SAVE_OFFLINE", offline);
                                    }

                                }, null);
                    }
                }, getContext());
    }

    /**
     * Counts the items flagged as saved offline by default. Returns -1 when all of them are
     * flagged and there are at least two. Examples: 3 of 3 returns -1, 1 of 1 returns 1, and 2 of
     * 3 returns 2.
     */
    private int getAdminOfflineDefaultItemsCount(final List<KnowledgeBaseEntityDB> items) {
        int manuallyDisabled = 0;
        for (KnowledgeBaseEntityDB itemDb : items) {
            if (itemDb.isSaveEntityByDefaultOffline()) {
                manuallyDisabled++;
            }
        }
        if (manuallyDisabled == items.size() && manuallyDisabled > 1) {
            return -1;
        }
        return manuallyDisabled;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
    }

    @Override
    public void onDetach() {
        // Cleared here, so asynchronous callbacks that run after detach must not rely on it.
        mDbManager = null;
        super.onDetach();
    }

    public boolean isWithBackNavigation() {
        Bundle bundle = getArguments();
        // False when there are no arguments or the key is missing.
        return bundle != null && bundle.getBoolean(ARG_WITH_BACK_NAVIGATION, false);
    }

    @Override
    public void onItemForwardClick(KnowledgeBaseEntityDB item) {
        mClickProcessHelper.onItemForwardClick(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        KnowledgeGetEntitiesProgressHelper.registerForJobBroadcasts(mKLJobBroadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        KnowledgeGetEntitiesProgressHelper.unregisterFromJobBroadcasts(mKLJobBroadcastReceiver);
    }
}
