/*
 * Shows the contents of one knowledge folder in a toolbar list screen, built on the shared list
 * base class. Browsing uses the base class's loaders. When a search query is active, two search
 * loaders run instead, one for folders and one for items, and their results are merged with
 * folders first. Background jobs keep the folder synced, and upload progress broadcasts update the
 * matching rows while the fragment is started. The view also hosts an active-session banner and a
 * minimized-call view, both driven by application-wide LiveData. An optional highlight item id in
 * the arguments makes the list scroll to that item once, after data arrives.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType;
import com.talsatra.baseclient.knowledge.model.enums.sort.EKnowledgeSortType;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfContainersInFolderJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfFolderJob;
import com.talsatra.baseclient.knowledge.model.job.SearchForEntitiesJob;
import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllFoldersEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllItemsEntitiesLoader;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.s3uploader.S3UploadEventReceiver;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallListener;
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallMiniView;
import com.renvevex.lime.hlsdk.core.ui.session_banner.ActiveSessionBanner;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class ToolbarKnowledgeFolderFragment extends ToolbarKnowledgeBaseListFragment implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    /**
     * Both the tag and the argument keys below are built from KnowledgeFolderFragment's simple
     * name, not from this class's name.
     */
    private static final String LOG_TAG = KnowledgeFolderFragment.class.getSimpleName();

    /**
     * IDs of the two search-mode loaders. They must not clash with the IDs 0 and 1 that are killed
     * when search starts.
     */
    private static final int LOADER_ID_SEARCH_ITEMS = 2;
    private static final int LOADER_ID_SEARCH_FOLDER = 3;

    protected static final String ARG_KNOWLEDGE_ENTITY = KnowledgeFolderFragment.class.getSimpleName() + ".ARG_KNOWLEDGE_ENTITY";
    protected static final String ARG_HIGHLIGHT_ITEM_ID = KnowledgeFolderFragment.class.getSimpleName() + ".ARG_HIGHLIGHT_ITEM_ID";
    private static final EKnowledgeSortType[] SORT_TYPE_LIST = EKnowledgeSortType.values();
    /**
     * Holds the entity-type filter group followed by OFFLINE and PRIVATE, in that order. It is
     * shared and static, so getFilterList copies it before removing anything.
     */
    private static final List<EKnowledgeFilterType> FILTER_TYPE_LIST = new ArrayList<EKnowledgeFilterType>(EKnowledgeFilterType.getEntityTypeFilterGroup()) {{
        add(EKnowledgeFilterType.OFFLINE);
        add(EKnowledgeFilterType.PRIVATE);
    }};

    private S3UploadEventReceiver mS3UploadEventReceiver;
    private KnowledgeFolderEntityDB mKnowledgeFolder;
    private ActiveSessionBanner activeSessionBanner;
    private OngoingCallMiniView minimizedCallView;

    @Override
    protected EKnowledgeSortType[] getSortList() {
        return SORT_TYPE_LIST;
    }

    @Override
    protected EKnowledgeFilterType[] getFilterList() {
        // The copy keeps FILTER_TYPE_LIST whole. Without it, one call with offline unsupported
        // would drop OFFLINE for every later call.
        List<EKnowledgeFilterType> filterTypes = new ArrayList<>(FILTER_TYPE_LIST);
        if (!PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration().getSupportOffline()) {
            filterTypes.remove(EKnowledgeFilterType.OFFLINE);
        }
        return filterTypes.toArray(new EKnowledgeFilterType[filterTypes.size()]);
    }

    public static Fragment newInstance(KnowledgeFolderEntityDB knowledgeFolder, boolean withBackNavigation) {
        // A highlight id of -1 means no highlight, because findHighlightItem only acts on ids
        // above 0.
        return newInstance(knowledgeFolder, withBackNavigation, -1);
    }

    public static Fragment newInstance(KnowledgeFolderEntityDB knowledgeFolder, boolean withBackNavigation, int highlightItemId) {
        return newInstance(knowledgeFolder, null, null, null, withBackNavigation, highlightItemId);
    }

    public static Fragment newInstance(KnowledgeFolderEntityDB knowledgeFolder, String searchKey, String sortType, ArrayList<String> filterTypes, boolean withBackNavigation, int highlightItemId) {
        ToolbarKnowledgeFolderFragment fragment = new ToolbarKnowledgeFolderFragment();
        // Sort, filter and search values are null here, so the base class's argument bundle gets
        // none of them.
        Bundle args = getArguments(knowledgeFolder, searchKey, sortType, filterTypes, withBackNavigation);
        args.putInt(ARG_HIGHLIGHT_ITEM_ID, highlightItemId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void syncData() {
        super.syncData();
        // mKnowledgeFolder comes from parseArgs. It must be set before a sync runs.
        Integer folderId = mKnowledgeFolder.getItemId();
        if (isInSearchMode()) {
            // In search mode only a folder-scoped search job is scheduled. Otherwise both the
            // folder's own entities and the entities of the containers inside it are fetched.
            SearchForEntitiesJob.scheduleJobIfRequired(folderId, mQuery);
        } else {
            GetAllEntitiesOfFolderJob.scheduleJob(folderId);
            GetAllEntitiesOfContainersInFolderJob.scheduleJob(folderId);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // A new receiver is created on every start and unregistered in onStop, so progress updates
        // arrive only while the fragment is started.
        initS3Receiver();
    }

    private void initS3Receiver() {
        mS3UploadEventReceiver = new S3UploadEventReceiver() {
            @Override
            public void onError(String key, String path) {
                Log.e(LOG_TAG, "onError(): " + key + " path " + path);
            }

            @Override
            public void onProgress(String key, String path, int progress) {
                ((KnowledgeEntitiesAdapter) mAdapter).notifyItemProgress(key, progress);
            }

            @Override
            public void onMultipleUploadCompleted() {
            }

            @Override
            public void onSingleUploadCompleted(String key, String path, String url) {
            }
        };
        LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext()).registerReceiver(mS3UploadEventReceiver, S3UploadEventReceiver.getIntentFilter());
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext()).unregisterReceiver(mS3UploadEventReceiver);
    }

    @Override
    public void onAttach(Context context) {
        // Runs before super.onAttach so that mKnowledgeFolder is already set when the base class's
        // attach logic runs.
        parseArgs();
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Parses the arguments again, refreshing mKnowledgeFolder from the arguments after the
        // view exists.
        parseArgs();
        activeSessionBanner = view.findViewById(R.id.active_session_banner);
        minimizedCallView = view.findViewById(R.id.minimized_call_view);
        activeSessionBanner.setSessionRequestedListener(session -> {
            // Joins the tapped session only while the network is reported available. Otherwise it
            // just shows a toast.
            if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                BaseTalsaTraApplication.getInstance().getHLActiveSessionHandler().onSessionJoin(requireContext(), session);
            } else {
                Toaster.show(R.string.network_unavailable_action);
            }
        });
        minimizedCallView.setOngoingCallListener(new OngoingCallListener() {
            @Override
            public void onMaximizeCall() {
                BaseTalsaTraApplication.getInstance().getCallViewHolder().returnToActiveCall();
            }

            @Override
            public void onEndCall() {
                BaseTalsaTraApplication.getInstance().getCallViewHolder().endActiveCall(requireActivity());
            }
        });
        observeState();
    }

    private void observeState() {
        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are added again with the next view.
        BaseTalsaTraApplication.getInstance().getHLActiveSessionHandler().getSessionsData().observe(getViewLifecycleOwner(), bannerSessions -> activeSessionBanner.setSessions(bannerSessions));
        BaseTalsaTraApplication.getInstance().getCallViewHolder().getMinimizedCall().observe(getViewLifecycleOwner(), info -> {
            // A null call info clears the minimized view, which is how it is told no call is
            // minimized.
            if (info == null) {
                minimizedCallView.setCallInfo(null, null);
            } else {
                minimizedCallView.setCallInfo(info.getMiniView(), info.getCallTitle());
            }
        });
    }

    /**
     * Leaves mKnowledgeFolder unchanged when there are no arguments.
     */
    protected void parseArgs() {
        if (getArguments() != null) {
            mKnowledgeFolder = getArguments().getParcelable(ARG_KNOWLEDGE_ENTITY);
        }
    }

    @Override
    protected void onNewData(List<KnowledgeBaseEntityDB> data) {
        super.onNewData(data);
        // The action bar shows the folder name and item count, so it is refreshed only when a
        // folder is known.
        if (mKnowledgeFolder != null) {
            invalidateActionbar();
        }
        // Debounces the highlight search. For example, two data deliveries 100 ms apart cancel the
        // first post, so the lookup runs once, 300 ms after the second.
        mHandler.removeCallbacks(findHighlightItem);
        mHandler.postDelayed(findHighlightItem, 300);
    }

    @Override
    public void invalidateActionbar() {
        // Skips the refresh while the fragment is not alive or not visible.
        if (isFragmentIsAlive() && isCurrentlyVisible()) {
            super.invalidateActionbar();
        }
    }

    private boolean isCurrentlyVisible() {
        return isVisible();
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

        // The adapter is filtered at once for instant feedback, while the search job and loaders
        // fetch fuller results.
        mAdapter.filter(query);
        mQuery = query;
        Integer folderId = mKnowledgeFolder.getItemId();
        SearchForEntitiesJob.scheduleJobIfRequired(folderId, query);
        ((KnowledgeEntitiesAdapter) mAdapter).setShowFolderName(isInSearchMode());
        Bundle args = getSortAndFilterBundle();
        if (isInSearchMode()) {
            // Entering search destroys loaders 0 and 1 and restarts both search loaders. Leaving
            // it destroys the search loaders and lets updateLoaders restore the browse loaders.
            killOldLoader(0);
            killOldLoader(1);
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_FOLDER, args, this);
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_ITEMS, args, this);
        } else {
            killOldLoader(LOADER_ID_SEARCH_FOLDER);
            killOldLoader(LOADER_ID_SEARCH_ITEMS);
            updateLoaders();
        }
        return true;
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int loaderId, Bundle args) {
        AbsKnowledgeBaseEntitiesLoader mKnowledgeBaseEntitiesLoader = super.onCreateLoader(loaderId, args);
        // The base class handles its own loader IDs first. Only IDs 2 and 3 are created here.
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
        if (isInSearchMode()) {
            // Search mode starts the two search loaders in place of the base loaders, for example
            // when a fragment is restored with a query.
            getLoaderManager().initLoader(LOADER_ID_SEARCH_ITEMS, getSortAndFilterBundle(), this);
            getLoaderManager().initLoader(LOADER_ID_SEARCH_FOLDER, getSortAndFilterBundle(), this);
        } else {
            super.initLoaders();
        }
    }

    @Override
    protected void updateLoaders() {
        Bundle param = getSortAndFilterBundle();
        // Restarts whichever loader set matches the current mode with the current sort and filter
        // bundle.
        if (isInSearchMode()) {
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_ITEMS, param, this);
            getLoaderManager().restartLoader(LOADER_ID_SEARCH_FOLDER, param, this);
        } else {
            super.updateLoaders();
        }
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader, List<KnowledgeBaseEntityDB> data) {
        // In search mode, each search loader's latest result is cached in its own field, and the
        // adapter receives the two merged. For example, folders [F1] and items [I1, I2] give [F1,
        // I1, I2]. Results from any other loader ID are dropped while searching.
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

    private String getFolderName() {
        // Returns an empty title rather than null when no folder is set.
        return mKnowledgeFolder == null ? "" : mKnowledgeFolder.getName();
    }

    @Override
    protected int getFolderId() {
        return mKnowledgeFolder.getItemId();
    }

    @Override
    protected String getKnowledgeScreenType() {
        return "KnowledgeFolderFragment";
    }

    @Override
    protected String getActionBarTitle() {
        return getFolderName();
    }

    @Override
    protected CharSequence getActionBarSubtitle() {
        return getFolderItemCount();
    }

    @Override
    protected String getAnalyticsCategory() {
        return "KnowledgeItemsList Screen";
    }

    @Override
    public boolean onBackPressed() {
        // Pops this fragment only when it was created with back navigation. Returning false leaves
        // the back press to the caller.
        if (isWithBackNavigation()) {
            mBaseFragmentNavigationManager.popBackStack(this);
            return true;
        }
        return false;
    }

    public KnowledgeFolderEntityDB getKnowledgeFolder() {
        return mKnowledgeFolder;
    }

    @Override
    protected boolean shouldShowEmptyContentSubtitle() {
        // The empty-content subtitle appears only for folders that KnowledgeUtil reports as
        // editable.
        return KnowledgeUtil.isKnowledgeContainerEditable(mKnowledgeFolder);
    }

    /**
     * Runs on mHandler after new data arrives. It scans mData for the highlight id, marks the
     * matching row in the adapter and scrolls to its position. It then writes -1 back into the
     * arguments so later data loads do not scroll again.
     */
    private final Runnable findHighlightItem = () -> {
        int highlightItemId = getArguments().getInt(ARG_HIGHLIGHT_ITEM_ID, -1);
        if (highlightItemId > 0) {
            for (int i = 0; i < mData.size(); i++) {
                KnowledgeBaseEntityDB itemDB = mData.get(i);
                if (itemDB.getItemId() == highlightItemId) {
                    Timber.d("Highlighted item found: %s", itemDB);
                    if (mAdapter instanceof KnowledgeEntitiesAdapter) {
                        ((KnowledgeEntitiesAdapter)mAdapter).setHighlightItemId(highlightItemId);
                    }
                    mRecyclerView.scrollToPosition(i);
                    getArguments().putInt(ARG_HIGHLIGHT_ITEM_ID, -1);
                    break;
                }
            }
        }
    };
}
