/*
 * Shows procedure steps in a RecyclerView with filtering and stable ids. mItemsCopy holds the full
 * list and mItems holds the visible subset. Whenever the base class reports a data change,
 * onMainDataSetWasChanged snapshots mItems into mItemsCopy and reapplies the saved query. Each
 * bound row carries its position as a view tag. On a row click, onClick turns the tag back into an
 * item and hands it to the listener with the item's id.
 */
package com.talsatra.baseclient.knowledge.adapter.procedure;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.views.SimpleRecyclerViewListAdapter;
import com.google.android.gms.common.util.CollectionUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class KnowledgeProcedureAdapter extends SimpleRecyclerViewListAdapter<KnowledgeBaseEntityDB, RecyclerView.ViewHolder> implements View.OnClickListener, ILoaderAdapter<KnowledgeBaseEntityDB> {

    /**
     * Master list that filter rebuilds mItems from; it is only refreshed in
     * onMainDataSetWasChanged.
     */
    protected List<KnowledgeBaseEntityDB> mItemsCopy = new ArrayList<>();
    private KnowledgeActionClickListener<KnowledgeBaseEntityDB> mOnItemClickListener;
    /**
     * Last query, reapplied after each data change; it starts null, which shows everything.
     */
    private String mCurrentFilterString;

    public KnowledgeProcedureAdapter(KnowledgeActionClickListener<KnowledgeBaseEntityDB> onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
        // Stable ids come from getItemId, so item ids must be unique across the list.
        setHasStableIds(true);
    }

    @Override
    public long getItemId(int position) {
        return getItemAt(position).getItemId();
    }

    /**
     * Reads the position tag from the clicked view, or from its parent if the view has none, and
     * returns null unless the tag is an Integer.
     */
    private Integer getItemIdxFromView(View v) {
        Object o = v.getTag();
        if (o == null) {
            o = ((View) v.getParent()).getTag();
        }
        if (o instanceof Integer) {
            return (Integer) o;
        }
        return null;
    }

    private void onItemButtonClick(View v, KnowledgeBaseEntityDB item) {
        // The listener receives the item's id as its index argument, not the adapter position.
        Integer idx = item.getItemId();
        int viewId = v.getId();
        mOnItemClickListener.onItemClick(item, idx);
    }

    @Override
    public void onClick(View v) {
        Integer idx = getItemIdxFromView(v);
        // Clicks are ignored when the tag is missing or no listener was given.
        if (idx != null && mOnItemClickListener != null) {
            onItemButtonClick(v, getItemAt(idx));
        }
    }

    @Override
    protected int getItemType(KnowledgeBaseEntityDB item) {
        // Only PROCEDURE_STEP items map to a view type (0); any other type throws, so the list
        // must hold steps only.
        if (item.getType().equals("PROCEDURE_STEP")) {
            return 0;
        } else {
            throw new IllegalArgumentException("KnowledgeProcedureAdapter doesn't support type: " + item.getType());
        }
    }

    @Override
    protected void onBindViewHolder(RecyclerView.ViewHolder holder, KnowledgeBaseEntityDB item, int type, int position) {
        // The cast assumes every item is a KnowledgeProcedureStepEntityDB.
        initStepLayout((ProcedureStepViewHolder) holder, (KnowledgeProcedureStepEntityDB) item, position);
    }

    protected void initStepLayout(ProcedureStepViewHolder holder, KnowledgeProcedureStepEntityDB item, int position) {
        final Context context = holder.itemView.getContext();
        holder.mTitle.setText(context.getString(R.string.procedure_step_holder_title, item.getOrderIndexForDisplay(), item.getName()));

        if (item.getItemsCount() > 0) {
            // The count picks the plural form, and Locale.US fixes digit grouping, so 1234 shows
            // as "1,234" whatever the device locale.
            holder.mItemsCount.setText(context.getResources().getQuantityString(R.plurals.items_count, item.getItemsCount(), NumberFormat.getInstance(Locale.US).format(item.getItemsCount())));
            holder.mItemsCount.setVisibility(View.VISIBLE);
        } else {
            holder.mItemsCount.setVisibility(View.GONE);
        }

        if (item.getActionsCount() > 0) {
            holder.mActionsCount.setText(context.getResources().getQuantityString(R.plurals.actions_count, item.getActionsCount(), NumberFormat.getInstance(Locale.US).format(item.getActionsCount())));
            holder.mActionsCount.setVisibility(View.VISIBLE);
        } else {
            holder.mActionsCount.setVisibility(View.GONE);
        }

        // Every row shares this adapter as its click listener, and rows are told apart by the tag
        // set below.
        holder.itemView.setOnClickListener(this);
        holder.mBadgeMandatory.setVisibility(item.isMandatory() ? View.VISIBLE : View.GONE);
        holder.mBandgeConditional.setVisibility(item.isContainBranching() ? View.VISIBLE : View.GONE);

        // Stores the position that getItemIdxFromView reads back on click.
        setTag(holder, position);
    }

    protected void setTag(RecyclerView.ViewHolder holder, int position) {
        holder.itemView.setTag(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStepViewHolder(parent);
    }

    protected ProcedureStepViewHolder createStepViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_procedure_step, parent, false);
        return new ProcedureStepViewHolder(view);
    }

    @Override
    public void setData(List<KnowledgeBaseEntityDB> data) {
        // Clearing first replaces the data; a null list leaves the adapter empty.
        clear();
        if (data != null) {
            addItems(data);
        }
    }

    @Override
    public void filter(String text) {
        mCurrentFilterString = text;
        mItems.clear();
        // Queries that are null, empty or shorter than three characters show every item, so "ab"
        // shows all and "abc" filters.
        if (TextUtils.isEmpty(text) || text.length() < 3) {
            mItems.addAll(mItemsCopy);
        } else {
            text = text.toLowerCase();
            for (KnowledgeBaseEntityDB entity : mItemsCopy) {
                boolean isAddItem = false;
                // A step matches on its own name first; otherwise its step items are searched, by
                // searchText or, for SELECT_OPTION actions, by their option list.
                if (entity.getName() != null && entity.getName().toLowerCase().contains(text)) {
                    isAddItem = true;
                } else {
                    // This cast assumes each entity in mItemsCopy is a step.
                    KnowledgeProcedureStepEntityDB step = (KnowledgeProcedureStepEntityDB) entity;
                    if (!CollectionUtils.isEmpty(step.getStepItems())) {
                        for (KnowledgeBaseEntityDB stepItem : step.getStepItems()) {
                            if (stepItem.searchText(text)) {
                                isAddItem = true;
                                break;
                            }
                            else if (stepItem.getType().equals("PROCEDURE_ACTION")) {
                                KnowledgeProcedureStepActionEntityDB actionEntity = (KnowledgeProcedureStepActionEntityDB) stepItem;
                                if (actionEntity.getActionType().equals("SELECT_OPTION")) {
                                    if (actionEntity.isOptionsListContainText(text)) {
                                        isAddItem = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (isAddItem) {
                    mItems.add(entity);
                }
            }
        }
        // The visible set can change arbitrarily, so the whole list is redrawn.
        this.notifyDataSetChanged();
    }

    @Override
    protected void onMainDataSetWasChanged() {
        // The snapshot must come before filtering, because filter clears mItems and rebuilds it
        // only from mItemsCopy.
        mItemsCopy.clear();
        mItemsCopy.addAll(mItems);
        filterWithSavedQuery();
    }

    private void filterWithSavedQuery() {
        filter(mCurrentFilterString);
    }
}
