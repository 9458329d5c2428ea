/*
 * Base for list screens whose items come from a LoaderManager loader and are shown in a
 * RecyclerView through an ILoaderAdapter. The adapter is created and syncData called on attach,
 * and the RecyclerView is built in onCreateView. Loaders start in onActivityCreated. Each
 * onLoadFinished stores the list in mData, pushes it to the adapter and stops the pull-to-refresh
 * spinner, and pulling to refresh calls syncData again. The last list, the list's scroll state and
 * any captured search query are saved in the instance state and reapplied on recreation, and host
 * search text filters the adapter.
 */
package com.talsatra.baseclient.activities.base.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.views.decorators.VerticalSpaceItemDecoration;
import com.talsatra.common.utils.ParseUtils;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.view.WrapContentLinearLayoutManager;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public abstract class BaseLoaderListFragment<T extends Parcelable> extends BaseKnowledgeActionBarFragment implements SwipeRefreshLayout.OnRefreshListener, LoaderManager.LoaderCallbacks<List<T>> {
    /**
     * Only read on restore; onSaveInstanceState writes the array-list key, which onCreate prefers
     * when both keys exist.
     */
    private static final String SAVED_STATE_JSON_LIST_DATA = "json_list_data";
    private static final String SAVED_STATE_ARRAY_LIST_DATA = "array_list_data";
    private static final String SAVED_STATE_LIST_STATE = "list_state";
    private static final String SAVED_STATE_IS_SEARCH_CAPTURED = "isSearchCaptured";
    private static final String SAVED_STATE_SEARCH_QUERY = "searchQuery";

    protected SwipeRefreshLayout mSwipeRefreshLayout;
    protected RecyclerView mRecyclerView;
    protected ILoaderAdapter<T> mAdapter;
    /**
     * Private and never assigned in this class, so it stays false and shouldShowBackButton returns
     * false: the toolbar shows the menu icon that opens the drawer.
     */
    private boolean mShowBackIcon;
    protected FragmentNavigationManager mFragmentEventListener;
    /**
     * Main-thread handler used to defer reapplying list contents and scroll position after the
     * view is created.
     */
    protected Handler mHandler;
    /**
     * True only between onCaptureQuery and onDismissCapturedQuery; getCapturedQuery returns the
     * stored text only while it is set.
     */
    private boolean mIsSearchQueryCaptured;
    private String mCapturedSearchQuery;
    /**
     * Last list delivered by the loader or restored from saved state; it is kept when the adapter
     * is reset or dropped, so it can be reapplied and saved.
     */
    protected List<T> mData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler(Looper.getMainLooper());
        // The restored list is not pushed to the adapter here; onViewCreated does that when a
        // saved list state is present.
        if (savedInstanceState != null) {
            mIsSearchQueryCaptured = savedInstanceState.getBoolean(SAVED_STATE_IS_SEARCH_CAPTURED);
            mCapturedSearchQuery = savedInstanceState.getString(SAVED_STATE_SEARCH_QUERY);
            if (savedInstanceState.containsKey(SAVED_STATE_ARRAY_LIST_DATA)) {
                mData = savedInstanceState.getParcelableArrayList(SAVED_STATE_ARRAY_LIST_DATA);
            } else if (savedInstanceState.containsKey(SAVED_STATE_JSON_LIST_DATA)) {
                Type type = new TypeToken<List<T>>() {
                }.getType();
                mData = ParseUtils.getParser().fromJson(savedInstanceState.getString(SAVED_STATE_JSON_LIST_DATA, ""), type);
            }
        }
    }

    protected abstract int getLayoutToInflate();

    protected abstract int getSwipeRefreshId();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach runs before onCreate and onCreateView, so the adapter exists when onCreateView
        // attaches it; syncData starts a fetch on every attach.
        mAdapter = createAdapter();
        syncData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Callbacks arriving after detach check for this null adapter and do nothing.
        mAdapter = null;
    }

    @Override
    public void onLoaderReset(Loader<List<T>> loader) {
        if (mAdapter != null) {
            // Only the adapter is cleared; mData keeps the last list.
            mAdapter.setData(null);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<T>> loader, List<T> data) {
        mData = data;
        onNewData(mData);
        signalSyncDataComplete();
    }

    protected void onNewData(List<T> data) {
        if (mAdapter != null) {
            mAdapter.setData(data);
            mAdapter.notifyDataSetChanged();

        }
    }

    protected void createSearchHelper() {

    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering is delegated to the adapter, and returning true marks the text change as
        // handled.
        if (mAdapter != null) {
            mAdapter.filter(newText);
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        stopPullToRefreshIndication();
    }

    protected abstract void syncData();

    protected abstract ILoaderAdapter<T> createAdapter();

    @Override
    public boolean onBackPressed() {
        // Subclasses clear any selection before the base checks search and action mode.
        onNoItemSelected();
        return super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        String eventName = null;

        // Home is fully handled here and never reaches the base's home branch, so the analytics
        // event is sent once; it also clears the selection and hides the keyboard. Other items,
        // such as search, go to super.
        if (item.getItemId() == android.R.id.home) {
            eventName = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
            mFragmentEventListener.onActionBarBackPressed();
            onNoItemSelected();
            SoftKeyboardUtil.hideKeyboard(this);
            handled = true;
        }
        if (eventName != null) {
            sendAnalyticsEvent(eventName);
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Nonnull
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutToInflate(), container, false);
        mSwipeRefreshLayout = view.findViewById(getSwipeRefreshId());
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mRecyclerView = view.findViewById(getRecyclerViewId());
        // setHasFixedSize(false) below matches a list whose height follows its contents.
        LinearLayoutManager layoutManger = new WrapContentLinearLayoutManager(getActivity());
        layoutManger.setAutoMeasureEnabled(true);
        mRecyclerView.setLayoutManager(layoutManger);
        mRecyclerView.addItemDecoration(getDivider());
        mRecyclerView.setHasFixedSize(false);
        // The adapter was made in onAttach, and the cast requires each ILoaderAdapter used here to
        // also be a RecyclerView.Adapter.
        mRecyclerView.setAdapter((RecyclerView.Adapter) mAdapter);
        createSearchHelper();
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restored only when a list state was saved. The work is posted to run on a later
        // main-thread message, after the current lifecycle callbacks return, and data is set
        // before the scroll position so the saved positions exist.
        if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_STATE_LIST_STATE)) {
            // restore the data and list state in a separate message
            mHandler.post(() -> {
                if (mData != null) {
                    onNewData(mData);
                }
                if (mRecyclerView.getLayoutManager() != null) {
                    mRecyclerView.getLayoutManager().onRestoreInstanceState(savedInstanceState.getParcelable(SAVED_STATE_LIST_STATE));
                }
            });
        }
    }

    protected abstract int getRecyclerViewId();

    protected RecyclerView.ItemDecoration getDivider() {
        return new VerticalSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.chat_items_space));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // super registers search with the host first; loaders start only once the activity exists.
        initLoaders();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(SAVED_STATE_IS_SEARCH_CAPTURED, mIsSearchQueryCaptured);
        outState.putString(SAVED_STATE_SEARCH_QUERY, mCapturedSearchQuery);
        if (mData != null) {
            // Copied into an ArrayList because putParcelableArrayList takes only that type; if no
            // data has arrived nothing is saved, and onCreate then leaves mData null.
            outState.putParcelableArrayList(SAVED_STATE_ARRAY_LIST_DATA, new ArrayList<T>(mData));
        }
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            outState.putParcelable(SAVED_STATE_LIST_STATE, mRecyclerView.getLayoutManager().onSaveInstanceState());
        }
    }

    protected abstract void initLoaders();

    protected abstract void onDataFetched(List<T> data);

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
        // Uses the navigation manager held by the host found in onAttach, so mMainFragment must
        // already be set.
        mFragmentEventListener = mMainFragment.fragmentNavigationManager;
    }

    @Override
    public void onRefresh() {
        // The spinner stays until signalSyncDataComplete runs, for example from onLoadFinished.
        syncData();
    }

    protected void signalSyncDataComplete() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
    }

    private void stopPullToRefreshIndication() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_tools;
    }

    @Override
    protected int getActionBarIconResID() {
        // Returning 0 makes the base setupIcon clear the navigation icon during initToolbar.
        return 0;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return mShowBackIcon;
    }

    protected void onNoItemSelected() {

    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Consumes the submit without further action; filtering already happened in
        // onQueryTextChange.
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter lives until onDetach, so it is unhooked from the RecyclerView that is being
        // destroyed.
        mRecyclerView.setAdapter(null);
    }

    @Override
    public String getCapturedQuery() {
        // Returns null both when nothing is captured and when the capture happened without a
        // MainKnowledgeFragment parent.
        return mIsSearchQueryCaptured ? mCapturedSearchQuery : null;
    }

    protected void restoreSearchBarIfNeeded() {
        restoreSearchBarIfNeeded(false);
    }

    protected void restoreSearchBarIfNeeded(boolean shouldFilter) {
        // Only the direct parent is used, and it must be a MainKnowledgeFragment or null; onAttach
        // also accepts a grandparent.
        MainKnowledgeFragment parentFragment = (MainKnowledgeFragment) getParentFragment();
        if (parentFragment != null) {
            String capturedQuery = getCapturedQuery();
            // A null or empty query does nothing. With shouldFilter true, a captured "abc" reopens
            // the search showing "abc" and filters the adapter by "abc" right away.
            if (!TextUtils.isEmpty(capturedQuery)) {
                parentFragment.showSearch();
                parentFragment.updateSearchQuery(capturedQuery);
                if (shouldFilter) {
                    onQueryTextChange(capturedQuery);
                }
            }
        }
    }

    protected void dismissSearchAndSaveSearchQuery() {
        //in case you only want to hide but still want to keep the query
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof MainKnowledgeFragment) {
            MainKnowledgeFragment mainKnowledgeFragment = (MainKnowledgeFragment) parentFragment;
            // The query is captured before dismissSearch, while the search bar still holds it; if
            // search is not open, any earlier capture is cleared instead.
            if (mainKnowledgeFragment.isSearchOpen()) {
                onCaptureQuery();
                ((MainKnowledgeFragment) parentFragment).dismissSearch();
                return;
            }
        }
        // Search isn't open, so clear the captured query
        onDismissCapturedQuery();
    }

    @Override
    public void onCaptureQuery() {
        mIsSearchQueryCaptured = true;
        Fragment parentFragment = getParentFragment();
        // The flag is set even when there is no MainKnowledgeFragment parent, in which case the
        // stored query is null.
        mCapturedSearchQuery = parentFragment instanceof MainKnowledgeFragment ? ((MainKnowledgeFragment) parentFragment).getSearchQuery() : null;
    }

    @Override
    public void onDismissCapturedQuery() {
        mCapturedSearchQuery = null;
        mIsSearchQueryCaptured = false;
    }
}
