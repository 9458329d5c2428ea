package com.talsatra.baseclient.activities.base.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.activities.main_activity.fragments.base.ConnectivityListenerFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.views.decorators.VerticalSpaceItemDecoration;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.view.WrapContentLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Base implementation of fragments containing a {@link RecyclerView} as it's main view,
 * data is set on attach and on pull to refresh in order to display fresh content.
 * The different steps of this fragment can be summarized as follows:
 * 1) Create the fragment.
 * 2) Create the adapter ({@link ILoaderAdapter}).
 * 3) Call to {@link #syncData()} data to fetch the new data, this is a pure abstract method
 * and must be implemented by the inherits, here you'll need to call to the relevant chain
 * of actions in order to bring the new data.
 * 4) When new data is received to the Loader, {@link #onLoadFinished(Loader, List)} will be called upon.
 * Here the adapter will be updated, followed by a call to {@link #signalSyncDataComplete()}
 * 5) Display the data.
 */
public abstract class ToolbarBaseLoaderListFragment<T extends Parcelable> extends ConnectivityListenerFragment
        implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<List<T>> {

    private static final String SAVED_STATE_ARRAY_LIST_DATA = "array_list_data";

    private static final String SAVED_STATE_LIST_STATE = "list_state";
    private static final String SAVED_STATE_SEARCH_QUERY = "searchQuery";
    private static final String SAVED_STATE_IS_SEARCH_CAPTURED = "isSearchCaptured";
    private String mCapturedSearchQuery;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected FragmentNavigationManager mFragmentEventListener;
    protected List<T> mData;
    protected ILoaderAdapter<T> mAdapter;
    private boolean mShowBackIcon;
    private boolean mIsSearchQueryCaptured;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mIsSearchQueryCaptured = savedInstanceState.getBoolean(SAVED_STATE_IS_SEARCH_CAPTURED);
            mCapturedSearchQuery = savedInstanceState.getString(SAVED_STATE_SEARCH_QUERY);
            if (savedInstanceState.containsKey(SAVED_STATE_ARRAY_LIST_DATA)) {
                mData = savedInstanceState.getParcelableArrayList(SAVED_STATE_ARRAY_LIST_DATA);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The adapter must exist before syncData(), because onNewData() calls mAdapter without a
        // null check. onAttach runs before onCreateView, so the adapter is ready when it is set on
        // the RecyclerView.
        mAdapter = createAdapter();
        syncData();
    }

    protected abstract ILoaderAdapter<T> createAdapter();

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        // A loader reset can arrive before onAttach has created the adapter, so the reset is
        // ignored in that case.
        if (null != mAdapter) {
            mAdapter.setData(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
        // The last loaded list is kept so onSaveInstanceState can persist it.
        mData = data;
        onNewData(data);
        // This stops the pull-to-refresh spinner started by onRefresh().
        signalSyncDataComplete();
    }

    /**
     * Handle the loading of new data
     */
    protected void onNewData(List<T> data) {
        // Subclasses overriding this must still update the adapter, or loaded data is never shown.
        mAdapter.setData(data);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (null != mAdapter) {
            mAdapter.filter(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The refresh spinner is cleared on pause so it does not stay visible while no load is
        // delivering results.
        stopPullToRefreshIndication();
    }

    @Override
    public boolean onBackPressed() {
        // Selection cleanup runs before super handles the back press.
        onNoItemSelected();
        return super.onBackPressed();
    }

    /**
     * This functions is called both when back pressed and when home is clicked.
     */
    protected void onNoItemSelected() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String eventToSend = null;
        switch (item.getItemId()) {
            case android.R.id.home: {
                handled = true;
                eventToSend = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
                mFragmentEventListener.onActionBarBackPressed();
                onNoItemSelected();
                SoftKeyboardUtil.hideKeyboard(this);
            }
            break;
        }
        if (eventToSend != null) sendAnalyticsEvent(eventToSend);
        // Only android.R.id.home is handled here; every other item falls through to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    @Nonnull
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle onSavedInstanceState) {
        // The host activity must be a ToolbarActivity, or this cast throws.
        ToolbarActivity parentActivity = (ToolbarActivity)getActivity();
        parentActivity.setToolBarVisible(true);
        View mainView = inflater.inflate(getLayoutToInflate(), container, false);
        mSwipeRefreshLayout = mainView.findViewById(getSwipeRefreshId());
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = mainView.findViewById(getRecyclerViewId());

        LinearLayoutManager llm = new WrapContentLinearLayoutManager(getActivity());
        llm.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.addItemDecoration(getDivider());
        mRecyclerView.setHasFixedSize(false);

        setHasOptionsMenu(true);

        // Concrete ILoaderAdapter implementations must also extend RecyclerView.Adapter for this
        // cast to succeed.
        mRecyclerView.setAdapter((RecyclerView.Adapter) mAdapter);

        createSearchHelper();
        return mainView;
    }

    /**
     * Hook for creating the search helper and can be further customized by the
     * concrete fragment.
     */
    protected void createSearchHelper() {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list state key is only saved while a RecyclerView with a layout manager existed, so
        // a fresh start skips this restore.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE_LIST_STATE)) {
            // Posting defers the restore to a later message. The data is reapplied first so the
            // restored scroll position has items to land on.
            mHandler.post(() -> {
                if (mData != null) onNewData(mData);
                if (mRecyclerView.getLayoutManager() != null) {
                    mRecyclerView.getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable(SAVED_STATE_LIST_STATE));
                }
            });
        }
    }

    protected RecyclerView.ItemDecoration getDivider() {
        return new VerticalSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.chat_items_space));
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_tools;
    }

    @Override
    protected int getActionBarIconResID() {
        return 0;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return mShowBackIcon;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loaders start only once the activity exists, after the adapter and views are in place.
        initLoaders();
    }

    /**
     * Generic initializing of loaders.
     */
    protected abstract void initLoaders();

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STATE_IS_SEARCH_CAPTURED, mIsSearchQueryCaptured);
        outState.putString(SAVED_STATE_SEARCH_QUERY, mCapturedSearchQuery);
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            // The scroll position is saved from the layout manager and reapplied in onViewCreated.
            outState.putParcelable(SAVED_STATE_LIST_STATE, mRecyclerView.getLayoutManager().onSaveInstanceState());
        }
        // An ArrayList is stored as parcelables, and any other List is copied into an ArrayList of
        // parcelables. A null mData saves nothing, so onCreate leaves mData null.
        if (mData instanceof ArrayList) {
            outState.putParcelableArrayList(SAVED_STATE_ARRAY_LIST_DATA, (ArrayList<T>) mData);
        } else {
            if(null != mData) {
                outState.putParcelableArrayList(SAVED_STATE_ARRAY_LIST_DATA, new ArrayList<>(mData));
            }
        }
    }

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
        // The host activity must implement IFragmentActivity and return a
        // FragmentNavigationManager, or these casts throw.
        mFragmentEventListener = (FragmentNavigationManager) ((IFragmentActivity) activity).getFragmentNavigationManager();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the same sync as attach. The spinner is cleared in onLoadFinished
        // through signalSyncDataComplete().
        syncData();
    }

    protected abstract void syncData();

    protected abstract int getSwipeRefreshId();

    protected abstract int getRecyclerViewId();

    protected abstract int getLayoutToInflate();

    protected abstract void onDataFetched(List<T> items);

    protected void signalSyncDataComplete() {
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void stopPullToRefreshIndication() {
        if (null != mSwipeRefreshLayout) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Returns the captured search query.
     * Note that currently it resides in memory.
     *
     * @return captured search query or null if no such captured search.
     */
    @Override
    public String getCapturedQuery() {
        // A stored query is returned only while the captured flag is set, otherwise the result is
        // null.
        String searchBeingTyped = null;
        if (mIsSearchQueryCaptured) {
            searchBeingTyped = mCapturedSearchQuery;
        }
        return searchBeingTyped;
    }

    /**
     * Restores the search bar with the captured query, without filtering.
     */
    protected void restoreSearchBarIfNeeded() {
        restoreSearchBarIfNeeded(false);
    }

    /**
     * When shouldFilter is true, the adapter is also filtered with the restored query. A null or
     * empty capture leaves the search bar untouched.
     */
    protected void restoreSearchBarIfNeeded(boolean shouldFilter) {
        ToolbarActivity toolbarActivity = (ToolbarActivity) getActivity();
        if (toolbarActivity != null) {
            final String capturedQuery = getCapturedQuery();
            if (!TextUtils.isEmpty(capturedQuery)) {
                toolbarActivity.showSearch();
                toolbarActivity.updateSearchQuery(capturedQuery);
                if (shouldFilter) {
                    onQueryTextChange(capturedQuery);
                }
            }
        }
    }

    /**
     * Will dismiss the search and keep it's query if any was invoked.
     * This method simply hides the search UI from your view, and stores what the user
     * typed at the same place, in order to perform queries later.
     */
    protected void dismissSearchAndSaveSearchQuery() {
        ToolbarActivity toolbarActivity = getToolbarActivity();
        // A query is captured only while search is open. Otherwise any earlier capture is cleared
        // so a stale query is not restored later.
        if (toolbarActivity != null && toolbarActivity.isSearchOpen()) {
            onCaptureQuery();
            toolbarActivity.dismissSearch();
        } else {
            onDismissCapturedQuery();
        }
    }

    @Override
    public void onCaptureQuery() {
        mIsSearchQueryCaptured = true;
        final ToolbarActivity toolbarActivity = getToolbarActivity();
        // Without an activity the flag is still set but the query is null, so getCapturedQuery()
        // returns null.
        mCapturedSearchQuery = toolbarActivity != null ? toolbarActivity.getSearchQuery() : null;
    }

    @Override
    public void onDismissCapturedQuery() {
        mCapturedSearchQuery = null;
        mIsSearchQueryCaptured = false;
    }
}
