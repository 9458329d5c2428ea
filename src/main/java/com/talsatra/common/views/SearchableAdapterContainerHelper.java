/*
 * Pairs a linear layout manager with a searchable adapter so search navigation runs through one
 * object. Search calls are forwarded to the adapter, and scroll and visibility queries to the
 * layout manager. Either may be null, and each method then returns a fixed fallback instead of
 * throwing: -1 for positions and the result index, null for the Integer lookups, 0 for the mark
 * count, and false for the next/previous checks.
 */
package com.talsatra.common.views;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SearchableAdapterContainerHelper<T, V extends RecyclerView.ViewHolder> {

    private final LinearLayoutManager mLayoutManager;
    private final SearchableSimpleRecyclerViewListAdapter<T, V> mAdapter;

    public SearchableAdapterContainerHelper(LinearLayoutManager layoutManager,
                                            SearchableSimpleRecyclerViewListAdapter<T, V> adapter) {
        mLayoutManager = layoutManager;
        mAdapter = adapter;
    }

    public void clearSearchMarkedMessages() {
        if (mAdapter != null) {
            mAdapter.clearSearchMarkedMessages();
        }
    }

    public int findLastCompletelyVisibleItemPosition() {
        if (mLayoutManager != null) {
            // The layout manager itself returns RecyclerView.NO_POSITION, which is -1, when no
            // item is fully visible, matching the fallback.
            return mLayoutManager.findLastCompletelyVisibleItemPosition();
        }
        else {
            return -1;
        }
    }

    public void scrollToPosition(int position) {
        if (mLayoutManager != null) {
            mLayoutManager.scrollToPosition(position);
        }
    }

    public Integer findNextSearchResultPosition(int scrollSearchResultPosition) {
        // The boxed Integer lets null stand for a missing adapter, apart from any position.
        return mAdapter != null ? mAdapter.findNextSearchResultPosition(scrollSearchResultPosition) : null;
    }

    public int findFirstCompletelyVisibleItemPosition() {
        if (mLayoutManager != null) {
            return mLayoutManager.findFirstCompletelyVisibleItemPosition();
        }
        else {
            return -1;
        }
    }

    public Integer findPrevSearchResultPosition(int scrollSearchResultPosition) {
        return mAdapter != null ? mAdapter.findPrevSearchResultPosition(scrollSearchResultPosition) : null;
    }

    public Integer findLastSearchResult() {
        return mAdapter != null ? mAdapter.findLastSearchResult() : null;
    }

    public Integer findFirstSearchResult() {
        return mAdapter != null ? mAdapter.findFirstSearchResult() : null;
    }

    public int getSearchResultIndex(int scrollSearchResultPosition) {
        return mAdapter != null ? mAdapter.getSearchResultIndex(scrollSearchResultPosition) : -1;
    }

    public int searchAndMarkMessagesWithText(String searchText) {
        // With no adapter nothing is searched and 0 is returned.
        return mAdapter != null ? mAdapter.searchAndMarkMessagesWithText(searchText) : 0;
    }

    public boolean hasNextSearchResult(int fromPosition) {
        return mAdapter != null && mAdapter.hasNextSearchResult(fromPosition);
    }

    public boolean hasPrevSearchResult(int fromPosition) {
        return mAdapter != null && mAdapter.hasPrevSearchResult(fromPosition);
    }

    /**
     * Lets a holder expose its helper; the raw return type leaves callers with unchecked type
     * parameters.
     */
    public interface ISearchableAdapterContainerHelperProvider {
        SearchableAdapterContainerHelper getHelper();
    }
}
