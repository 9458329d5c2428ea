/*
 * Shows the user's favourites by running two loaders, one for folders and one for items, and
 * merging their results with folders first. Offers view, name and updated sorting, plus
 * entity-type, offline and private filters; the offline filter is dropped when the organisation
 * does not support offline. Syncing also schedules a job that fetches all favourited entities.
 * Back presses close an open search first, then a download-before-open progress dialog, and
 * otherwise pop this screen from the back stack.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType;
import com.talsatra.baseclient.knowledge.model.enums.sort.EKnowledgeSortType;
import com.talsatra.baseclient.knowledge.model.job.GetAllFavouritedEntitiesJob;
import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.favorite.KnowledgeFavoriteFoldersEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.favorite.KnowledgeFavoriteItemsEntitiesLoader;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.SoftKeyboardUtil;

import java.util.ArrayList;
import java.util.List;

public class ToolbarKnowledgeFavoriteScreen extends ToolbarKnowledgeBaseListFragment
        implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    /**
     * The two loader ids onCreateLoader falls back to when the superclass returns no loader.
     */
    private static final int LOADER_ID_FAVORITE_FOLDERS = 2;
    private static final int LOADER_ID_FAVORITE_ITEMS = 3;

    private static final EKnowledgeSortType[] SORT_TYPE_LIST = {
            EKnowledgeSortType.VIEW, EKnowledgeSortType.NAME, EKnowledgeSortType.UPDATED
    };

    /**
     * Entity-type filters plus OFFLINE and PRIVATE, built once with an anonymous ArrayList
     * subclass.
     */
    private static final List<EKnowledgeFilterType> FILTER_TYPE_LIST = new ArrayList<EKnowledgeFilterType>(EKnowledgeFilterType.getEntityTypeFilterGroup()) {{
        add(EKnowledgeFilterType.OFFLINE);
        add(EKnowledgeFilterType.PRIVATE);
    }};

    public static Fragment newInstance() {
        return new ToolbarKnowledgeFavoriteScreen();
    }

    /**
     * The search query is stored as a Serializable, while sort and filters use typed bundle
     * setters.
     */
    public static Fragment newInstance(String searchQuery, String sortType,
                                       ArrayList<String> filterType) {
        Fragment fragment = new ToolbarKnowledgeFavoriteScreen();
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_SEARCH_KEY, searchQuery);
        bundle.putString(ARG_SORT_TYPE, sortType);
        bundle.putStringArrayList(ARG_FILTER_TYPE, filterType);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ToolbarActivity toolbarActivity = getToolbarActivity();
        if (toolbarActivity != null) {
            toolbarActivity.updateSearchActions(null);
            toolbarActivity.updateSearchQueryListener(this);
        }
    }

    @Override
    protected EKnowledgeSortType[] getSortList() {
        return SORT_TYPE_LIST;
    }

    @Override
    protected EKnowledgeFilterType[] getFilterList() {
        // The list is copied on each call so removing OFFLINE never changes the shared static
        // list.
        List<EKnowledgeFilterType> filterList = new ArrayList<>(FILTER_TYPE_LIST);
        if (!PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration().getSupportOffline()) {
            filterList.remove(EKnowledgeFilterType.OFFLINE);
        }
        return filterList.toArray(new EKnowledgeFilterType[filterList.size()]);
    }

    @Override
    protected void syncData() {
        super.syncData();
        // The favourites-specific job is scheduled after the base sync runs.
        GetAllFavouritedEntitiesJob.scheduleJob();

    }

    @Override
    protected String getEmptyTitle() {
        return getString(R.string.empty_favorites);
    }

    @Override
    protected String getEmptySubtitle() {
        return "";
    }

    @Override
    protected boolean shouldShowEmptyContentSubtitle() {
        return false;
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        KnowledgeEntitiesAdapter adapter = new KnowledgeEntitiesAdapter(this, this);
        // Rows in this list show their folder name.
        adapter.setShowFolderName(true);
        return adapter;
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int id, Bundle args) {
        // The superclass gets the first chance to create a loader; only when it returns null are
        // the favourite ids used.
        AbsKnowledgeBaseEntitiesLoader loader = super.onCreateLoader(id, args);
        if (loader != null) {
            return loader;
        }
        switch (id) {
            case LOADER_ID_FAVORITE_FOLDERS:
                loader = new KnowledgeFavoriteFoldersEntitiesLoader(getActivity());
                break;
            case LOADER_ID_FAVORITE_ITEMS:
                loader = new KnowledgeFavoriteItemsEntitiesLoader(getActivity());
                break;
        }
        updateLoaderArg(args, loader);
        return loader;
    }

    @Override
    protected void initLoaders() {
        // Both loaders start with the same sort and filter arguments.
        getLoaderManager().initLoader(LOADER_ID_FAVORITE_FOLDERS, getSortAndFilterBundle(), this);
        getLoaderManager().initLoader(LOADER_ID_FAVORITE_ITEMS, getSortAndFilterBundle(), this);
    }

    @Override
    protected void updateLoaders() {
        Bundle bundle = getSortAndFilterBundle();
        // Changing sort or filter restarts both loaders with one shared bundle so the two halves
        // stay consistent.
        getLoaderManager().restartLoader(LOADER_ID_FAVORITE_FOLDERS, bundle, this);
        getLoaderManager().restartLoader(LOADER_ID_FAVORITE_ITEMS, bundle, this);
    }

    @Override
    protected String getKnowledgeScreenType() {
        return "KnowledgeFavoriteScreen";
    }

    @Override
    protected boolean forceBackNavigation() {
        return true;
    }

    @Override
    protected int getKnowledgeContainer() {
        // This container id reaches folder navigation in place of the base default.
        return 0;
    }

    @Override
    public boolean onBackPressed() {
        ToolbarActivity toolbarActivity = getToolbarActivity();
        if (toolbarActivity != null && toolbarActivity.isSearchOpen()) {
            toolbarActivity.dismissSearch();
            return true;
        }
        // This check dismisses a download-before-open dialog itself, so the press is consumed
        // without leaving the screen.
        if (isOpenedProgressBarIsShow()) {
            return true;
        }
        SoftKeyboardUtil.hideKeyboard(this);
        mBaseFragmentNavigationManager.popBackStack(this);
        // Every path returns true, so the back press is never passed on.
        return true;
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader, List<KnowledgeBaseEntityDB> data) {
        // Each loader replaces only its own half, and the merged list is rebuilt from both.
        // Example: folders [A, B] and items [x] become [A, B, x].
        switch (loader.getId()) {
            case LOADER_ID_FAVORITE_FOLDERS:
                mFolderList = data;
                break;
            case LOADER_ID_FAVORITE_ITEMS:
                mItemList = data;
                break;
        }
        List<KnowledgeBaseEntityDB> items = new ArrayList<>();
        items.addAll(mFolderList);
        items.addAll(mItemList);
        super.onLoadFinished(loader, items);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // The query is stored before delegating. Afterwards the empty view is switched from the
        // adapter's resulting item count.
        mQuery = newText;
        super.onQueryTextChange(newText);
        boolean isDataAvailable = mAdapter.getDataItemsCount() != 0;
        showNoItemsView(!isDataAvailable);
        return true;
    }

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
        // Same cast as in the base class: the activity must provide a FragmentNavigationManager.
        mBaseFragmentNavigationManager = (FragmentNavigationManager) ((IFragmentActivity) activity).getFragmentNavigationManager();
    }

    @Override
    protected boolean drawerAvailable() {
        return false;
    }

    @Override
    protected boolean shouldIgnoreDrawerSyncState() {
        return true;
    }

    @Override
    protected boolean shouldIgnoreToolbarSetupForFragment() {
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.knowledge_favorite);
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_knowledge_favorites;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Knowledge Favorite Screen";
    }
}
