/*
 * Shows a knowledge item taken from the fragment arguments, building on InfoDetailsFragment and
 * adding a header child fragment that carries name and description editing. When an edit ends, a
 * save is handed to the subclass's onEditDone. A cancel first asks the subclass whether anything
 * changed, and if so asks the user before discarding. saveChangesAndSyncWithServer copies the
 * adapter's fields into the item and writes the changed parts to the database on a pool thread.
 * Back on the UI thread it schedules an upload or update job and then leaves edit mode or
 * finishes. Subclasses supply the header, the change check and two hooks for an extra field.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.job.knowledge.UpdateKnowledgeItemJob;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.common.communication.interfaces.entity.CustomFieldsHolder;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeAssetEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.job.knowledge.UploadAssetEntityJob;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.SoftKeyboardUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Abstract Fragment that is holding common views and controllers for presenting KnowledgeItems.
 */

public abstract class AbsKnowledgeInfoDetailsFragment<T extends KnowledgeBaseEntityDB> extends InfoDetailsFragment {

    private static final String LOG_TAG = AbsKnowledgeInfoDetailsFragment.class.getSimpleName();

    /**
     * Bundle key for the parcelable item read in parseArguments.
     */
    protected static final String KNOWLEDGE_ITEM = "knowledge_item";
    /**
     * Bundle key for a boolean read into mShareBackwardNavigation; a missing key reads as false.
     */
    protected static final String SHARING_BACKWARD_NAVIGATION = "backward_navigation";

    protected T mKnowledgeItem;
    protected boolean mShareBackwardNavigation;
    protected DetailsActivity.DetailsFragmentNavigationManager mBaseFragmentNavigationManager;
    protected BaseKnowledgeDetailsHeaderFragment mItemDetailsHeader;
    protected ItemClickProcessHelper mClickProcessHelper;
    /**
     * Set in onAttach and cleared in onDetach, so it is null while the fragment is not attached.
     */
    protected DataBaseManager.KnowledgeEntitiesManager mDbManager;

