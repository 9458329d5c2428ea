/*
 * Base RecyclerView adapter backed by one mutable list, mItems. Its add, remove, update, sort and
 * clear operations each change the list and then send the matching adapter notification.
 * Single-item and range changes go through notifyAdapterSafe, which drops the notification when no
 * RecyclerView is attached and posts it to the main thread once when layout is being computed.
 * updateData, sortData and clear call notifyDataSetChanged directly. Subclasses supply each item's
 * view type and bind views through the four-argument onBindViewHolder.
 */
package com.talsatra.common.views;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.common.views.recycler.EmptyFooterViewHolder;
import com.talsatra.fieldbitcommon.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class SimpleRecyclerViewListAdapter<ItemType, ViewHolderType extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<ViewHolderType> implements IListAdapter {
    protected List<ItemType> mItems = new ArrayList<>();
    /**
     * Main-looper handler, so deferred notifications run on the UI thread.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Set while attached; null means notifyAdapterSafe skips notifications.
     */
    private RecyclerView mRecyclerView;

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        mRecyclerView = null;
    }

    public boolean updateData(List<? extends ItemType> datas) {
        this.mItems.clear();
        this.mItems.addAll(datas);

        onMainDataSetWasChanged();

        notifyDataSetChanged();
        return true;
    }

    public void sortData(Comparator<ItemType> comparator) {
        if (mItems != null) {
            Collections.sort(mItems, comparator);
            notifyDataSetChanged();
        }
    }

    public boolean addItem(ItemType item) {
        mItems.add(item);

        onMainDataSetWasChanged();

        // Computed before the lambda so a deferred notification uses the position at insert time;
        // for example, 4 items become 5 and position 4 is notified.
        int insertedPos = getItemCount() - 1;
        notifyAdapterSafe(() -> notifyItemInserted(insertedPos));

        return true;
    }

    public boolean addItems(Collection<ItemType> items) {
        // Taken before addAll, so 3 existing items plus 2 new ones notify the range starting at 3
        // with count 2.
        int startPos = getItemCount();
        mItems.addAll(items);

        onMainDataSetWasChanged();

        notifyAdapterSafe(() -> notifyItemRangeInserted(startPos, items.size()));

        return true;
    }

    public void removeItem(ItemType item) {
        // indexOf gives -1 for an absent item, which removeItem(int) ignores.
        removeItem(mItems.indexOf(item));
    }

    public void removeItem(int index) {
        if (index >= 0 && index < mItems.size()) {
            mItems.remove(index);

            onMainDataSetWasChanged();

            notifyAdapterSafe(() -> notifyItemRemoved(index));
        }
    }

    public void removeFirst() {
        if (!mItems.isEmpty()) {
            removeItem(0);
        }
    }

    public void removeLast() {
        if (!mItems.isEmpty()) {
            removeItem(mItems.size() - 1);
        }
    }

    /**
     * Will mark specific object to be updated if found in current data set.
     */
    public void updateItem(ItemType item) {
        int index = mItems.indexOf(item);
        if (index >= 0) {
            mItems.set(index, item);

            onMainDataSetWasChanged();

            notifyAdapterSafe(() -> notifyItemChanged(index));
        }
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public ItemType getItemAt(int index) {
        // An out-of-range index returns null, which getItemViewType then passes to getItemType.
        return index < mItems.size() && index >= 0 ? mItems.get(index) : null;
    }

    public void clear() {
        mItems.clear();

        notifyDataSetChanged();
    }

    public List<ItemType> getItems() {
        // A copy, unlike getItemsReference, whose live list can be changed without any adapter
        // notification.
        return new ArrayList<>(mItems);
    }

    public List<ItemType> getItemsReference() {
        return mItems;
    }

    protected abstract int getItemType(ItemType item);

    @Override
    public int getDataItemsCount() {
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        return getItemType(getItemAt(position));
    }

    @Override
    public void onBindViewHolder(ViewHolderType holder, int position) {
        // A position past the end binds nothing.
        if (mItems.size() <= position) {
            return;
        }

        ItemType item = mItems.get(position);
        onBindViewHolder(holder, item, getItemViewType(position), position);
    }

    protected void onBindViewHolder(ViewHolderType holder, ItemType item, int viewType, int position) {
    }

    protected EmptyFooterViewHolder createEmptyFooterHolder(ViewGroup parent) {
        // Inflated without attaching to the parent; the RecyclerView attaches the view itself.
        View disabledFooter = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_cell_footer_empty, parent, false);
        return new EmptyFooterViewHolder(disabledFooter);

    }

    protected void notifyAdapterSafe(AdapterNotifyHandler handler) {
        notifyAdapterSafe(handler, true);
    }

    // Defers the notification once while the RecyclerView is computing layout
    private void notifyAdapterSafe(AdapterNotifyHandler handler, boolean recursive) {
        // A detached adapter drops the notification, though the list change still stands.
        if (mRecyclerView == null) {
            return;
        }

        // RecyclerView throws IllegalStateException on notifications made while it computes
        // layout, so the call is posted to a later main-loop turn.
        if (mRecyclerView.isComputingLayout()) {
            mHandler.post(() -> {
                // On the retry recursive is false, so if layout is still being computed the posted
                // task does nothing and no notification is sent.
                if (recursive) {
                    notifyAdapterSafe(handler, false);
                }
            });
        }
        else {
            handler.notifyAdapter();
        }
    }

    /**
     * Empty hook; clear and sortData do not call it.
     */
    protected void onMainDataSetWasChanged() {
    }

    protected interface AdapterNotifyHandler {
        void notifyAdapter();
    }
}
