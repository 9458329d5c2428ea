/*
 * Shows details for a knowledge folder: a header fragment for name and description, and an info
 * view with two lists. The second list shows folder content fields, and it and its subtitle are
 * hidden when empty. Finishing an edit saves only when the header validates and the name or
 * description changed. Most item callbacks only log. The favourites click updates the item and
 * posts an action through the shared click helper, and a size event for this folder rebuilds the
 * first list.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details;

import android.os.Bundle;
import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.views.details_info.DetailsInfoField;
import com.talsatra.baseclient.views.details_info.DetailsInfoFiledUtils;
import com.talsatra.baseclient.views.details_info.DetailsInfoRecycleViewAdapter;
import com.talsatra.common.bus.events.knowledge.KnowledgeSizeUpdatedEvent;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.utils.Log;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class KnowledgeFolderDetailsFragment
        extends AbsKnowledgeInfoDetailsFragment<KnowledgeFolderEntityDB>
        implements KnowledgeActionClickListener {


    private static final String LOG_TAG = "KnowledgeFolderDetailsFragment";

    @Override
    protected String getAnalyticsCategory() {
        return "KnowledgeFolderScreen";
    }

    /**
     * The header is built from the current folder, with this fragment as its action listener.
     */
    @Override
    protected KnowledgeFolderDetailsHeaderFragment createHeaderFragment() {
        return KnowledgeFolderDetailsHeaderFragment.newInstance(mKnowledgeItem, this);
    }

    @Override
    protected void initRecycleViewAndSetAdapter() {
    }

    // region DetailsInfo
    @Override
    protected void initDetailsInfo() {
        // The info view is made visible before both adapters are set on it.
        mDetailsInfoView.setVisibility(View.VISIBLE);

        initDetailsInfoListFirst();
        initDetailsInfoListSecond();
    }

    /**
     * Also called again from onItemSizeWasUpdated, so each call builds a new adapter from the
     * item's current fields.
     */
    private void initDetailsInfoListFirst() {

        DetailsInfoRecycleViewAdapter adapter = new DetailsInfoRecycleViewAdapter(DetailsInfoFiledUtils.
                createDetailsInfoFields(getContext(), mKnowledgeItem));

        mDetailsInfoView.setAdapterForListOne(adapter);
    }

    private void initDetailsInfoListSecond() {

        final List<DetailsInfoField> listSecond = DetailsInfoFiledUtils.createDetailsInfoFieldsForKnowledgeFolderContent(
                getContext(), mKnowledgeItem);

        // A null or empty second list hides both the subtitle and list two rather than showing an
        // empty list.
        if (listSecond != null && listSecond.size() > 0) {
            DetailsInfoRecycleViewAdapter adapter = new DetailsInfoRecycleViewAdapter(listSecond);
            mDetailsInfoView.setAdapterForListTwo(adapter);
            mDetailsInfoView.setSubtitle(R.string.knowledge_folder_details_info_view_subtitle);
        } else {
            mDetailsInfoView.hideSubtitleAndListTwo();
        }
    }

    // endregion

    @Override
    protected void onEditDone() {
        Log.d(LOG_TAG, "onEditDone() ");

        // A header that fails validation makes this method do nothing.
        if (mItemDetailsHeader.validateItem()) {

            boolean updateItemName = mItemDetailsHeader.wasItemNameUpdated();
            boolean updateItemDescription = mItemDetailsHeader.wasItemDescriptionUpdated();
            // With neither field changed, the screen returns to review mode without saving or
            // syncing.
            if (!updateItemName && !updateItemDescription) {
                returnBackToReviewMode();
                return;
            }

            // Passes both change flags along, so the save knows which of name and description
            // changed.
            saveChangesAndSyncWithServer(false, updateItemName, updateItemDescription);
        }
    }

    @Override
    protected void invalidateFields() {
    }

    /**
     * Builds the fragment with the folder under "knowledge_item" and a details mode value of 2 in
     * its arguments.
     */
    public static KnowledgeFolderDetailsFragment newInstance(KnowledgeFolderEntityDB knowledgeFolderEntity) {
        KnowledgeFolderDetailsFragment fragment = new KnowledgeFolderDetailsFragment();
        Bundle args = new Bundle();

        args.putParcelable("knowledge_item", knowledgeFolderEntity);
        args.putInt("DETAILS_MODE", 2);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void enableFields(boolean enabled) {
    }

    @Override
    protected boolean checkIfKnowledgeItemWasUpdated() {
        // Uses the same two header flags as onEditDone.
        return mItemDetailsHeader.wasItemDescriptionUpdated() || mItemDetailsHeader.wasItemNameUpdated();
    }

    @Override
    public void onItemClick(KnowledgeBaseEntityDB knowledgeItem, Integer position) {
        Log.d(LOG_TAG, "onItemClick");
    }

    @Override
    public void onItemMoreInfoClick(KnowledgeBaseEntityDB knowledgeItem, Integer position, Integer positionFrom) {
        Log.d(LOG_TAG, "onItemMoreInfoClick");
    }

    @Override
    public void onItemMenuClick(KnowledgeBaseEntityDB knowledgeItem, View view, Integer position) {
    }

    @Override
    public void onItemLikeClick(KnowledgeBaseEntityDB knowledgeItem, boolean isLikeAfterClick, Integer adapterPosition) {
        Log.d(LOG_TAG, "onItemLikeClick");
    }

    @Override
    public void onItemFavoritesClick(KnowledgeBaseEntityDB knowledgeItem, boolean isAddFavoritesAfterClick, Integer adapterPosition) {
        Log.d(LOG_TAG, "onItemFavoritesClick");
        // The item's favourite flag is changed locally before the action is posted.
        knowledgeItem.setMyFavorite(isAddFavoritesAfterClick);
        mClickProcessHelper.postAction(adapterPosition, "FAVORITE", isAddFavoritesAfterClick);
    }

    @Override
    public void onItemForwardClick(KnowledgeBaseEntityDB knowledgeItem) {
        Log.d(LOG_TAG, "onItemForwardClick");
    }

    @Override
    public void onProcedureStartClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        Log.d(LOG_TAG, "onProcedureStartClick: " + knowledgeBaseEntityDB);
    }

    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB knowledgeItem, Integer position) {
        Log.d(LOG_TAG, "onItemOfflineClick");
    }

    /**
     * EventBus delivers this on the main thread. The first list is rebuilt only when the event's
     * id matches this folder and its size differs from the stored one, so a repeated event with
     * the same size causes no rebuild.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onItemSizeWasUpdated(KnowledgeSizeUpdatedEvent knowledgeSizeUpdatedEvent) {
        Log.d(LOG_TAG, "onItemSizeWasUpdated for " + knowledgeSizeUpdatedEvent);
        if (knowledgeSizeUpdatedEvent.getItemId() == mKnowledgeItem.getItemId() &&
                knowledgeSizeUpdatedEvent.getSize() != mKnowledgeItem.getSize()) {
            mKnowledgeItem.setSize(knowledgeSizeUpdatedEvent.getSize());
            initDetailsInfoListFirst();
        }
    }
}