    @Override
    protected int getActionBarMenuID() {
        // Only details mode 2 has a menu, and edit mode swaps it for the save menu; every other
        // mode returns 0.
        switch (mDetailsMode) {
            case 2:
                return (mIsInEditMode) ? R.menu.edit_ticket_details_save_menu
                        : R.menu.edit_ticket_details_menu;
        }

        return 0;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.knowledge_folder_details_title);
    }

    @Override
    protected CharSequence getActionBarSubtitle() {
        return null;
    }

    @Override
    protected void initHeader() {
        // Looking up the tag first reuses a header the child fragment manager already holds, such
        // as one restored after recreation, so a second header is not added on top.
        mItemDetailsHeader = (BaseKnowledgeDetailsHeaderFragment) getChildFragmentManager()
                .findFragmentByTag(BaseKnowledgeDetailsHeaderFragment.class.getSimpleName());
        if (mItemDetailsHeader == null) {
            mItemDetailsHeader = createHeaderFragment();
            getChildFragmentManager().beginTransaction()
                    .add(getHeaderContainerId(),
                            mItemDetailsHeader,
                            BaseKnowledgeDetailsHeaderFragment.class.getSimpleName())
                    .commit();
        }
    }

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
        // The activity must implement IFragmentActivity and return a
        // DetailsFragmentNavigationManager, otherwise this cast throws ClassCastException.
        mBaseFragmentNavigationManager = (DetailsActivity.DetailsFragmentNavigationManager) ((IFragmentActivity) activity)
                .getFragmentNavigationManager();
    }

    @Override
    protected CustomFieldsHolder getInfoHolder() {
        // Only items with custom fields supply a holder; for any other item the field lists built
        // by the base class come from a null holder.
        if (mKnowledgeItem instanceof KnowledgeCustomFieldsEntityDB) {
            return (KnowledgeCustomFieldsEntityDB) mKnowledgeItem;
        }

        return null;
    }

    @Override
    protected void onEditModeEnd(boolean isSaved) {
        // The keyboard is hidden on every exit from edit mode, whether it was a save or a cancel.
        SoftKeyboardUtil.hideKeyboard(getView());
        if (isSaved) {
            onEditDone();
        } else {
            // On cancel, the subclass decides whether anything changed; if so, the discard
            // dialog's confirm callback returns to review mode, otherwise it returns at once.
            boolean wasItemUpdated = checkIfKnowledgeItemWasUpdated();
            if (wasItemUpdated) {
                DialogFactory.createDiscardTicketChangesDialog(getActivity(),
                        this::returnBackToReviewMode).show();
            } else {
                returnBackToReviewMode();
            }
        }
    }

    protected abstract BaseKnowledgeDetailsHeaderFragment createHeaderFragment();

    /**
     * The flags say which parts changed. Name and description are read from mKnowledgeItem before
     * the header's populateKnowledgeItem runs, so they are whatever the item already holds at this
     * point.
     */
    protected void saveChangesAndSyncWithServer(boolean shouldSaveFieldsValues, boolean wasNameEdited,
                                                boolean wasDescriptionEdited) {
        List<BaseField> oldFields = null;
        String updatedName = null;
        String updatedDescription = null;

        // Store old values if needed, before replace them by new ones
        if (shouldSaveFieldsValues && mKnowledgeItem instanceof KnowledgeCustomFieldsEntityDB) {
            // The previous field list is captured before the adapter's light fields replace it, so
            // that the update job can receive the old values.
            oldFields = ((KnowledgeCustomFieldsEntityDB)mKnowledgeItem).getFields();
            ((KnowledgeCustomFieldsEntityDB)mKnowledgeItem).setFields(new ArrayList<>(mAdapter.toLightFields()));
        }
        if (wasNameEdited) {
            updatedName = mKnowledgeItem.getName();
        }
        if (wasDescriptionEdited) {
            updatedDescription = mKnowledgeItem.getDescription();
        }
        if (wasNameEdited || wasDescriptionEdited) {
            mItemDetailsHeader.populateKnowledgeItem(mKnowledgeItem);
        }

        populateAdditionalFieldIfNeeded();

        // The lambda below needs effectively final copies of values assigned conditionally above.
        String finalUpdatedName = updatedName;
        String finalUpdatedDescription = updatedDescription;
        List<BaseField> finalOldFields = oldFields;

        saveKnowledgeItemOnDB(shouldSaveFieldsValues, wasNameEdited, wasDescriptionEdited,
                () -> {
                    // Add job to scheduler
                    if (mKnowledgeItem instanceof KnowledgeAssetEntityDB) {
                        // Asset items are scheduled with their id only; the captured name,
                        // description and old fields go only to UpdateKnowledgeItemJob.
                        UploadAssetEntityJob.Companion.scheduleJob(
                                mKnowledgeItem.getItemId());
                    } else {
                        UpdateKnowledgeItemJob.scheduleJob(mKnowledgeItem.getItemId(),
                                finalUpdatedName,
                                finalUpdatedDescription,
                                finalOldFields);
                    }

                    // Runs after the database writes, so the scheduled job sees the stored values;
                    // in edit mode the fragment returns to review, otherwise it may finish.
                    if (mIsInEditMode) {
                        returnBackToReviewMode();
                    } else {
                        finishIfNeeded(getActivity());
                    }
                });
    }

    /**
     * The synchronous database calls run on AsyncTask.THREAD_POOL_EXECUTOR, off the main thread,
     * each one only when its flag is set. afterInsertRunnable may be null, and it is posted to the
     * UI thread only after all writes, including saveAdditionalFieldIfNeeded, have returned.
     */
    protected void saveKnowledgeItemOnDB(boolean saveFieldsValues, boolean wasNameEdited,
                                       boolean wasDescriptionEdited,
                                       Runnable afterInsertRunnable) {
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            DataBaseManager dbManager = DataBaseManager.getInstance();
            if (saveFieldsValues && mKnowledgeItem instanceof KnowledgeCustomFieldsEntityDB) {
                // Update Knowledge item fields values
                dbManager.insertKnowledgeFieldValuesSync(
                        Collections.singletonList((KnowledgeCustomFieldsEntityDB) mKnowledgeItem));
            }
            if (wasNameEdited) {
                // Update name in DB
                dbManager.getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityWithNameSync(
                        mKnowledgeItem.getItemId(),
                        mKnowledgeItem.getName());
            }
            if (wasDescriptionEdited) {
                // Update description in DB
                dbManager.getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityWithDescriptionSync(
                        mKnowledgeItem.getItemId(),
                        mKnowledgeItem.getDescription());
            }
            // Subclass overrides of this hook run on the pool thread, not the UI thread.
            saveAdditionalFieldIfNeeded();

            // Call afterInsertRunnable on Main thread
            AndroidUtils.runOnUiThread(() -> {
                if (afterInsertRunnable != null) {
                    afterInsertRunnable.run();
                }
            });
        });
    }

    protected abstract void onEditDone();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        mDbManager = DataBaseManager.getInstance().getKnowledgeEntitiesDbManager();
    }

    @Override
    public void onDetach() {
        mDbManager = null;

        super.onDetach();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The edit group is shown only when the item is owned by the logged-in user; with no item
        // loaded, the menu is left as the base class set it.
        if (menu != null && mKnowledgeItem != null) {
            // Enable/Disable menu options according whether knowledge item is mine or not
            menu.setGroupVisible(R.id.edit_group,
                    KnowledgeUtil.isOwnedByLoggedInUser(mKnowledgeItem));
        }
    }

    @Override
    protected void returnBackToReviewMode() {
        super.returnBackToReviewMode();

        // The base class first clears the edit flag and disables the fields; the header then locks
        // its controls and restores its old values.
        mItemDetailsHeader.enableEditItemControls(false);
        mItemDetailsHeader.resetItemToOld();
    }

    @Override
    protected void enableEdit() {
        super.enableEdit();

        mItemDetailsHeader.enableEditItemControls(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // mDbManager is already set here because onAttach runs before onActivityCreated.
        mClickProcessHelper = new ItemClickProcessHelper(
                this, mBaseFragmentNavigationManager, mDbManager, LOG_TAG);
    }

    protected abstract boolean checkIfKnowledgeItemWasUpdated();

    @Override
    protected void parseArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // Unchecked cast to T. When there are no arguments, the item stays null. This runs
            // from InfoDetailsFragment.onCreate before the field lists are built.
            mKnowledgeItem = (T) args.getParcelable(KNOWLEDGE_ITEM);
            mShareBackwardNavigation = args.getBoolean(SHARING_BACKWARD_NAVIGATION);
        }
    }

    @Override
    protected void finishIfNeeded(Activity activity) {
        // Overrides the base rule: a ToolbarActivity host is finished directly, any other host is
        // told to go back through the event listener.
        if (activity instanceof ToolbarActivity) {
            activity.finish();
        } else {
            mFragmentEventListener.onActionBarBackPressed();
        }
    }

    /**
     * Runs on the UI thread during a save, before the database work starts.
     */
    protected void populateAdditionalFieldIfNeeded() {
        // Hook for subclasses
    }

    /**
     * Runs on the database pool thread during a save.
     */
    protected void saveAdditionalFieldIfNeeded() {
        // Hook for subclasses
    }
}
