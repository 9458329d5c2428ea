/*
 * Details screen for knowledge items that carry custom fields, opened in mode 2 by newInstance,
 * which picks the procedure subclass for procedure items. It builds a header fragment, an info
 * list, and an editable custom-field adapter. It validates and saves edits, and rebuilds fields
 * from EventBus config and size events. Clicks from the header and lists are handled here and
 * passed to mClickProcessHelper or the navigation manager. Between onStart and onStop it listens
 * for background-job broadcasts. When a procedure or snippet fetch ends while the progress dialog
 * is waiting for that same item, it closes the dialog and forwards the item.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeGetEntitiesProgressHelper;
import com.talsatra.baseclient.observemedia.ObserveMediaActivity;
import com.talsatra.baseclient.views.details_info.DetailsInfoFiledUtils;
import com.talsatra.baseclient.views.details_info.DetailsInfoRecycleViewAdapter;
import com.talsatra.common.bus.events.knowledge.KnowledgeSizeUpdatedEvent;
import com.talsatra.common.bus.events.user.OrgConfigEvent;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeSizeable;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.entities.ticket.TicketLightFieldData;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.TicketUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KnowledgeItemDetailsFragment extends AbsKnowledgeInfoDetailsFragment<KnowledgeCustomFieldsEntityDB>
        implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {
    private static final String LOG_TAG = "KnowledgeItemDetailsFragment";
    private static final String ARG_FORWARDING_ENABLED = "ARG_FORWARD_ENABLED";
    /**
     * Defaults to true; parseArguments overwrites it, and a missing argument key keeps true.
     */
    private boolean mForwardingEnabled = true;

    @Override
    protected void parseArguments() {
        super.parseArguments();

        if (getArguments() != null) {
            mForwardingEnabled = getArguments().getBoolean(ARG_FORWARDING_ENABLED, true);
        }
    }

    @Override
    protected boolean shouldRemoveUrgentField() {
        return true;
    }

    /**
     * Active only between onStart and onStop, where it is registered and unregistered as a pair.
     */
    private BroadcastReceiver mKLJobBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleJobBroadcast(intent);
        }
    };

    private void handleJobBroadcast(final Intent intent) {
        handleForwardContainerIfRequired(intent);
    }

    private void handleForwardContainerIfRequired(final Intent intent) {
        String event = intent.getAction();
        if (event == null) return;

        // Broadcasts are acted on only while the progress dialog is showing and only for the
        // job-ended action.
        if (ProgressDialogManagerFactory.getProgressDialogManager().isShowing() && TextUtils.equals(event, "action.job.ended")) {
            boolean isProcessGetProcedure = false;
            KnowledgeCustomFieldsEntityDB item = null;

            if (TextUtils.equals(intent.getStringExtra("extra.job.tag"), "get_procedure")) {
                PersistableBundleCompat extras = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
                int[] procedureIdsToUpdated = extras.getIntArray("procedure_ids");

                Bundle dialogArgs = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();

                // getInt returns 0 for a missing purpose key, so such dialogs never match purpose
                // 1. The job must also have updated exactly one procedure: for a dialog holding
                // procedure 42, ids [42] match, but [42, 43] are ignored.
                if (dialogArgs != null && dialogArgs.getInt("sync_request_purpose") == 1 && procedureIdsToUpdated != null && procedureIdsToUpdated.length == 1) {
                    KnowledgeProcedureEntityDB procedureItem = dialogArgs.getParcelable("procedureItem");

                    if (procedureItem != null && procedureItem.getItemId() == procedureIdsToUpdated[0]) {
                        item = procedureItem;
                        // The dialog's startProcedure flag decides whether the forward also starts
                        // the procedure.
                        isProcessGetProcedure = dialogArgs.getBoolean("startProcedure");
                    }
                }
            } else if (TextUtils.equals(intent.getStringExtra("extra.job.tag"), "get_all_entities_of_snippet")) {
                PersistableBundleCompat extras = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
                // A missing snippet id reads as -1, which matches only a snippet whose item id is
                // -1.
                int snippetIdToUpdated = extras.getInt("snippet_id", -1);

                Bundle dialogArgs = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();

                if (dialogArgs != null && dialogArgs.getInt("sync_request_purpose") == 1) {
                    KnowledgeSnippetEntityDB snippetItem = dialogArgs.getParcelable("snippetItem");
                    if (snippetItem != null && snippetItem.getItemId() == snippetIdToUpdated) {
                        item = snippetItem;
                    }
                }
            }

            // When nothing matched, the dialog stays open and no forward happens.
            if (item != null) {
                ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                mClickProcessHelper.handleForwardItem(item, isProcessGetProcedure);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mClickProcessHelper.setSharingBackwardNavigation(mShareBackwardNavigation);
    }

    @Override
    protected String getAnalyticsCategory() {
        return "KnowledgeScreen";
    }

    @Override
    protected BaseKnowledgeDetailsHeaderFragment<KnowledgeBaseEntityDB> createHeaderFragment() {
        // Passing this as the listener sends header clicks, such as favorites, to this class's
        // callbacks.
        return KnowledgeItemDetailsHeaderFragment.newInstance(mKnowledgeItem, mKnowledgeItem.getParentName(), this);
    }


    @Override
    protected void initDetailsInfo() {
        mDetailsInfoView.setVisibility(View.VISIBLE);
        mDetailsInfoView.hideSubtitleAndListTwo();

        // The info list is built once from the item here and rebuilt the same way in
        // onItemSizeWasUpdated.
        DetailsInfoRecycleViewAdapter adapter = new DetailsInfoRecycleViewAdapter(DetailsInfoFiledUtils.createDetailsInfoFields(getContext(), mKnowledgeItem));

        mDetailsInfoView.setAdapterForListOne(adapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOrganizationConfigurationUpdate(OrgConfigEvent event) {
        Log.d(LOG_TAG, "onOrganizationConfigurationUpdate():");

        final List<BaseField> customFields = event.getResponse().getCustomFields();

        // Events that arrive when the fragment is not alive or before the adapter exists are
        // dropped.
        if (!isFragmentIsAlive() || mAdapter == null) {
            return;
        }

        // The adapter is refreshed from the new config fields and its current data before the item
        // is stored, so the screen updates right away.
        final List<Field> configCustomFields = TicketUtils.getCustomFields(customFields, mAdapter.getDataSet());

        mAdapter.updateDataSet(configCustomFields);

        // With isConfig true, the item's own fields are stored and merged; the callback then
        // rebuilds mFieldsList on the UI thread.
        updateKnowledgeFields(true, () -> {
            mFieldsList = TicketUtils.getCustomFields((CustomFieldsHolder) mKnowledgeItem, true);
        });
    }

    @Override
    protected void onEditDone() {
        Log.d(LOG_TAG, "onEditDone() ");

        // A failed check keeps the screen in edit mode with the missing-mandatory error shown.
        if (!validateFieldsAreFilled()) {
            return;
        }

        boolean isFieldsUpdated = wereFieldsUpdated();
        boolean isNameUpdated = mItemDetailsHeader.wasItemNameUpdated();

        // Only custom fields and the header name are compared here; with neither changed, nothing
        // is saved and the screen just returns to review mode.
        if (!isFieldsUpdated && !isNameUpdated) {
            returnBackToReviewMode();
        } else {
            saveChangesAndSyncWithServer(isFieldsUpdated, isNameUpdated, false);
        }

    }

    @Override
    protected boolean checkIfKnowledgeItemWasUpdated() {
        return wereFieldsUpdated() || mItemDetailsHeader.wasItemNameUpdated();
    }

    private boolean validateFieldsAreFilled() {
        // Each mode has its own rule. Mode 1 uses the new-ticket check; mode 3 also requires a
        // non-null item; mode 2 casts the item directly. Any other mode falls through to the
        // error.
        if (mDetailsMode == 1
                && TicketUtils.isAllMandatoryFieldsAreFilledInNewTicket(mAdapter.getDataSet())) {
            return true;
        }
        if (mDetailsMode == 3
                && mKnowledgeItem != null && ((KnowledgeCustomFieldsEntityDB) mKnowledgeItem).isAllMandatoryFieldsAreFilled(mDetailsMode, mAdapter.getDataSet())) {
            return true;
        }
        if (mDetailsMode == 2
                && ((KnowledgeCustomFieldsEntityDB) mKnowledgeItem).isAllMandatoryFieldsAreFilled(mDetailsMode, mAdapter.getDataSet())) {
            return true;
        }

        mAdapter.showMandatoryMissingError(true);
        return false;
    }

    @Override
    protected void invalidateFields() {
        // The list is rebuilt from the item and kept in mAdapterFieldsList as well as in the
        // adapter.
        mAdapterFieldsList = TicketUtils.getCustomFields(mKnowledgeItem, true);
        mAdapter.updateDataSet(mAdapterFieldsList);
    }

    /**
     * The database work runs on the thread pool, and the merge, invalidateFields and callback run
     * on the UI thread. Without config, the adapter's light fields are first copied into the item.
     * callback must not be null, since it is run without a check. Nothing runs when the adapter or
     * item is null.
     */
    protected void updateKnowledgeFields(final boolean isConfig, final Runnable callback) {
        if (mAdapter == null || mKnowledgeItem == null)
            return;

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            DataBaseManager db = DataBaseManager.getInstance();

            if (!isConfig) {
                ((KnowledgeCustomFieldsEntityDB) mKnowledgeItem).setFields(new ArrayList<>(mAdapter.toLightFields()));
            }

            // The write comes before the read, so getUpdatedFieldsFromDB sees the values just
            // stored.
            db.insertKnowledgeFieldValuesSync(Collections.singletonList(((KnowledgeCustomFieldsEntityDB) mKnowledgeItem)));

            final List updatedFields = isConfig ?
                    ((KnowledgeCustomFieldsEntityDB) mKnowledgeItem).getFields() :
                    getUpdatedFieldsFromDB(db);

            // The merged result replaces the item's fields, and invalidateFields then pushes them
            // into the adapter.
            AndroidUtils.runOnUiThread(() -> {
                ((KnowledgeCustomFieldsEntityDB) mKnowledgeItem).setFields(TicketUtils.mergeUpdatedFields(updatedFields, useKnowledgeCustomFields()));

                invalidateFields();
                callback.run();
            });

        });
    }

    private List<BaseField> getUpdatedFieldsFromDB(final DataBaseManager db) {
        // Every stored field row is loaded; only rows whose ticket-or-snippet id equals the item's
        // holder id, not its item id, are kept.
        final List<TicketLightFieldData> allFields = db.getKnowledgeFieldsValuesSortedByItemIdSync();

        final List<BaseField> lightFields = new ArrayList<>();
        for (final TicketLightFieldData field : allFields) {
            if (field.getTicketOrSnippetId() == mKnowledgeItem.getHolderId())
                lightFields.add(field.getLightField());
        }
        return lightFields;
    }

    public static KnowledgeItemDetailsFragment newInstance(KnowledgeCustomFieldsEntityDB knowledgeItem, boolean shareBackwardNavigation, boolean isForwardEnable) {
        Bundle args = new Bundle();
        args.putParcelable("knowledge_item", knowledgeItem);
        // Mode 2 is the mode checked in validateFieldsAreFilled for this screen.
        args.putInt("DETAILS_MODE", 2);
        args.putBoolean("backward_navigation", shareBackwardNavigation);
        args.putBoolean(ARG_FORWARDING_ENABLED, isForwardEnable);

        // KnowledgeProcedureItemDetailsFragment is a subclass, so procedure items get its behavior
        // with the same arguments.
        KnowledgeItemDetailsFragment fragment = (knowledgeItem instanceof KnowledgeProcedureEntityDB) ? new KnowledgeProcedureItemDetailsFragment() : new KnowledgeItemDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Callback invoked by some item click. Implementation should perform defined action concerning to that appropriate
     * event.
     *
     * @param knowledgeItem The KnowledgeBaseEntityDB object
     */
    @Override
    public void onItemClick(final KnowledgeBaseEntityDB knowledgeItem, final Integer position) {
        Log.d(LOG_TAG, "onItemClick");

        // Item clicks are ignored while editing.
        if (mIsInEditMode) {
            return;
        }

        // The VIEW action is posted only on the first view, since the flag is set before posting.
        if (!knowledgeItem.isSelfViewed()) {
            knowledgeItem.setSelfViewed(true);

            mClickProcessHelper.postAction(position, "VIEW", true);
        }

        // The full entity is loaded asynchronously before dispatch by type. TEXT does nothing.
        // IMAGE opens only if the helper check passes. Any other type goes to openKnowledgeItem,
        // whose returned error string goes to the click helper.
        mDbManager.getFullDetailedItemById(knowledgeItem, position, fullEntity -> {
            switch (fullEntity.getType()) {

                case "PROCEDURE":
                    mBaseFragmentNavigationManager.onKnowledgeProcedureItemClicked(KnowledgeItemDetailsFragment.this,
                            fullEntity, mForwardingEnabled);
                    break;
                case "IMAGE":
                    if (KnowledgeUtil.checkKnowledgeImageCanBeOpened((KnowledgeImageEntityDB) fullEntity)) {
                        ObserveMediaActivity.start(getActivity(), fullEntity.getItemId(), fullEntity.getParentId(),
                                "ORDER_IDX", null);
                    }
                    break;
                case "SNIPPET":
                    mBaseFragmentNavigationManager.onKnowledgeSnippetItemClicked(KnowledgeItemDetailsFragment.this,
                            fullEntity, mForwardingEnabled);
                    break;
                case "TEXT":
                    break;
                default:
                    String error = com.talsatra.baseclient.knowledge.util.KnowledgeUtil.openKnowledgeItem(getActivity(),
                            mBaseFragmentNavigationManager, fullEntity);
                    mClickProcessHelper.handleOpenKnowledgeItemError(error, fullEntity);
                    break;
            }
        });
    }

    /**
     * Callback invoked by some item more info click. Implementation should perform defined action concerning to that
     * appropriate event.
     *
     * @param knowledgeItem The KnowledgeBaseEntityDB object
     */
    @Override
    public void onItemMoreInfoClick(KnowledgeBaseEntityDB knowledgeItem, Integer position, Integer itemId) {
        Log.d(LOG_TAG, "onItemMoreInfoClick");
        //do nothing
    }

    /**
     * Callback invoked by some item like click. Implementation should perform defined action concerning to that
     * appropriate event.
     *
     * @param knowledgeItem The KnowledgeBaseEntityDB object
     */
    @Override
    public void onItemLikeClick(KnowledgeBaseEntityDB knowledgeItem, boolean like, Integer position) {
        Log.d(LOG_TAG, "onItemLikeClick");
        // The local flag is set before the action is posted, so the list reflects the like right
        // away.
        knowledgeItem.setSelfLiked(like);

        mClickProcessHelper.postAction(position, "LIKE", like);
    }

    /**
     * Callback invoked by some item favorite click. Implementation should perform defined action concerning to that
     * appropriate event.
     *
     * @param knowledgeItem The KnowledgeBaseEntityDB object
     */
    @Override
    public void onItemFavoritesClick(KnowledgeBaseEntityDB knowledgeItem, boolean favorite, Integer position) {
        Log.d(LOG_TAG, "onItemFavoritesClick");
        // Same order as likes: the local favorite flag is set first, then the action is posted for
        // the row position.
        knowledgeItem.setMyFavorite(favorite);

        mClickProcessHelper.postAction(position, "FAVORITE", favorite);
    }

    /**
     * Callback invoked by some item forward click. Implementation should perform defined action concerning to that
     * appropriate event.
     *
     * @param knowledgeItem The KnowledgeBaseEntityDB object
     */
    @Override
    public void onItemForwardClick(KnowledgeBaseEntityDB knowledgeItem) {
        Log.d(LOG_TAG, "onItemForwardClick");

        mClickProcessHelper.onItemForwardClick(knowledgeItem);
    }

    @Override
    public void onProcedureStartClick(KnowledgeBaseEntityDB knowledgeItem) {
        Log.d(LOG_TAG, "onProcedureStartClick: " + knowledgeItem);

        // Starting a procedure uses the same forward path as onItemForwardClick, with the start
        // flag set to true.
        mClickProcessHelper.onItemForwardClick(knowledgeItem, true);
    }

    /**
     * Callback invoked by some item menu click. Implementation should perform defined action concerning to that
     * appropriate event.
     *
     * @param knowledgeItem The KnowledgeBaseEntityDB object
     */
    @Override
    public void onItemMenuClick(KnowledgeBaseEntityDB knowledgeItem, View anchor, Integer position) {
        //not implemented
    }

    /**
     * Callback invoked by some item offline click. Implementation should perform defined action concerning to that
     * appropriate event.
     *
     * @param knowledgeItem The KnowledgeBaseEntityDB object
     */
    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB knowledgeItem, Integer position) {
        Log.d(LOG_TAG, "onItemOfflineClick");

        mClickProcessHelper.onItemOfflineClick(knowledgeItem, position);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps broadcasts from reaching a stopped
        // fragment.
        KnowledgeGetEntitiesProgressHelper.registerForJobBroadcasts(mKLJobBroadcastReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        KnowledgeGetEntitiesProgressHelper.unregisterFromJobBroadcasts(mKLJobBroadcastReceiver);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemSizeWasUpdated(KnowledgeSizeUpdatedEvent event) {
        Log.d(LOG_TAG, "onItemSizeWasUpdated for " + event);

        // Only a matching item that implements KnowledgeSizeable is updated; the info list is
        // rebuilt only when the size actually differs.
        if (event.getItemId() == mKnowledgeItem.getItemId() && mKnowledgeItem instanceof KnowledgeSizeable) {
            if (((KnowledgeSizeable) mKnowledgeItem).getSize() != event.getSize()) {
                ((KnowledgeSizeable) mKnowledgeItem).setSize(event.getSize());

                DetailsInfoRecycleViewAdapter adapter = new DetailsInfoRecycleViewAdapter(DetailsInfoFiledUtils.createDetailsInfoFields(getContext(), mKnowledgeItem));
                mDetailsInfoView.setAdapterForListOne(adapter);
            }
        }
    }

    @Override
    protected boolean useKnowledgeCustomFields() {
        // Passed to mergeUpdatedFields in updateKnowledgeFields, so merged fields use the
        // knowledge custom-field rules.
        return true;
    }
}
