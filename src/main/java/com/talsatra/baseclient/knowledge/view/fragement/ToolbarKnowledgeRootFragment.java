/*
 * Shows the top level of the knowledge base in a toolbar list screen, built on the same base class
 * as the folder screen. Browsing uses the base class's loaders and a root-folder sync job. A
 * search query switches to two search loaders, one for folders and one for items, whose results
 * are merged with folders first. The title is the branded app name, and the sort choices are
 * limited to view, name and updated.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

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
import com.talsatra.common.utils.BrandingManager;

import java.util.ArrayList;
import java.util.List;

public class ToolbarKnowledgeRootFragment extends ToolbarKnowledgeBaseListFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    private static final EKnowledgeSortType[] SORT_TYPE_LIST = {EKnowledgeSortType.VIEW, EKnowledgeSortType.NAME, EKnowledgeSortType.UPDATED};
    /**
     * Holds only PRIVATE. getFilterList removes OFFLINE from this shared list in place, which
     * leaves it unchanged, so the returned filters are always just PRIVATE.
     */
    private static final ArrayList<EKnowledgeFilterType> FILTER_TYPE_LIST = new ArrayList<EKnowledgeFilterType>(){{
        add(EKnowledgeFilterType.PRIVATE);
    }};
    public static final String TAG = "KnowledgeRootFragment";
    private static final int LOADER_ID_SEARCH_FOLDER = 3;
    protected static final int LOADER_ID_SEARCH_ITEMS = 2;

    @Override
    protected EKnowledgeSortType[] getSortList() {
        return SORT_TYPE_LIST;
    }

    @Override
    protected EKnowledgeFilterType[] getFilterList() {
        if (!PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration().getSupportOffline()) {
            FILTER_TYPE_LIST.remove(EKnowledgeFilterType.OFFLINE);
        }
        return FILTER_TYPE_LIST.toArray(new EKnowledgeFilterType[FILTER_TYPE_LIST.size()]);
    }

    /**
     * Without arguments the screen starts with no query, sort or filter preset.
     */
    public static Fragment newInstance() {
        return new ToolbarKnowledgeRootFragment();
    }

    public static Fragment newInstance(String searchKey, String sortType, ArrayList<String> filterList) {
        ToolbarKnowledgeRootFragment fragment = new ToolbarKnowledgeRootFragment();
        Bundle args = new Bundle();
        // The values are stored under the base class's argument keys, to be read back from there.
        args.putSerializable(ARG_SEARCH_KEY, searchKey);
        args.putString(ARG_SORT_TYPE, sortType);
        args.putStringArrayList(ARG_FILTER_TYPE, filterList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void syncData() {
        super.syncData();
        runKnowledgeSyncJob();
    }

    /**
     * In search mode the query is run as a search job. Otherwise the whole root folder is fetched.
     */
    protected void runKnowledgeSyncJob() {
        if (isInSearchMode()) {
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
    public boolean onQueryTextChange(String query) {
        if (!isFragmentIsAlive()) {
            return true;
        }

        mAdapter.filter(query);
        mQuery = query;
        // Schedules the search job for this query, passing -1 here where syncData passes 0.
        SearchForEntitiesJob.scheduleJobIfRequired(-1, query);
        ((KnowledgeEntitiesAdapter)mAdapter).setShowFolderName(isInSearchMode());
        if (isInSearchMode()) {
            restartLoaders();
        } else {
            killOldLoader(LOADER_ID_SEARCH_FOLDER);
            killOldLoader(LOADER_ID_SEARCH_ITEMS);
            updateLoaders();
        }
        return true;
    }

    /**
     * Destroys loaders 0 and 1 first, then restarts both search loaders with the same sort and
     * filter bundle.
     */
    protected void restartLoaders() {
        Bundle args = getSortAndFilterBundle();
        killOldLoader(0);
        killOldLoader(1);
        getLoaderManager().restartLoader(LOADER_ID_SEARCH_FOLDER, args, this);
        getLoaderManager().restartLoader(LOADER_ID_SEARCH_ITEMS, args, this);
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int loaderId, Bundle args) {
        AbsKnowledgeBaseEntitiesLoader mKnowledgeBaseEntitiesLoader = super.onCreateLoader(loaderId, args);
        // Base loader IDs are served by the base class. Only the two search IDs are created here.
        if (mKnowledgeBaseEntitiesLoader != null) return mKnowledgeBaseEntitiesLoader;

        switch (loaderId) {
            case LOADER_ID_SEARCH_ITEMS:
                mKnowledgeBaseEntitiesLoader = new KnowledgeSearchAllItemsEntitiesLoader(getActivity());
                break;

            case LOADER_ID_SEARCH_FOLDER:
                mKnowledgeBaseEntitiesLoader = new KnowledgeSearchAllFoldersEntitiesLoader(getActivity());
                break;

        }
        updateLoaderArg(args, mKnowledgeBaseEntitiesLoader);
        return mKnowledgeBaseEntitiesLoader;
    }

    @Override
    protected void initLoaders() {
        // When the fragment starts in search mode, for example with a preset search key, the
        // search loaders are started instead of the base ones.
        if (isInSearchMode()) {
            getLoaderManager().initLoader(LOADER_ID_SEARCH_ITEMS, getSortAndFilterBundle(), this);
            getLoaderManager().initLoader(LOADER_ID_SEARCH_FOLDER, getSortAndFilterBundle(), this);
        } else {
            super.initLoaders();
        }
    }

    @Override
    protected void updateLoaders() {
        Bundle param = getSortAndFilterBundle();
        if (isInSearchMode()) {
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_ITEMS, param, this);
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_FOLDER, param, this);
        } else {
            super.updateLoaders();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader, List<KnowledgeBaseEntityDB> data) {
        // Each search loader caches its result in its own field. Every delivery rebuilds the list
        // as cached folders followed by cached items, and results from other loaders are ignored
        // while searching.
        if (isInSearchMode()) {
            switch (loader.getId()) {
                case LOADER_ID_SEARCH_ITEMS:
                    mItemList = data;
                    break;

                case LOADER_ID_SEARCH_FOLDER:
                    mFolderList = data;
                    break;

                default:
                    return;
            }
            data = new ArrayList<>();
            data.addAll(mFolderList);
            data.addAll(mItemList);
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    protected String getKnowledgeScreenType() {
        return TAG;
    }

    @Override
    protected String getActionBarTitle() {
        return BrandingManager.getInstance().getAppName();
    }

    @Override
    protected String getAnalyticsCategory() {
        return "KnowledgeScreen";
    }

    @Override
    protected boolean shouldShowEmptyContentSubtitle() {
        // The root screen never shows the empty-content subtitle.
        return false;
    }

}
