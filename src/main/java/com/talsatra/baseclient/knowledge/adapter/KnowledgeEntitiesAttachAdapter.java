/*
 * Configures the shared knowledge-entity list for picking entities to attach, with most row action
 * buttons hidden and a private selection list tracked. The selection list starts as a copy of the
 * caller's list. Checkbox clicks, and row taps in multi-select mode, go through onItemPicked,
 * which updates that list and reports each select or deselect to mItemSelectorListener. Binding
 * reads the list back so that recycled rows show the right checked state. In single-select mode a
 * row tap goes straight to the click listener instead.
 */
package com.talsatra.baseclient.knowledge.adapter;

import android.view.View;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.knowledge.interfaces.IOnMultiSelectionListener;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.knowledgePicker.KnowledgeItemSelectListener;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeEntitiesAttachAdapter extends KnowledgeEntitiesAdapter {
    private final boolean mIsFolderCheck;
    private final ArrayList<KnowledgeBaseEntityDB> mSelectedItems;
    private final KnowledgeItemSelectListener mItemSelectorListener;
    private final boolean mIsMultiSelect;

    public KnowledgeEntitiesAttachAdapter(KnowledgeActionClickListener<KnowledgeBaseEntityDB> listener,
                                          IOnMultiSelectionListener multiSelectionListener,
                                          KnowledgeItemSelectListener itemSelectorListener,
                                          boolean isFolderCheck,
                                          List<KnowledgeBaseEntityDB> result) {
        // Defaults to multi-select mode.
        this(listener, multiSelectionListener, itemSelectorListener, isFolderCheck, result, true);
    }

    public KnowledgeEntitiesAttachAdapter(KnowledgeActionClickListener<KnowledgeBaseEntityDB> listener,
                                          IOnMultiSelectionListener multiSelectionListener,
                                          KnowledgeItemSelectListener itemSelectorListener,
                                          boolean isFolderCheck,
                                          List<KnowledgeBaseEntityDB> result,
                                          boolean isMultiSelect) {
        super(listener, multiSelectionListener);
        this.mIsFolderCheck = isFolderCheck;
        this.mItemSelectorListener = itemSelectorListener;
        // Copying the initial selection means adds and removes here never touch the caller's list.
        // A null list throws here, because the ArrayList copy constructor rejects null.
        mSelectedItems = new ArrayList<>(result);
        this.setShowMenuButton(false);
        this.setShowFavoritesCheckBox(false);
        this.setShowLikeButton(false);
        this.setShowForwardButton(false);
        this.setShowStartProcedureButton(false);
        this.mIsMultiSelect = isMultiSelect;
    }

    private void onCheckboxChecked(KnowledgeBaseEntityDB item) {
        mSelectedItems.add(item);
        mItemSelectorListener.onItemSelect(item);
    }

    private void onCheckboxUnchecked(KnowledgeBaseEntityDB item) {
        // Removes the first element equal to item; if it is absent, the list is unchanged but the
        // listener is still told of a deselect.
        mSelectedItems.remove(item);
        mItemSelectorListener.onItemDeselect(item);
    }

    @Override
    protected void onItemSelected(KnowledgeBaseEntityDB item, Integer idxInList) {
        if (mIsMultiSelect) {
            // Toggles the row: an item not yet selected is picked as checked, and one already
            // selected is picked as unchecked.
            onItemPicked(!mSelectedItems.contains(item), item);
            // Rebinds only that row so its checkbox reflects the new selection state.
            notifyItemChanged(mItems.indexOf(item));
        } else {
            // Single-select mode skips the selection list and passes the list index on.
            mOnItemClickListener.onItemClick(item, idxInList);
        }
    }

    @Override
    protected void onBindFolderViewHolder(FolderViewHolder holder, KnowledgeBaseEntityDB item, int position) {
        super.onBindFolderViewHolder(holder, item, position);
        // A folder row tap always opens the folder in either mode, passing the item id where other
        // paths pass a list index.
        if (holder.mainViewContainer != null)
            holder.mainViewContainer.setOnClickListener(v -> mOnItemClickListener.onItemClick(item, item.getItemId()));

        // Set on every bind because recycled holders keep the last row's checked state.
        holder.folderCheck.setChecked(mSelectedItems.contains(item));
        holder.folderIconIv.setImageResource(R.drawable.ic_folder_normal);
        initFolderActionBar(holder, false);

        // The folder checkbox shows only when both multi-select and folder checking are on.
        // INVISIBLE keeps its layout space.
        holder.folderCheck.setVisibility(!mIsMultiSelect || !mIsFolderCheck ? View.INVISIBLE : View.VISIBLE);
        holder.folderCheck.setOnClickListener(v -> {
            // By the time this listener runs, the click has already toggled the checkbox, so
            // isChecked is the new state.
            onItemPicked(holder.folderCheck.isChecked(), item);
        });
    }

    @Override
    protected void onBindItemViewHolder(ItemViewHolder holder, KnowledgeBaseEntityDB item, int position) {
        super.onBindItemViewHolder(holder, item, position);

        // Items with a positive id get no progress bar and no long-press handler.
        if (item.getItemId() > 0) {
            holder.progressBar.setVisibility(View.GONE);
            holder.mainViewContainer.setOnLongClickListener(null);
        }

        holder.cbItemSelect.setVisibility(mIsMultiSelect ? View.VISIBLE : View.INVISIBLE);
        holder.cbItemSelect.setChecked(mSelectedItems.contains(item));
        holder.cbItemSelect.setOnClickListener(v -> onItemPicked(holder.cbItemSelect.isChecked(), item));
        holder.viewLineSeparator.setVisibility(View.GONE);
    }

    /**
     * @param isChecked item checked state
     * @param item      current item
     */
    private void onItemPicked(boolean isChecked, KnowledgeBaseEntityDB item) {
        // A false state removes the item and anything else adds it, with the listener notified
        // either way.
        if (!isChecked) {
            onCheckboxUnchecked(item);
        } else {
            onCheckboxChecked(item);
        }
    }
}
