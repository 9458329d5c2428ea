/*
 * Keeps two lists: mOriginalList holds every item added, and the inherited mItems holds the shown
 * subset selected by the CustomFilter the subclass creates. Each change goes to the original list
 * and then, if the item passes the filter, to mItems with a matching RecyclerView notification.
 * Whole-list updates sort and refilter, and filtered results arrive through the callback, which
 * replaces mItems. getFilter creates the filter lazily and points it at mOriginalList on every
 * call, so the filter works on the full list.
 */
package com.talsatra.common.views;

import android.text.TextUtils;
import android.widget.Filter;
import android.widget.Filterable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class FilterableRecyclerViewListAdapter<ItemType, ViewHolderType extends RecyclerView.ViewHolder>
        extends SearchableSimpleRecyclerViewListAdapter<ItemType, ViewHolderType> implements Filterable {

    protected CustomFilter<ItemType> mFilter;
    /**
     * Full unfiltered list; mItems is the visible subset.
     */
    protected List<ItemType> mOriginalList = new ArrayList<>();

    protected abstract CustomFilter<ItemType> createCustomFilter(CustomFilter.ICustomFilterCallback<ItemType> callback);

    @Override
    public Filter getFilter() {
        if (mFilter == null) {
            mFilter = createCustomFilter(getOnFilterDoneCallback());
        }
        // Passed by reference, so later changes to mOriginalList are seen by the filter too.
        mFilter.updateDataSet(mOriginalList);

        return mFilter;
    }

    protected CustomFilter.ICustomFilterCallback<ItemType> getOnFilterDoneCallback() {
        return filteredList -> {
            // Replaces the reference rather than copying, so mItems becomes the list the filter
            // delivered.
            mItems = filteredList == null ? new ArrayList<>() : filteredList;
            notifyDataSetChanged();
        };
    }

    @Override
    public boolean addItem(ItemType item) {
        mOriginalList.add(item);

        CustomFilter<ItemType> filter = (CustomFilter<ItemType>) getFilter();
        // When filtering is off every item passes.
        if (filter.itemPassFilter(item)) {
            mItems.add(item);

            sortData();

            // The position is looked up after sortData, so it reflects any reordering.
            notifyItemInserted(mItems.indexOf(item));
        }

        return true;
    }

    @Override
    public boolean updateData(List<? extends ItemType> items) {
        mOriginalList.clear();
        mOriginalList.addAll(items);

        sortData();
        // filterData rebuilds mItems from mOriginalList, either through the filter callback or by
        // a plain copy.
        filterData();

        notifyDataSetChanged();
        return true;
    }

    protected abstract void sortData();

    public void addItems(List<ItemType> items, String searchPrefix) {
        mOriginalList.addAll(items);

        CustomFilter<ItemType> filter = (CustomFilter<ItemType>) getFilter();
        // Only the new items are filtered and appended. startPos is taken first, so with 10 shown
        // items and 3 passing new ones the range insert covers positions 10 to 12.
        List<ItemType> filteredItems = filter.doFiltering(items, false);
        int startPos = getItemCount();
        mItems.addAll(filteredItems);

        // With a search prefix, the asynchronous Filter pass runs instead, and its result reaches
        // mItems later through publishResults and the callback.
        if (!TextUtils.isEmpty(searchPrefix)) {
            Filter customFilter = getFilter();
            customFilter.filter(searchPrefix);
        }
        else {
            notifyItemRangeInserted(startPos, filteredItems.size());
        }
    }

    @Override
    public void removeItem(int index) {
        if (index < 0 || index >= mItems.size()) {
            return;
        }
        // The item is read before removal so the same object can then be removed from the original
        // list by equals.
        ItemType item = mItems.get(index);
        removeFromItemsAndNotify(index);
        removeFromOriginal(item);
    }

    @Override
    public void removeItem(ItemType item) {
        // indexOf gives -1 when the item is not shown; removeFromItemsAndNotify then does nothing,
        // but the item is still dropped from the original list.
        removeFromItemsAndNotify(mItems.indexOf(item));
        removeFromOriginal(item);
    }

    private void removeFromItemsAndNotify(int index) {
        if (index >= 0 && index < mItems.size()) {
            mItems.remove(index);

            notifyAdapterSafe(() -> FilterableRecyclerViewListAdapter.this.notifyItemRemoved(index));
        }
    }

    private void removeFromOriginal(ItemType item) {
        // Removes only the first equal element.
        int indexOfItem = mOriginalList.indexOf(item);
        if (indexOfItem >= 0) {
            mOriginalList.remove(indexOfItem);
        }
    }

    @Override
    public void updateItem(ItemType item) {
        int index = mItems.indexOf(item);
        if (index >= 0) {
            mItems.set(index, item);

            notifyAdapterSafe(() -> FilterableRecyclerViewListAdapter.this.notifyItemChanged(index));
        }

        // The original list is updated even when the item is currently filtered out of view.
        int originalIndex = mOriginalList.indexOf(item);
        if (originalIndex >= 0) {
            mOriginalList.set(originalIndex, item);
        }
    }

    @Override
    public void clear() {
        mOriginalList.clear();
        mItems.clear();

        notifyDataSetChanged();
    }

    /**
     * The cast needs getFilter to return a CustomFilter, which createCustomFilter always
     * provides. doFiltering(true) publishes synchronously, so mItems is replaced through
     * the callback.
     */
    protected void filterData() {
        if (((CustomFilter<ItemType>) getFilter()).isFilteringEnabled()) {
            ((CustomFilter<ItemType>) getFilter()).doFiltering(true);
        }
        else {
            // Filtering is off, so mItems becomes a full copy of the original list; no
            // notification is sent here, and updateData notifies afterwards.
            mItems.clear();
            mItems.addAll(mOriginalList);
        }
    }
}
