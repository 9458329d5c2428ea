/*
 * Backs knowledge-entity list screens, turning row taps and action buttons into navigation, detail
 * requests and posted actions. A tap first loads the fully detailed item through mDbManager, then
 * dispatches on its type string. View, like and favorite changes are set on the item and then
 * posted through mClickProcessHelper. mDbManager is set in onAttach and cleared in onDetach, the
 * navigation manager in initFragmentEventListener, and the click helper in onActivityCreated from
 * both, so handlers need those steps to have run. Between onStart and onStop a receiver watches
 * job broadcasts so that a finished procedure download can close the progress dialog and forward
 * that procedure.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IBaseFragmentEventListener;
import com.talsatra.baseclient.activities.base.fragments.BaseLoaderListFragment;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.activities.main_activity.fragments.details.ItemClickProcessHelper;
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

public abstract class KnowledgeBaseEntityDBFragment extends BaseLoaderListFragment<KnowledgeBaseEntityDB>
        implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {
    public static final String ARG_WITH_BACK_NAVIGATION = "WITH_BACK_NAVIGATION";
    private static final String LOG_TAG = KnowledgeBaseEntityDBFragment.class.getSimpleName();
    public static final String OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN = "download_before_open_item";

    protected FragmentNavigationManager mBaseFragmentNavigationManager;
    protected ItemClickProcessHelper mClickProcessHelper;
    protected DataBaseManager.KnowledgeEntitiesManager mDbManager;

    /**
     * Registered in onStart and unregistered in onStop, so job broadcasts reach this fragment only
     * while it is started.
     */
    private final BroadcastReceiver mKLJobBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleJobBroadcast(intent);
        }
    };

    /**
     * Override point for subclasses; the base only checks for a procedure download that a progress
     * dialog is waiting on.
     */
    protected void handleJobBroadcast(Intent intent) {
        handleForwardProcedureIfRequired(intent);
    }

    /**
     * Acts only on the end of a "get_procedure" job while the shared progress dialog is showing.
     * The job extras arrive as XML and are read back into a PersistableBundleCompat. If the dialog
     * was opened with purpose 1, exactly one procedure id came back, and it equals the id of the
     * procedureItem stored in the dialog args, the dialog is dismissed and that item is forwarded
     * with the stored startProcedure flag. Example: ids {42} with dialog item 42 forwards it,
     * while ids {42, 43} or {17} leave the dialog open.
     */
    private void handleForwardProcedureIfRequired(Intent intent) {
        String associatedAction = intent.getAction();
        if (associatedAction == null) {
            return;
        }

        if (TextUtils.equals(intent.getStringExtra("extra.job.tag"), "get_procedure")
                && TextUtils.equals(associatedAction, "action.job.ended")
                && ProgressDialogManagerFactory.getProgressDialogManager().isShowing()) {
            PersistableBundleCompat extras = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
            int[] downloadedProcedureIds = extras.getIntArray("procedure_ids");
            Bundle progressDialogArgs = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
            if (progressDialogArgs != null) {
                // Purpose 1: the progress dialog was opened to show a procedure
                if (progressDialogArgs.getInt("sync_request_purpose") == 1) {
                    // A result with several ids cannot be matched to the single item held by the
                    // dialog, so only a one-element result qualifies.
                    if (downloadedProcedureIds != null && downloadedProcedureIds.length == 1) {
                        KnowledgeProcedureEntityDB procedureEntityDB = progressDialogArgs.getParcelable("procedureItem");
                        if (procedureEntityDB != null && procedureEntityDB.getItemId().intValue() == downloadedProcedureIds[0]) {
                            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                            forwardProcedureItem(procedureEntityDB, progressDialogArgs.getBoolean("startProcedure"));
                        }
                    }
                }
            }
        }
    }

    protected void forwardProcedureItem(KnowledgeProcedureEntityDB procedureEntityDB, boolean shouldStartProcedure) {
        mClickProcessHelper.handleForwardItem(procedureEntityDB, shouldStartProcedure);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Captures the current mDbManager and mBaseFragmentNavigationManager, so both must already
        // be set; onAttach supplies the first, initFragmentEventListener the second.
        mClickProcessHelper = new ItemClickProcessHelper(this, mBaseFragmentNavigationManager, mDbManager, LOG_TAG);
    }

    @Override
    protected void initFragmentEventListener(Activity context) {
        super.initFragmentEventListener(context);
        // The base navigation manager comes from mMainFragment; subclasses may replace this
        // source.
        mBaseFragmentNavigationManager = mMainFragment.getFragmentNavigationManager();
    }

    protected int getKnowledgeContainer() {
        return R.id.knowledge_container;
    }

    /**
     * Defaults to the WITH_BACK_NAVIGATION argument; subclasses can force a fixed value.
     */
    protected boolean forceBackNavigation() {
        return isWithBackNavigation();
    }


    @Override
    public void onItemClick(KnowledgeBaseEntityDB item, Integer position) {
        if (!item.isSelfViewed()) {
            item.setSelfViewed(true);
            mClickProcessHelper.postAction(position, "VIEW", true);
        }
        mDbManager.getFullDetailedItemById(item, position, detailedItem -> {
            switch (detailedItem.getType()) {
                case "FOLDER":
                    navigateToFolder(detailedItem);
                    break;
                case "TEXT":
                    break;
                case "SNIPPET":
                    mBaseFragmentNavigationManager.onKnowledgeSnippetItemClicked(this, detailedItem, isForwardingAllowed());
                    break;
                case "PROCEDURE":
                    mBaseFragmentNavigationManager.onKnowledgeProcedureItemClicked(this, detailedItem, isForwardingAllowed());
                    break;
                // Gathers every IMAGE row from the currently loaded mData, loads their full image
                // entities, drops those that cannot be opened, and starts the media viewer at the
                // clicked item's id. If the clicked image itself fails the open check, nothing is
                // started.
                case "IMAGE":
                    KnowledgeImageEntityDB imageItem = (KnowledgeImageEntityDB) detailedItem;
                    if (KnowledgeUtil.checkKnowledgeImageCanBeOpened(imageItem)) {
                        ArrayList<KnowledgeBaseEntityDB> knowledgeImageEntities = new ArrayList<>();
                        for (KnowledgeBaseEntityDB knowledgeEntityDB : mData) {
                            if (knowledgeEntityDB.getType().equals("IMAGE")) {
                                knowledgeImageEntities.add(knowledgeEntityDB);
                            }
                        }
                        if (!knowledgeImageEntities.isEmpty()) {
                            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().populateFullImageEntitiesAsync(knowledgeImageEntities, (images) -> ObserveMediaActivity.start(getActivity(),
                                    JavaUtils.filterList(images, entity -> KnowledgeUtil.checkKnowledgeImageCanBeOpened((KnowledgeImageEntityDB) entity)), (int) item.getItemId()));
                        }
                    }
                    break;
                default:
                    // The returned message is handed to the helper together with the item, which
                    // decides how an open error is reported.
                    String errorMessage = com.talsatra.baseclient.knowledge.util.KnowledgeUtil.openKnowledgeItem(getActivity(), mFragmentEventListener, detailedItem);
                    mClickProcessHelper.handleOpenKnowledgeItemError(errorMessage, detailedItem);
                    break;
            }
        });
    }

    protected void navigateToFolder(KnowledgeBaseEntityDB item) {
        // Container id and back-navigation flag come from overridable hooks, so subclasses change
        // where the folder opens without overriding this.
        mBaseFragmentNavigationManager.onKnowledgeFolderItemClicked(this, item, getKnowledgeContainer(), forceBackNavigation());
    }

    @Override
    public void onItemMoreInfoClick(KnowledgeBaseEntityDB item, Integer position, Integer index) {
        mDbManager.getFullDetailedItemById(item, position, detailedItem -> {
            if (index != -1) {
                mData.set(index, detailedItem);
                mAdapter.notifyItemChanged(index);
            }
            switch (detailedItem.getType()) {
                case "FOLDER":
                    scheduleFetchSizeJobIfNeeded(detailedItem);
                    mFragmentEventListener.onKnowledgeFolderDetailsDisplayRequest(this, (KnowledgeFolderEntityDB) detailedItem);
                    break;
                default:
                    mFragmentEventListener.onKnowledgeItemDetailsDisplayRequest(this, (KnowledgeCustomFieldsEntityDB) detailedItem, isForwardingAllowed());
                    break;
            }
        });
    }

    /**
     * Only snippets, procedures and folders get a size fetch; any other type is skipped without
     * scheduling.
     */
    protected void scheduleFetchSizeJobIfNeeded(KnowledgeBaseEntityDB item) {
        if (item.getType().equals("SNIPPET") || item.getType().equals("PROCEDURE") || item.getType().equals("FOLDER")) {
            GetKnowledgeItemSizeJob.Companion.scheduleJob(item.getItemId());
        }
    }

    @Override
    public void onItemLikeClick(KnowledgeBaseEntityDB item, boolean isChecked, Integer position) {
        // The item is updated before posting, so the row reflects the new state at once.
        item.setSelfLiked(isChecked);
        mClickProcessHelper.postAction(position, "LIKE", isChecked);
    }

    @Override
    public void onItemFavoritesClick(KnowledgeBaseEntityDB item, boolean isChecked, Integer position) {
        item.setMyFavorite(isChecked);
        mClickProcessHelper.postAction(position, "FAVORITE", isChecked);
    }

    @Override
    public void onItemMenuClick(KnowledgeBaseEntityDB item, View anchor, Integer position) {
    }

    @Override
    public void onItemForwardClick(KnowledgeBaseEntityDB item) {
        mClickProcessHelper.onItemForwardClick(item);
    }

    @Override
    public void onProcedureStartClick(KnowledgeBaseEntityDB procedure) {
        // Uses the same forwarding path as a forward tap, with the start flag set to true.
        Log.d(LOG_TAG, "onProcedureStartClick: " + procedure);
        mClickProcessHelper.onItemForwardClick(procedure, true);
    }

    /**
     * True only when dialog args exist and hold a download-before-open item. In that case the
     * dialog is also dismissed, which lets back handlers consume the press.
     */
    protected boolean isOpenedProgressBarIsShow() {
        Bundle progressDialogArgs = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
        return progressDialogArgs != null && isProgressDialogNeedToCloseOnBack(progressDialogArgs);
    }

    /**
     * Dismissing the dialog is a side effect of a true result, not just a check.
     */
    protected boolean isProgressDialogNeedToCloseOnBack(Bundle progressDialogArgs) {
        KnowledgeBaseUriEntityDB itemForDownload = progressDialogArgs.getParcelable(OPEN_PROGRESS_DOWNLOAD_BEFORE_OPEN);
        if (itemForDownload != null) {
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            return true;
        }
        return false;
    }

    /**
     * The knowledge util first decides whether the selection may be made offline. If it may, and
     * the fragment is alive, the full entities are loaded asynchronously and handled in the
     * callback. Only the toOffline path then enqueues downloads, checks for procedure offline
     * warnings and posts the actions.
     */
    protected void onOfflineMultiSelect(List<KnowledgeBaseEntityDB> data, boolean toOffline) {
        com.talsatra.baseclient.knowledge.util.KnowledgeUtil.canDownloadOfflineItems(data, toOffline, canBeMakeOffline -> {
            if (canBeMakeOffline && isFragmentIsAlive()) {
                mDbManager.getFullEntityItemsByItemIdAsync(data, false, new AbsDataBaseManager.IOnQueryComplete<List<KnowledgeBaseEntityDB>>() {
                    @Override
                    public void onQueryComplete(List<KnowledgeBaseEntityDB> data) {
                        // Checked again because the query can complete after the fragment has gone
                        // away.
                        if (!isFragmentIsAlive()) {
                            return;
                        }
                        if (toOffline) {
                            KnowledgeOfflineManager.getInstance().enqueueKnowledgeUriEntitiesForDownload(data);
                            KnowledgeOfflineManager.getInstance().checkEntitiesForProcedureOfflineWarning(data);
                            performOffline(data);
                        }
                    }

                    // Snippets and procedures each post their own action. All other entities are
                    // collected into one SAVE_OFFLINE batch job and a matching local database
                    // update that use the same ids and flag. Example: snippet 5, folder 7 and
                    // image 9 post the snippet alone and batch {7, 9}. A selection of only
                    // snippets and procedures returns before any batch is scheduled.
                    protected void performOffline(List<KnowledgeBaseEntityDB> data) {
                        List<Integer> idsToBatchAction = new ArrayList<>();
                        for (KnowledgeBaseEntityDB dataItem : data) {
                            if (dataItem instanceof KnowledgeSnippetEntityDB) {
                                mClickProcessHelper.postActionForSnippet((KnowledgeSnippetEntityDB) dataItem, toOffline);
                            } else if (dataItem instanceof KnowledgeProcedureEntityDB) {
                                mClickProcessHelper.postActionForProcedure((KnowledgeProcedureEntityDB) dataItem, toOffline);
                            } else {
                                idsToBatchAction.add((int) dataItem.getItemId());
                            }
                        }
                        if (idsToBatchAction.isEmpty()) {
                            return;
                        }
                        int[] idsToBatchActionArr = JavaUtils.toIntArray(idsToBatchAction);
                        PostBatchActionJob.scheduleJob(idsToBatchActionArr, "SAVE_OFFLINE", toOffline);
                        mDbManager.updateKnowledgeBaseEntitiesWithActionAsync(
                                idsToBatchActionArr, "SAVE_OFFLINE", toOffline);
                    }

                }, null);
            }
        }, getContext());
    }

    /**
     * Counts items flagged as offline by default. When every item is flagged and there is more
     * than one, it returns -1 instead of the count. Examples: 3 of 3 gives -1, 1 of 1 gives 1, 2
     * of 3 gives 2, and an empty list gives 0.
     */
    private int getAdminOfflineDefaultItemsCount(List<KnowledgeBaseEntityDB> toBeMakeOfflineItems) {
        int count = 0;
        for (KnowledgeBaseEntityDB item : toBeMakeOfflineItems) {
            if (item.isSaveEntityByDefaultOffline()) {
                count++;
            }
        }
        // If selected items are all admin items
        // and more than 1 item selected
        // return -1
        if (count == toBeMakeOfflineItems.size() && count > 1) {
            return -1;
        }
        return count;
    }

    /**
     * Passed to snippet, procedure and detail requests; subclasses return false to hide
     * forwarding.
     */
    protected boolean isForwardingAllowed() {
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Set on attach and set to null on detach, so handlers can use it only while the fragment
        // is attached.
        mDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
    }

    @Override
    public void onDetach() {
        mDbManager = null;
        super.onDetach();
    }

    public boolean isWithBackNavigation() {
        Bundle arguments = getArguments();
        // With missing arguments or a missing key, the result is false.
        return arguments != null && arguments.getBoolean(ARG_WITH_BACK_NAVIGATION, false);
    }

    protected abstract ArrayList<String> getFilters();

    protected abstract String getSortType();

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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Pass results of request 305 on to the parent fragment
        if (resultCode == Activity.RESULT_OK && requestCode == 305 && getParentFragment() != null) {
            getParentFragment().onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Callbacks through which the host shows item details, folder details, media and procedure
     * sharing that these list fragments request.
     */
    public interface IFragmentEventListener extends IBaseFragmentEventListener {
        void onKnowledgeItemDetailsDisplayRequest(Fragment fromFragment, KnowledgeCustomFieldsEntityDB item, boolean isForwardingAllowed);

        void onKnowledgeItemDetailsDisplayRequest(Fragment fromFragment, KnowledgeCustomFieldsEntityDB item, boolean isForwardingAllowed, boolean withBackNavigation);

        void onKnowledgeFolderDetailsDisplayRequest(Fragment fromFragment, KnowledgeFolderEntityDB folderItem);

        void onKnowledgeMediaDisplayRequest(Fragment fromFragment, List<KnowledgeBaseEntityDB> mediaItems, int indexToStartWith);

        void onShareProceduresRequest(Fragment fromFragment, ArrayList<KnowledgeProcedureEntityDB> readProcedures, boolean attachToVisit);
    }
}
