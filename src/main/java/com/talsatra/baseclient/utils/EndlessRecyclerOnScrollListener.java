package com.talsatra.baseclient.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when the list nears its end, then blocks further calls until the item count
 * grows.
 */
public abstract class EndlessRecyclerOnScrollListener extends RecyclerView.OnScrollListener {
	private int previousTotal = 0;
	int visibleItemCount;
	int totalItemCount;
	int firstVisibleItem;
	private boolean loading;
	// The minimum amount of items to have below your current scroll position
	// before loading more.
	private int visibleThreshold = 6;

	private LinearLayoutManager mLinearLayoutManager;

	public EndlessRecyclerOnScrollListener(LinearLayoutManager linearLayoutManager) {
		this.mLinearLayoutManager = linearLayoutManager;
	}

	@Override
	public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
		super.onScrolled(recyclerView, dx, dy);

		visibleItemCount = recyclerView.getChildCount();
		totalItemCount = mLinearLayoutManager.getItemCount();
		firstVisibleItem = mLinearLayoutManager.findFirstVisibleItemPosition();

		if (loading) {
			// Loading clears only when the count is above the previous total. For
			// example, with previousTotal 20 it clears at 21 or more.
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
			}
		}
		// Example: 50 items, 8 visible, first visible 36. Then 42 <= 36 + 6, so the next load is
		// triggered.
		if (!loading && (totalItemCount - visibleItemCount)
			<= (firstVisibleItem + visibleThreshold)) {
			// End has been reached
			loading = true;
			onLoadMore();
		}
	}

	public abstract void onLoadMore();
}
