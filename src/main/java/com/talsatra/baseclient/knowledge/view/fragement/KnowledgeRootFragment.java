/*
 * Shows the knowledge tab's top-level list and switches between browsing the root folder and
 * searching while a query is active. syncData schedules a background job that fits the current
 * mode. In browse mode the base class's loaders, ids 0 and 1, feed the list. In search mode two
 * extra loaders deliver matching folders and matching items, and onLoadFinished merges them with
 * folders first. onQueryTextChange moves the screen between the two modes by killing one set of
 * loaders and starting the other.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType;
import com.talsatra.baseclient.knowledge.model.enums.sort.EKnowledgeSortType;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfRootFolderJob;
import com.talsatra.baseclient.knowledge.model.job.SearchForEntitiesJob;
import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllFoldersEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllItemsEntitiesLoader;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.managers.PersistenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Root fragment for knowledge tab in the main screen.
 * holds search button, sort and filters.
 */
public class KnowledgeRootFragment extends KnowledgeBaseListFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    public static final String TAG = "KnowledgeRootFragment";
    /**
     * Search loader ids, kept apart from ids 0 and 1, which restartLoaders kills before it starts
     * a search; the items id is protected so subclasses can use it.
     */
    protected static final int LOADER_ID_SEARCH_ITEMS = 2;
    private static final int LOADER_ID_SEARCH_FOLDER = 3;
    /**
     * Sort options offered on this screen, in display order.
     */
    private static final EKnowledgeSortType[] SORT_TYPE_LIST = new EKnowledgeSortType[]{
            EKnowledgeSortType.VIEW,
            EKnowledgeSortType.NAME,
            EKnowledgeSortType.UPDATED};
    /**
     * A single static list shared by every instance; getFilterList may remove entries from it.
     */
    private static final ArrayList<EKnowledgeFilterType> FILTER_TYPE_LIST = new ArrayList<EKnowledgeFilterType>() {{
        add(EKnowledgeFilterType.PRIVATE);
    }};

    @Override
    protected EKnowledgeSortType[] getSortList() {
        return SORT_TYPE_LIST;
    }

    @Override
    protected EKnowledgeFilterType[] getFilterList() {
        // When the organization does not support offline, OFFLINE is dropped; removing an element
        // that is already absent does nothing, so repeated calls are harmless.
        if (!PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration().getSupportOffline()) {
            FILTER_TYPE_LIST.remove(EKnowledgeFilterType.OFFLINE);
        }
        // Returns a new array on each call, so callers can't change the shared list through it.
        return FILTER_TYPE_LIST.toArray(new EKnowledgeFilterType[FILTER_TYPE_LIST.size()]);
    }

    public static Fragment newInstance() {
        return new KnowledgeRootFragment();
    }

    /**
     * Packs the initial query, sort and filters into the fragment arguments under the base class's
     * keys, so they survive the fragment being recreated.
     */
    public static Fragment newInstance(String searchKey, String sortType, ArrayList<String> filterList) {
        KnowledgeRootFragment fragment = new KnowledgeRootFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SEARCH_KEY, searchKey);
        args.putString(ARG_SORT_TYPE, sortType);
        args.putStringArrayList(ARG_FILTER_TYPE, filterList);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Public entry point for callers outside the fragment to resync.
     */
    public void refresh() {
        syncData();
    }

    @Override
    public void syncData() {
        // Runs the base sync first, then schedules the job that matches the mode: a search for the
        // current query, or a fetch of every root-folder entity.
        super.syncData();
        runKnowledgeSyncJob();
    }

    protected void runKnowledgeSyncJob() {
        if (isInSearchMode()) {
            // Passes 0 as the first argument here, while onQueryTextChange passes -1 for the same
            // query.
            SearchForEntitiesJob.scheduleJobIfRequired(0, mQuery);
        } else {
            GetAllEntitiesOfRootFolderJob.scheduleJob();
        }
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        return new KnowledgeEntitiesAdapter(this, this);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A detached fragment ignores the change but still returns true, so the SearchView treats
        // the event as handled.
        if (!isFragmentIsAlive()) return true;
        // The adapter filters what it already holds straight away. mQuery is set next, so the
        // isInSearchMode checks below see the new text.
        mAdapter.filter(newText);
        mQuery = newText;
        SearchForEntitiesJob.scheduleJobIfRequired(-1, mQuery);
        ((KnowledgeEntitiesAdapter) mAdapter).setShowFolderName(isInSearchMode());
        // Entering search mode restarts both search loaders. Leaving it kills them so late search
        // results can't replace the browse list, and updateLoaders then falls through to the base
        // loaders.
        if (isInSearchMode()) {
            restartLoaders();
        } else {
            killOldLoader(LOADER_ID_SEARCH_FOLDER);
            killOldLoader(LOADER_ID_SEARCH_ITEMS);
            updateLoaders();
        }
        return true;
    }

    protected void restartLoaders() {
        Bundle bundle = getSortAndFilterBundle();
        // Kills the base browse loaders so only the search results reach onLoadFinished.
        killOldLoader(0);
        killOldLoader(1);
        getLoaderManager().restartLoader(LOADER_ID_SEARCH_FOLDER, bundle, this);
        getLoaderManager().restartLoader(LOADER_ID_SEARCH_ITEMS, bundle, this);
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int id, Bundle args) {
        // The base class gets the first chance and returns a non-null loader for its own ids; only
        // ids it doesn't handle reach the switch.
        AbsKnowledgeBaseEntitiesLoader loader = super.onCreateLoader(id, args);
        if (loader != null) {
            return loader;
        }
        switch (id) {
            case LOADER_ID_SEARCH_FOLDER:
                loader = new KnowledgeSearchAllFoldersEntitiesLoader(getActivity());
                break;
            case LOADER_ID_SEARCH_ITEMS:
                loader = new KnowledgeSearchAllItemsEntitiesLoader(getActivity());
                break;
        }
        updateLoaderArg(args, loader);
        return loader;
    }

    @Override
    protected void initLoaders() {
        // initLoader keeps a loader that already exists for the id, whereas updateLoaders restarts
        // it with a fresh sort and filter bundle.
        if (isInSearchMode()) {
            getLoaderManager().initLoader(LOADER_ID_SEARCH_ITEMS, getSortAndFilterBundle(), this);
            getLoaderManager().initLoader(LOADER_ID_SEARCH_FOLDER, getSortAndFilterBundle(), this);
        } else {
            super.initLoaders();
        }
    }

    @Override
    protected void updateLoaders() {
        Bundle bundle = getSortAndFilterBundle();
        if (isInSearchMode()) {
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_ITEMS, bundle, this);
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_FOLDER, bundle, this);
        } else {
            super.updateLoaders();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader, List<KnowledgeBaseEntityDB> data) {
        // In search mode each loader reports separately, so the latest result from each is cached
        // and the two are combined; e.g. folders [A, B] and items [x] give [A, B, x]. Results from
        // any other loader id are dropped in this mode.
        if (isInSearchMode()) {
            switch (loader.getId()) {
                case LOADER_ID_SEARCH_FOLDER:
                    mFolderList = data;
                    break;
                case LOADER_ID_SEARCH_ITEMS:
                    mItemList = data;
                    break;
                default:
                    return;
            }
            // Builds a new list instead of appending to data, so the loader's own result list is
            // left unchanged.
            data = new ArrayList<>();
            data.addAll(mFolderList);
            data.addAll(mItemList);
        }
        // In browse mode the loader's data passes through unchanged.
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the action bar on each resume, so the title and options match this screen.
        invalidateActionbar();
    }

    @Override
    protected String getKnowledgeScreenType() {
        return KnowledgeRootFragment.TAG;
    }


    @Override
    protected boolean shouldShowBackButton() {
        // As the root of the tab, the screen has nothing to navigate back to.
        return false;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.tab_bar_knowledge);
    }

    @Override
    protected boolean shouldShowEmptyContentSubtitle() {
        return false;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "KnowledgeScreen";
    }
}
