/*
 * Shows the root level of the knowledge base for picking a folder, using the same browse and
 * search switch as the root tab. When not searching, sync fetches only the root folders. In search
 * mode, folder and item loaders report separately and onLoadFinished merges them with folders
 * first. Each click first loads the full entity: a folder opens the next picker level through the
 * navigation manager, and anything else opens as an item, with any error passed to the click
 * helper. The adapter is set up without favorites checkboxes.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType;
import com.talsatra.baseclient.knowledge.model.enums.sort.EKnowledgeSortType;
import com.talsatra.baseclient.knowledge.model.job.GetAllFoldersOfRootFolderJob;
import com.talsatra.baseclient.knowledge.model.job.SearchForEntitiesJob;
import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllFoldersEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllItemsEntitiesLoader;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.managers.PersistenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Root fragment for picking a knowledge folder.
 * holds search button, sort and filters.
 */
public class KnowledgeRootPickerFragment extends ToolbarKnowledgeBaseListFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    /**
     * Holds the same string as KnowledgeRootFragment.TAG; it is also used as the log tag in
     * onResume.
     */
    public static final String TAG = "KnowledgeRootFragment";
    /**
     * Ids 2 and 3 stay apart from the base loader ids 0 and 1, which are killed when searching
     * starts.
     */
    private static final int LOADER_ID_SEARCH_ITEMS = 2;
    private static final int LOADER_ID_SEARCH_FOLDER = 3;
    private static final EKnowledgeSortType[] SORT_TYPE_LIST = new EKnowledgeSortType[]{
            EKnowledgeSortType.VIEW,
            EKnowledgeSortType.NAME,
            EKnowledgeSortType.UPDATED};
    /**
     * Static and shared by every picker instance, separate from the root tab's list; getFilterList
     * may remove OFFLINE from it.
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
        // Removing OFFLINE when it isn't in the list does nothing, so this is safe to repeat on
        // every call.
        if (!PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration().getSupportOffline()) {
            FILTER_TYPE_LIST.remove(EKnowledgeFilterType.OFFLINE);
        }
        // Copies the list into a new array so callers can't change the shared list.
        return FILTER_TYPE_LIST.toArray(new EKnowledgeFilterType[FILTER_TYPE_LIST.size()]);
    }

    public static Fragment newInstance() {
        return new KnowledgeRootPickerFragment();
    }

    public static Fragment newInstance(String searchKey, String sortType, ArrayList<String> filterList) {
        KnowledgeRootPickerFragment fragment = new KnowledgeRootPickerFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_SEARCH_KEY, searchKey);
        args.putString(ARG_SORT_TYPE, sortType);
        args.putStringArrayList(ARG_FILTER_TYPE, filterList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void syncData() {
        // Base sync first; outside search mode only root folders are fetched, which suits a folder
        // picker.
        super.syncData();
        if (isInSearchMode()) {
            SearchForEntitiesJob.scheduleJobIfRequired(0, mQuery);
        } else {
            GetAllFoldersOfRootFolderJob.scheduleJob();
        }
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        return new KnowledgeEntitiesAdapter(this, this);
    }

    @Override
    public void onAttach(Context context) {
        // The cast needs mAdapter to already exist after super.onAttach and to come from
        // createAdapter above.
        super.onAttach(context);
        ((KnowledgeEntitiesAdapter)mAdapter).setShowFavoritesCheckBox(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume: ");
        // Rebuilds the action bar so the picker title and options show after a resume.
        invalidateActionbar();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // A detached fragment ignores the change but still reports the event as handled.
        if (!isFragmentIsAlive()) return true;
        mAdapter.filter(newText);
        // mQuery is updated before the isInSearchMode checks below, so they reflect the new text.
        mQuery = newText;
        SearchForEntitiesJob.scheduleJobIfRequired(-1, mQuery);
        // The bundle is built up front but only used in the search branch.
        Bundle bundle = getSortAndFilterBundle();
        ((KnowledgeEntitiesAdapter) mAdapter).setShowFolderName(isInSearchMode());
        if (isInSearchMode()) {
            // Kills the base browse loaders before restarting the search loaders, so only search
            // results reach onLoadFinished.
            killOldLoader(0);
            killOldLoader(1);
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_FOLDER, bundle, this);
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_ITEMS, bundle, this);
        } else {
            // Kills the search loaders so late results can't overwrite the browse list;
            // updateLoaders then runs the base path.
            killOldLoader(LOADER_ID_SEARCH_FOLDER);
            killOldLoader(LOADER_ID_SEARCH_ITEMS);
            updateLoaders();
        }
        return true;
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int id, Bundle args) {
        // Base-class ids are built by the superclass; only the search ids fall through to the
        // switch.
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
        // initLoader reuses an existing loader for the same id instead of starting a new query.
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
        // Caches the latest folders or items and merges them with folders first, e.g. [F1] plus
        // [i1, i2] gives [F1, i1, i2]; in search mode any other loader id is dropped.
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
            // A new list keeps each loader's own result list unchanged.
            data = new ArrayList<>();
            data.addAll(mFolderList);
            data.addAll(mItemList);
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    public void onItemClick(KnowledgeBaseEntityDB item, Integer position) {
        // Loads the full entity first and decides in the callback. A "FOLDER" type moves the
        // picker into that folder; any other type opens as an item, and the returned error string
        // goes to the click helper.
        mDbManager.getFullDetailedItemById(item, position, (knowledgeEntity) -> {
            switch (knowledgeEntity.getType()) {
                case "FOLDER":
                    mBaseFragmentNavigationManager.onKnowledgeFolderPickerItemClicked(this,
                            knowledgeEntity, getKnowledgeContainer(), forceBackNavigation());
                    break;
                default:
                    String error = KnowledgeUtil.openKnowledgeItem(getActivity(), mFragmentEventListener, knowledgeEntity);
                    mClickProcessHelper.handleOpenKnowledgeItemError(error, knowledgeEntity);
                    break;
            }
        });
    }

    @Override
    protected String getKnowledgeScreenType() {
        // Reports the root tab's screen type, not a picker-specific one.
        return KnowledgeRootFragment.TAG;
    }

    @Override
    protected String getActionBarTitle() {
        return getString(R.string.select_folder);
    }

    @Override
    protected boolean shouldShowEmptyContentSubtitle() {
        // The empty-list subtitle shows only to users with knowledge editor permissions. The
        // common KnowledgeUtil is fully qualified because the imported name refers to the
        // client-side class.
        return com.talsatra.common.utils.KnowledgeUtil.hasKnowledgeEditorPermissions();
    }

    @Override
    protected String getAnalyticsCategory() {
        return "KnowledgeScreen";
    }

}
