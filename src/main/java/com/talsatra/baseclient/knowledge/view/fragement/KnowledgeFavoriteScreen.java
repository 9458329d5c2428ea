/*
 * Shows favorite folders and favorite items in one list fed by two loaders. Each loader's latest
 * result is kept in mFolderList or mItemList, and every load finish merges them folders-first.
 * Sort and filter changes restart both loaders with one shared bundle, and a sync also schedules a
 * job that fetches all favorited entities. The parent MainKnowledgeFragment supplies the
 * navigation manager and the search listener hookup. Back presses close search first, then a
 * download-before-open dialog, and otherwise pop this screen.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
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

public class KnowledgeFavoriteScreen extends KnowledgeBaseListFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    /**
     * onCreateLoader builds loaders for these ids only when the base class returns no loader for
     * them.
     */
    private static final int LOADER_ID_FAVORITE_FOLDERS = 2;
    private static final int LOADER_ID_FAVORITE_ITEMS = 3;

    private static final EKnowledgeSortType[] SORT_TYPE_LIST = {EKnowledgeSortType.VIEW, EKnowledgeSortType.NAME, EKnowledgeSortType.UPDATED};

    /**
     * Entity-type filters plus OFFLINE and PRIVATE, built once through an instance initializer and
     * shared by every instance.
     */
    private static final List<EKnowledgeFilterType> FILTER_TYPE_LIST = new ArrayList<EKnowledgeFilterType>(EKnowledgeFilterType.getEntityTypeFilterGroup()) {
        {
            add(EKnowledgeFilterType.OFFLINE);
            add(EKnowledgeFilterType.PRIVATE);
        }
    };

    @Override
    protected EKnowledgeSortType[] getSortList() {
        return SORT_TYPE_LIST;
    }

    @Override
    protected EKnowledgeFilterType[] getFilterList() {
        // OFFLINE is removed from a copy, so the shared static list keeps it for later calls.
        List<EKnowledgeFilterType> filterList = new ArrayList<>(FILTER_TYPE_LIST);
        // OFFLINE is offered only when the organization's knowledge configuration supports offline
        // use.
        if (!PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration().getSupportOffline()) {
            filterList.remove(EKnowledgeFilterType.OFFLINE);
        }
        return filterList.toArray(new EKnowledgeFilterType[filterList.size()]);
    }

    public static Fragment newInstance() {
        return new KnowledgeFavoriteScreen();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registers this screen as the parent's search query listener; the cast assumes any parent
        // is a MainKnowledgeFragment.
        MainKnowledgeFragment mainKnowledgeFragment = (MainKnowledgeFragment) getParentFragment();
        if (mainKnowledgeFragment != null) {
            mainKnowledgeFragment.updateSearchQueryListener(this);
        }
    }

    @Override
    protected void syncData() {
        super.syncData();
        // Scheduled after the base sync, adding a fetch of all favorited entities.
        GetAllFavouritedEntitiesJob.scheduleJob();
    }

    @Override
    public boolean onBackPressed() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment != null && parentFragment instanceof MainKnowledgeFragment) {
            MainKnowledgeFragment mainKnowledgeFragment = (MainKnowledgeFragment) parentFragment;
            if (mainKnowledgeFragment.isSearchOpen()) {
                mainKnowledgeFragment.dismissSearch();
                return true;
            }
        }
        if (isOpenedProgressBarIsShow()) {
            return true;
        }
        SoftKeyboardUtil.hideKeyboard(this);
        mBaseFragmentNavigationManager.popBackStack(this);
        return true;
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader, List<KnowledgeBaseEntityDB> data) {
        switch (loader.getId()) {
            case LOADER_ID_FAVORITE_FOLDERS:
                mFolderList = data;
                break;
            case LOADER_ID_FAVORITE_ITEMS:
                mItemList = data;
                break;
        }
        List<KnowledgeBaseEntityDB> bothDataList = new ArrayList<>();
        bothDataList.addAll(mFolderList);
        bothDataList.addAll(mItemList);
        super.onLoadFinished(loader, bothDataList);
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // After the base applies the query, the empty view follows the adapter's remaining count.
        mQuery = query;
        super.onQueryTextChange(query);
        showNoItemsView(mAdapter.getDataItemsCount() == 0);
        return true;
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        KnowledgeEntitiesAdapter knowledgeEntitiesAdapter = new KnowledgeEntitiesAdapter(this, this);
        // Folder names are shown on rows because favorites from different folders share this list.
        knowledgeEntitiesAdapter.setShowFolderName(true);
        return knowledgeEntitiesAdapter;
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int id, Bundle args) {
        // The base gets the first chance at each id. New loaders then get the sort and filter args
        // through updateLoaderArg.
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
        // initLoader reuses existing loaders, while updateLoaders restarts both so that a new sort
        // or filter bundle takes effect.
        getLoaderManager().initLoader(LOADER_ID_FAVORITE_FOLDERS, getSortAndFilterBundle(), this);
        getLoaderManager().initLoader(LOADER_ID_FAVORITE_ITEMS, getSortAndFilterBundle(), this);
    }

    @Override
    protected void updateLoaders() {
        Bundle sortAndFilterBundle = getSortAndFilterBundle();
        getLoaderManager().restartLoader(LOADER_ID_FAVORITE_FOLDERS, sortAndFilterBundle, this);
        getLoaderManager().restartLoader(LOADER_ID_FAVORITE_ITEMS, sortAndFilterBundle, this);
    }

    @Override
    protected String getKnowledgeScreenType() {
        return KnowledgeFavoriteScreen.class.getSimpleName();
    }


    @Override
    protected void initFragmentEventListener(Activity context) {
        super.initFragmentEventListener(context);
        // Replaces the base assignment taken from mMainFragment with the parent's navigation
        // manager; the cast assumes the parent is a MainKnowledgeFragment.
        mBaseFragmentNavigationManager = ((MainKnowledgeFragment) getParentFragment()).getFragmentNavigationManager();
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

    protected boolean drawerAvailable() {
        return false;
    }

    /**
     * Folder navigation from favorites always uses back navigation, whatever the arguments say.
     */
    protected boolean forceBackNavigation() {
        return true;
    }

    @Override
    protected boolean shouldIgnoreToolbarSetupForFragment() {
        return false;
    }

    protected boolean shouldShowEmptyContentSubtitle() {
        return false;
    }

    @Override
    protected int getKnowledgeContainer() {
        return 0;
    }

    @Override
    protected boolean shouldIgnoreDrawerSyncState() {return true;}

    @Override
    protected String getEmptyTitle() {
        return getString(R.string.empty_favorites);
    }

    @Override
    protected String getEmptySubtitle() {
        return "";
    }
}
