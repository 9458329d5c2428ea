/*
 * Shows one level of the knowledge base as a list, with folders first and then other entities. Two
 * loaders share one set of sort, filter and search arguments; each result is stored in its own
 * list, and the merged list goes to the superclass for display. Selection state is a list of
 * picked entities plus a running folder count. The contextual action mode and the per-row popup
 * menu both act on that state. A multi-select action on snippets or procedures first schedules a
 * background job, waits behind a progress dialog, and finishes in handleJobBroadcast when the
 * job-ended broadcast arrives. Subclasses supply the filter and sort choices and the screen type,
 * and can return a positive folder id to scope the loaders and the sync error handling.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringDef;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.BaseKnowledgeActionBarFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.ActionModeListener;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.knowledge.IUpdateSelectionModeListener;
import com.talsatra.baseclient.knowledge.interfaces.IOnMultiSelectionListener;
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType;
import com.talsatra.baseclient.knowledge.model.enums.sort.EKnowledgeSortType;
import com.talsatra.baseclient.knowledge.model.job.DeleteKnowledgeEntitiesJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfContainersJob;
import com.talsatra.baseclient.knowledge.model.job.GetAllEntitiesOfSnippetJob;
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob;
import com.talsatra.baseclient.knowledge.model.job.SyncParentFolderAndScheduleContainersJob;
import com.talsatra.baseclient.knowledge.model.loader.KnowledgeEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.baseclient.knowledge.view.fragement.dialog.FilterByDialogFragment;
import com.talsatra.baseclient.knowledge.view.fragement.dialog.SortByDialogFragment;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeGetEntitiesProgressHelper;
import com.talsatra.baseclient.views.decorators.VerticalSpaceItemDecoration;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseUriEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeCustomFieldsEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeSnippetEntityDB;
import com.talsatra.common.entities.configuration.KnowledgeConfiguration;
import com.talsatra.common.knowledge.offline.manager.KnowledgeOfflineManager;
import com.talsatra.common.managers.FBStateManager;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.managers.ProgressDialogManagerFactory;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.AndroidUtils;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.KnowledgeUtil;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.ViewUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Base for the concrete knowledge list screens. It acts as the listener for the sort and filter
 * dialogs, the filter bar clicks and the adapter's multi-selection callbacks, so each of those
 * routes back into the shared sort, filter and selection fields below.
 */
public abstract class KnowledgeBaseListFragment extends KnowledgeBaseEntityDBFragment
        implements SortByDialogFragment.OnSortBySelectedListener, FilterByDialogFragment.OnFilterBySelectedListener, View.OnClickListener, IOnMultiSelectionListener {
    static {
        // Runs once, when the class is initialised. The field is static and declared in a
        // supertype, so this value replaces the one seen by every class that reads that field.
        REQUIRED_PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static final String PROCEDURE_START_ARG_ITEM = "startProcedure";                                  // Bundle argument of the procedure in which you want to start.
    public static final String SNIPPET_PROGRESS_ARG_SNIPPET_ITEM = "snippetItem";                            // Bundle argument of the snippet we click on to forward.
    public static final String PROCEDURE_PROGRESS_ARG_ITEM = "procedureItem";                                // Bundle argument of the procedure we click on open the snippet and open the ticket with preLoadedSnippetItem.
    private static final String LOG_TAG = "KnowledgeBaseListFragment";
    /**
     * Loader ids double as the switch keys in onCreateLoader and onLoadFinished. The items loader
     * is built with a last argument of 1 and the folders loader with 0.
     */
    protected static final int LOADER_ID_ITEMS = 0;
    protected static final int LOADER_ID_FOLDERS = 1;
    /**
     * Default for a missing snippet_id in job extras, so that a missing id does not match a real
     * snippet id.
     */
    private static final int INVALID_ITEM_ID = -1;
    /**
     * Key stored in the progress dialog arguments when an offline download of a snippet or
     * procedure starts; the offline paths here store SYNC_REQUEST_FOR_OFFLINE under it.
     */
    public static final String SYNC_REQUEST_PURPOSE = "sync_request_purpose";
    public static final int SYNC_REQUEST_FOR_SHARING = 1;
    public static final int SYNC_REQUEST_FOR_OFFLINE = 2;
    /**
     * Sentinel for "no pending multi-select action". It has the same value as the default used
     * when reading ARG_MULTISELECT_TYPE from the arguments.
     */
    public static final int INVALID_MULTI_SELECT_TYPE = -1;
    /**
     * Key and marker value put into the progress dialog arguments while container entities are
     * fetched for a multi-select action. handleMultiSelectItemsIfRequired acts only when the
     * stored value equals the marker, and isProgressDialogNeedToCloseOnBack dismisses on back for
     * any positive value.
     */
    public static final String CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM = "containerItems";
    public static final int CONTAINER_ITEMS_PROGRESS_INDEX = 1;
    /**
     * isInSearchMode needs at least this many characters: a query of "ab" lists everything
     * unfiltered by search, while "abc" switches to search mode and the search empty text.
     */
    public static final int MIN_SEARCH_CHAR_COUNT = 3;

    /**
     * Limits String parameters annotated with KnowledgeScreen to the five screen names below.
     * SOURCE retention means the check is done by tooling only and nothing is kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({KnowledgeScreen.ROOT, KnowledgeScreen.FOLDER, KnowledgeScreen.SNIPPET,
            KnowledgeScreen.SCENE, KnowledgeScreen.FAVORITE})
    public @interface KnowledgeScreen {
        String ROOT = "KnowledgeRootFragment";
        String FOLDER = "KnowledgeFolderFragment";
        String SNIPPET = "SnippetFragment";
        String SCENE = "SceneFragment";
        String FAVORITE = "KnowledgeFavoriteScreen";
    }
    /**
     * The keys are prefixed with LOG_TAG, so the sort key is
     * "KnowledgeBaseListFragment.KnowledgeSortType". The same keys are used both in fragment
     * arguments and in loader argument bundles.
     */
    public static final String ARG_SORT_TYPE = LOG_TAG + ".KnowledgeSortType";
    public static final String ARG_FILTER_TYPE = LOG_TAG + ".KnowledgeFilterType";
    public static final String ARG_SEARCH_KEY = LOG_TAG + ".ARG_SEARCH_KEY";
    public static final String SELECTED_KNOWLEDGE_ITEMS = "selected_items";

    public static final int ATTACH_ITEMS_TO_TICKET_REQUEST_CODE = 2222;

    /**
     * Current sort, passed to both loaders and to the comparator used when forwarding. It starts
     * as "VIEWS" and is replaced by a non-empty sort argument or by the sort dialog.
     */
    protected String mLastSortType = "VIEWS";
    /**
     * Current filter names. An empty list hides the filter bar, and any change restarts both
     * loaders.
     */
    protected ArrayList<String> mLastSelectedFilters = new ArrayList<>();

    private ProgressBar mLoadingProgressBar;
    protected TextView mFilterByTextView;
    private View mFilterByView;
    /**
     * Raw search text. It goes to the loaders and to the adapter filter whatever its length, but
     * it only counts as a search (empty text, progress tracking) from MIN_SEARCH_CHAR_COUNT
     * characters.
     */
    protected String mQuery;
    private View mSelectedItemsCounterView;
    private TextView mSelectedItemsCounterTv;

    private TextView mTvLoading;
    private View mEmptyContentWrapper;
    private TextView mEmptyContentTitle;
    private TextView mEmptyContentSubtitle;
    private ImageView mEmptyContentImage;

    protected Dialog mDisplayingDialog;


    /**
     * Menu id of the multi-select action waiting to run, or INVALID_MULTI_SELECT_TYPE. It is set
     * before any background job is scheduled so the broadcast handler knows what to finish.
     */
    protected int mMultiSelectType = INVALID_MULTI_SELECT_TYPE;
    /**
     * Latest result of each loader. Both start empty, so the first finished loader shows only its
     * own half until the other one arrives.
     */
    protected List<KnowledgeBaseEntityDB> mFolderList = new ArrayList<>();
    protected List<KnowledgeBaseEntityDB> mItemList = new ArrayList<>();
    /**
     * Filled by initShareActionMode when the action mode is created. invalidateShareActionModeType
     * reads the forward and offline entries from it directly, so the action mode must have been
     * created before that method runs.
     */
    protected HashMap<Integer, MenuItem> mMenuItemsMap = new HashMap<>();
    /**
     * Entities picked in multi-select or picker mode. mNumOfFoldersSelected must be kept in step
     * with it by every add and remove path.
     */
    private List<KnowledgeBaseEntityDB> mSelectedKnowledgeItems = new ArrayList<>();
    // Multi-Select indication members
    private TextView mSelectionCounterOnToolbar;
    protected static final String ARG_KNOWLEDGE_SELECTED_ITEMS = LOG_TAG + ".ARG_SELECTED_ITEMS";
    protected static final String ARG_KNOWLEDGE_WITH_FOLDER = LOG_TAG + ".ARG_WITH_FOLDER";
    protected static final String ARG_MULTISELECT_TYPE = LOG_TAG + ".ARG_MULTISELECT_TYPE";
    /**
     * Number of KnowledgeFolderEntityDB instances in mSelectedKnowledgeItems. Each add or remove
     * adjusts it, and setSelectedKnowledgeItems recounts it from scratch.
     */
    private int mNumOfFoldersSelected;
    private boolean mWithFolderPick;

    public boolean isWithFolderPick() {
        return mWithFolderPick;
    }

    public void setWithFolderPick(boolean withFolderPick) {
        mWithFolderPick = withFolderPick;
    }

    /**
     * @return number of folders selected in case the picker mode is folder picker or multiselect.
     */
    protected int getNumOfFoldersSelected() {
        return mNumOfFoldersSelected;
    }

    /**
     * creates arguments bundle to launch inner folder fragment.
     *
     * @param folder the folder to open
     * @return arguments bundle that can be used to launch this fragment.
     */
    protected static Bundle getArguments(KnowledgeFolderEntityDB folder, String searchKey,
                                         String sortType, ArrayList<String> filters, boolean withBackNavigation) {

        // The search key is stored with putSerializable but read back with getString in
        // onActivityCreated; that works because the stored object is a String.
        // WITH_BACK_NAVIGATION is a literal key, unlike the prefixed ones.
        Bundle b = new Bundle();
        b.putSerializable(ARG_SEARCH_KEY, searchKey);
        b.putString(ARG_SORT_TYPE, sortType);
        b.putStringArrayList(ARG_FILTER_TYPE, filters);
        b.putBoolean("WITH_BACK_NAVIGATION", withBackNavigation);
        b.putParcelable(KnowledgeFolderFragment.ARG_KNOWLEDGE_ENTITY, folder);
        return b;
    }

    /**
     * @return selected knowledge items in case the picker mode is multi-select.
     */
    public List<KnowledgeBaseEntityDB> getSelectedKnowledgeItems() {
        return mSelectedKnowledgeItems;
    }

    public boolean isSelectedItems() {
        return !mSelectedKnowledgeItems.isEmpty();
    }

    /**
     * Sets the selected knowledge items and recounts the selected folders.
     *
     * @param selectedKnowledgeItems List<KnowledgeBaseEntityDB>
     */
    public void setSelectedKnowledgeItems(List<KnowledgeBaseEntityDB> selectedKnowledgeItems) {
        // Keeps the caller's list object itself, so later adds and removes on the selection also
        // change the caller's list.
        mSelectedKnowledgeItems = selectedKnowledgeItems;
        calcNumOfFoldersSelected(selectedKnowledgeItems);
    }

    private void calcNumOfFoldersSelected(List<KnowledgeBaseEntityDB> selectedKnowledgeItems) {
        // Reset before counting, so repeated calls do not add up. For [folder, snippet, folder]
        // the result is 2.
        mNumOfFoldersSelected = 0;
        for (KnowledgeBaseEntityDB item : selectedKnowledgeItems) {
            if (item instanceof KnowledgeFolderEntityDB) {
                mNumOfFoldersSelected++;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // putParcelableArrayList accepts only an ArrayList. Other List types, such as the subList
        // view made in onCreateActionMode, are copied first, and the field then points at the
        // copy. The unchecked cast relies on the entities being Parcelable.
        if (mSelectedKnowledgeItems != null) {
            if (!(mSelectedKnowledgeItems instanceof ArrayList<?>)) {
                mSelectedKnowledgeItems = new ArrayList<>(mSelectedKnowledgeItems);
            }
            outState.putParcelableArrayList(SELECTED_KNOWLEDGE_ITEMS, (ArrayList<? extends Parcelable>) mSelectedKnowledgeItems);
        }
    }

    @Override
    protected RecyclerView.ItemDecoration getDivider() {
        return new VerticalSpaceItemDecoration(getResources().getDimensionPixelSize(R.dimen.knowledge_items_space));
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.fragment_knowledge_folder_list;
    }

    @Override
    protected int getSwipeRefreshId() {
        return R.id.swipe_refresh_layout;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.tools_recycler_view;
    }

    /**
     * Fills the empty state from the overridable getters. The subtitle already depends on search
     * mode at the moment the view is created.
     */
    private void setEmptyContentView() {
        mEmptyContentTitle.setText(getEmptyTitle());
        mEmptyContentSubtitle.setText(getNoItemSubtitleText());
        mEmptyContentImage.setImageDrawable(getResources().getDrawable(getEmptyIcon(), null));
    }

    protected String getEmptyTitle() {
        return getResources().getString(R.string.empty_knowledge_items);
    }

    protected int getEmptyIcon() {
        return R.drawable.ic_knowledge_gray;
    }

    protected String getEmptySubtitle() {
        return getString(R.string.empty_knowledge_items_sub);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass inflates getLayoutToInflate. Every view field below is looked up here, so
        // any method that touches them needs onCreateView to have run.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        mLoadingProgressBar = v.findViewById(R.id.loading_progress_bar);
        mFilterByTextView = v.findViewById(R.id.filter_by_tv);
        mFilterByView = v.findViewById(R.id.filter_by_view);
        mSelectedItemsCounterTv = v.findViewById(R.id.tv_selected_item);
        mSelectedItemsCounterView = v.findViewById(R.id.view_selected_item_counter);
        mFilterByView.setOnClickListener(this);
        mTvLoading = v.findViewById(R.id.empty_view);
        mEmptyContentWrapper = v.findViewById(R.id.knowledge_empty_item_views_wrapper);
        mEmptyContentTitle = v.findViewById(R.id.empty_view_title);
        mEmptyContentSubtitle = v.findViewById(R.id.empty_view_subtitle);
        mEmptyContentImage = v.findViewById(R.id.empty_view_icon);

        // Fill the empty state first. Then show the filter bar for any filters already set, and
        // start in the "loading" state (loading text shown, empty content hidden) until
        // checkLoadingData decides.
        setEmptyContentView();
        v.findViewById(R.id.filter_by_close).setOnClickListener(this);
        invalidateFilterView(mLastSelectedFilters);
        shouldDisplayEmptyContentView(true);
        return v;
    }

    @Override
    public void onFilterBySelected(ArrayList<String> filters) {
        // Replace the filters, restart both loaders with the new arguments, then redraw the bar.
        // An empty list from onFilterByClear hides the bar.
        mLastSelectedFilters = filters;
        Log.d(LOG_TAG, filters.toString());
        updateLoaders();
        invalidateFilterView(mLastSelectedFilters);
    }

    /**
     * For ["Video", "PDF"] the joined text is "video, pdf", which is formatted into
     * R.string.filter_by_title. An empty list only hides the bar.
     */
    protected void invalidateFilterView(ArrayList<String> selectedFilters) {
        if (selectedFilters.isEmpty()) {
            showFilterView(false);
        } else {
            String joinedText = TextUtils.join(", ", selectedFilters);
            mFilterByTextView.setText(String.format(getString(R.string.filter_by_title), joinedText.toLowerCase()));
            showFilterView(true);
        }
    }

    protected void showFilterView(boolean show) {
        if (show) {
            mFilterByView.setVisibility(View.VISIBLE);
        } else {
            mFilterByView.setVisibility(View.GONE);
        }
    }

    protected abstract EKnowledgeFilterType[] getFilterList();

    protected abstract EKnowledgeSortType[] getSortList();

    protected abstract String getKnowledgeScreenType();

    public void showFilterByDialog() {
        // This fragment is passed as the callback, so the dialog's choice comes back through
        // onFilterBySelected. The current filters are passed in so the dialog can show them as
        // checked.
        BottomSheetDialogFragment dialog = FilterByDialogFragment.newInstance(getFilterList(), mLastSelectedFilters, this);
        dialog.show(getChildFragmentManager(), dialog.getTag());
    }

    @Override
    public void onClick(View v) {
        // Tapping the bar reopens the filter dialog, and its close button clears all filters.
        if (v.getId() == R.id.filter_by_view) {
            showFilterByDialog();
        } else if (v.getId() == R.id.filter_by_close) {
            onFilterByClear();
        }
    }

    protected void onFilterByClear() {
        onFilterBySelected(new ArrayList<>());
    }

    @Override
    public void onSortBySelected(String sortBy) {
        mLastSortType = sortBy;
        Log.d(LOG_TAG, sortBy);
        updateLoaders();
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int loaderId, Bundle args) {
        int folderIdValue = getFolderId();
        Integer folderId = (folderIdValue > 0 ? folderIdValue : null);

        // An unknown loader id leaves loader null; updateLoaderArg then returns early and null is
        // returned to the LoaderManager.
        AbsKnowledgeBaseEntitiesLoader loader = null;
        switch (loaderId) {
            case LOADER_ID_ITEMS:
                loader = new KnowledgeEntitiesLoader(getActivity(), folderId, 1);
                break;
            case LOADER_ID_FOLDERS:
                loader = new KnowledgeEntitiesLoader(getActivity(), folderId, 0);
                break;
        }

        updateLoaderArg(args, loader);

        return loader;
    }

    @Override
    protected void initLoaders() {
        // initLoader reuses a loader that already exists for the id and ignores the new bundle in
        // that case. Changed arguments therefore take effect through updateLoaders, which restarts
        // the loaders.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_ITEMS, getSortAndFilterBundle(), this);
        LoaderManager.getInstance(this).initLoader(LOADER_ID_FOLDERS, getSortAndFilterBundle(), this);
    }

    /**
     * Both loaders are restarted with one shared bundle so folders and items are always queried
     * with the same sort, filter and search. The liveness check skips the restart when the
     * fragment is not alive.
     */
    protected void updateLoaders() {
        if (isFragmentIsAlive()) {
            Bundle args = getSortAndFilterBundle();
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_ITEMS, args, this);
            LoaderManager.getInstance(this).restartLoader(LOADER_ID_FOLDERS, args, this);
        }
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader, List<KnowledgeBaseEntityDB> data) {
        // Each loader stores only its own slice, and the merged list is rebuilt on every finish.
        // Folders always come before items, whichever loader finished last.
        switch (loader.getId()) {
            case LOADER_ID_ITEMS:
                mItemList = data;
                break;
            case LOADER_ID_FOLDERS:
                mFolderList = data;
                break;
            default:
                // Results from any other loader id go to the superclass unchanged, and the merge
                // is skipped.
                super.onLoadFinished(loader, data);
                return;
        }

        List<KnowledgeBaseEntityDB> fullList = new ArrayList<>();
        fullList.addAll(mFolderList);
        fullList.addAll(mItemList);
        super.onLoadFinished(loader, fullList);
    }

    /**
     * Snapshot of the current sort, filters and query. updateLoaderArg reads it back under the
     * same keys when a loader is created.
     */
    protected Bundle getSortAndFilterBundle() {
        Bundle result = new Bundle();
        result.putString(ARG_SORT_TYPE, mLastSortType);
        result.putStringArrayList(ARG_FILTER_TYPE, mLastSelectedFilters);
        result.putString(ARG_SEARCH_KEY, mQuery);
        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting on every resume lets changes made on other screens, such as deletions or
        // offline flags, show up when returning.
        updateLoaders();
    }

    /**
     * Called from onCreateLoader, so a new or restarted loader is configured before it starts. The
     * bundle passed in is the one built by getSortAndFilterBundle.
     */
    protected void updateLoaderArg(Bundle args, AbsKnowledgeBaseEntitiesLoader loader) {
        if (loader == null) {
            return;
        }
        String sortArg = args.getString(ARG_SORT_TYPE);
        ArrayList<String> filterArg = args.getStringArrayList(ARG_FILTER_TYPE);
        String searchArg = args.getString(ARG_SEARCH_KEY);
        loader.updateLoaderArgs(sortArg, filterArg, searchArg);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Arguments override defaults only when present. An empty sort or search key keeps the
        // current value, and a present filter list replaces the filters and redraws the bar.
        // Because onCreateView runs earlier in the lifecycle, the bar views exist by now.
        Bundle arguments = getArguments();
        if (arguments != null) {
            String searchKey = arguments.getString(ARG_SEARCH_KEY);
            String sortType = arguments.getString(ARG_SORT_TYPE);
            if (!TextUtils.isEmpty(sortType)) {
                mLastSortType = sortType;
            }
            ArrayList<String> filters = arguments.getStringArrayList(ARG_FILTER_TYPE);
            if (filters != null) {
                mLastSelectedFilters = filters;
                invalidateFilterView(mLastSelectedFilters);
            }
            if (!TextUtils.isEmpty(searchKey)) {
                mQuery = searchKey;
            }
            // A missing value gives -1, the same as INVALID_MULTI_SELECT_TYPE, so no action is
            // pending.
            mMultiSelectType = arguments.getInt(ARG_MULTISELECT_TYPE, -1);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button records an analytics event. Unknown items go to the superclass.
        boolean handled = true;
        String analyticsEvent = null;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            analyticsEvent = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
            onNavigationBackClick();
        } else if (itemId == R.id.menu_sort_by) {
            showSortDialog();
        } else if (itemId == R.id.menu_filter_by) {
            showFilterByDialog();
        } else if (itemId == R.id.menu_favorite) {
            onFavoritesMenuItemClick();
        } else {
            handled = false;
        }

        if (analyticsEvent != null) {
            sendAnalyticsEvent(analyticsEvent);
        }

        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void showSortDialog() {
        // The current sort is passed so the dialog can preselect it, and the choice returns
        // through onSortBySelected.
        BottomSheetDialogFragment dialog = SortByDialogFragment.newInstance(getSortList(), mLastSortType, this);
        dialog.show(getChildFragmentManager(), dialog.getTag());
    }

    @Override
    protected void onNavigationBackClick() {
        super.onNavigationBackClick();
        // The keyboard is hidden in both cases. The event goes to the listener only when
        // onBackPressed did not handle it.
        boolean handledBack = onBackPressed();
        SoftKeyboardUtil.hideKeyboard(this);
        if (!handledBack) {
            mFragmentEventListener.onActionBarBackPressed();
        }
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    public void onFavoritesMenuItemClick() {
        // Pushes the favourites screen and adds it to the back stack, so back returns here.
        mBaseFragmentNavigationManager.replaceFragmentAndAddToBackStack(this, true, KnowledgeFavoriteScreen.newInstance(), "");
    }

    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB, Integer position) {
        mClickProcessHelper.onItemOfflineClick(knowledgeBaseEntityDB, position);
    }

    @Override
    public void onItemForwardClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        // Closes any open multi-select action mode before the single-item forward starts.
        forceDismissActionMode();
        super.onItemForwardClick(knowledgeBaseEntityDB);
    }

    protected void handleForwardItem(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        mClickProcessHelper.handleForwardItem(knowledgeBaseEntityDB, false);
        forceDismissActionMode();
    }

    @Override
    public void onAttachmentSelection(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        // No duplicate check: selecting the same entity twice stores it twice and counts a folder
        // twice. invalidateShareActionMode starts the action mode on the first selection.
        mSelectedKnowledgeItems.add(knowledgeBaseEntityDB);
        if (knowledgeBaseEntityDB instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected++;
        }
        invalidateShareActionMode();
    }

    /**
     * Picker variant of a selection. It updates the counter bar instead of the action mode.
     */
    public void onItemPicked(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        mSelectedKnowledgeItems.add(knowledgeBaseEntityDB);
        if (knowledgeBaseEntityDB instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected++;
        }
        handleSelectedItemsCounterAndView();
    }

    protected void shouldDisplaySelectedCounter() {
        handleSelectedItemsCounterAndView();
    }

    /**
     * An empty selection hides the counter. Exactly one item uses the singular string, and two or
     * more use the plural one, for example "2" in multi_selected_item_counter.
     */
    private void handleSelectedItemsCounterAndView() {
        if (!isSelectedItems()) {
            mSelectedItemsCounterView.setVisibility(View.GONE);
            return;
        }

        mSelectedItemsCounterView.setVisibility(View.VISIBLE);
        if (mSelectedKnowledgeItems.size() == 1) {
            mSelectedItemsCounterTv.setText(
                    String.format(getString(R.string.selected_item_counter),
                            String.valueOf(mSelectedKnowledgeItems.size())));
        } else {
            mSelectedItemsCounterTv.setText(
                    String.format(getString(R.string.multi_selected_item_counter),
                            String.valueOf(mSelectedKnowledgeItems.size())));
        }
    }

    public void onRemoveItem(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        // remove returns false when the entity was not selected, so the folder count only drops
        // for a folder that was actually removed.
        if (mSelectedKnowledgeItems.remove(knowledgeBaseEntityDB) && knowledgeBaseEntityDB instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected--;
        }
        handleSelectedItemsCounterAndView();
    }

    @Override
    public void onAttachmentDeselection(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        // The folder count drops only if the entity was actually in the selection.
        if (mSelectedKnowledgeItems.remove(knowledgeBaseEntityDB) && knowledgeBaseEntityDB instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected--;
        }
        invalidateShareActionMode();
    }

    protected boolean shouldShowOfflineMenuItem() {
        // Returns false when the organisation has no knowledge configuration or its offline
        // support flag is off.
        KnowledgeConfiguration conf = PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration();
        return conf != null && conf.getSupportOffline();
    }

    @Override
    protected boolean drawerAvailable() {
        return true;
    }

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    @Override
    protected void handleJobBroadcast(Intent intent) {
        super.handleJobBroadcast(intent);
        // Lets the helper update the progress bar for this folder and search context and return
        // the latest event. Later steps branch on that event.
        KnowledgeGetEntitiesProgressHelper.ProgressEvent lastEvent = KnowledgeGetEntitiesProgressHelper.updateProgress(
                intent, false, getFolderId(), isInSearchMode(), getSearchQuery(), mLoadingProgressBar, getRelevantJobTags()
        );

        // Each of these handlers checks its own intent action and job tag and returns when the
        // broadcast is not meant for it.
        handleForwardSnippetItemIfRequired(intent);
        handleMultiSelectItemsIfRequired(intent);
        downloadOfflineContainerItem(intent);
        handleFolderSyncError(intent);

        // The "no items" view is shown only when the current data is empty and the job reported it
        // found nothing.
        if (mData != null && mData.isEmpty() && KnowledgeGetEntitiesProgressHelper.ProgressEvent.FINISHED_EMPTY == lastEvent) {
            showNoItemsView(true);
        }
        // On start and on both finish events, checkLoadingData decides again between the loading
        // text and the empty content.
        if (KnowledgeGetEntitiesProgressHelper.ProgressEvent.FINISHED_EMPTY == lastEvent ||
                KnowledgeGetEntitiesProgressHelper.ProgressEvent.FINISHED_WITH_RESULT == lastEvent ||
                KnowledgeGetEntitiesProgressHelper.ProgressEvent.STARTED == lastEvent) {
            checkLoadingData();
        }

    }

    @Override
    protected boolean shouldIgnoreDrawerSyncState() {
        return true;
    }

    protected void startShareActionMode() {
        // The parent is told first, then the action mode starts with the knowledge menu callback.
        if (getParentFragment() instanceof ActionModeListener) {
            ((ActionModeListener) getParentFragment()).onActionModeStarted();
        }
        startActionMode(new KnowledgeActionModeCallback());
    }

    protected boolean onActionModeMenuItemClick(int menuItemId) {
        if (R.id.forward == menuItemId) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-forward");
            // The action is stored before onMultiSelectAction, because that method may only
            // schedule a job and finish the action later from the broadcast handler.
            mMultiSelectType = R.id.forward;
            onMultiSelectAction();
        } else if (R.id.menu_offline == menuItemId) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-offline");
            mMultiSelectType = R.id.menu_offline;
            onMultiSelectAction();
        } else if (R.id.menu_unoffline == menuItemId) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-unoffline");
            mMultiSelectType = R.id.menu_unoffline;
            onMultiSelectAction();
        } else if (R.id.delete_item == menuItemId) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-delete_item");
            mMultiSelectType = R.id.delete_item;
            onMultiSelectAction();
        }
        // Always returns true, so the callback closes the action mode after any click, including
        // ids not listed here.
        return true;
    }

    private void onMultiSelectAction() {
        // Only snippets and procedures need their contained entities fetched first. For [snippet
        // 5, file 9] the snippet list is [5] and the procedure list is empty.
        List<Integer> snippetIds = new ArrayList<>();
        List<Integer> procedureIds = new ArrayList<>();
        for (KnowledgeBaseEntityDB dbElement : mSelectedKnowledgeItems) {
            if (dbElement instanceof KnowledgeSnippetEntityDB) {
                snippetIds.add(dbElement.getItemId());
            }
            if (dbElement instanceof KnowledgeProcedureEntityDB) {
                procedureIds.add(dbElement.getItemId());
            }
        }
        // Check if there is an item to which we have to update before forwarding the message
        if (!snippetIds.isEmpty() || !procedureIds.isEmpty()) {
            // The container marker in the dialog arguments is what lets
            // handleMultiSelectItemsIfRequired recognise this wait when the job ends.
            Bundle args = new Bundle();
            args.putInt(CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM, CONTAINER_ITEMS_PROGRESS_INDEX);
            ProgressDialogManagerFactory.getProgressDialogManager().show(getActivity(), args);
            // Update the list of initial entities and update the procedures before the forwarding
            if (mMultiSelectType == R.id.forward && !procedureIds.isEmpty()) {
                // Forwarding with procedures uses the sync job, which takes the parent id of the
                // first selected item. Every other case fetches container entities through the
                // generic job.
                SyncParentFolderAndScheduleContainersJob.scheduleListOfProceduresSyncJob(mSelectedKnowledgeItems.get(0).getParentId(), JavaUtils.toIntArray(snippetIds), JavaUtils.toIntArray(procedureIds));
            } else {
                GetAllEntitiesOfContainersJob.scheduleJob(JavaUtils.toIntArray(snippetIds), JavaUtils.toIntArray(procedureIds));
            }
        } else {
            // With no snippets or procedures there is nothing to fetch, so the action runs at
            // once.
            multiSelectItemsByType(mMultiSelectType);
        }
    }

    public void forceDismissActionMode() {
        // Does nothing when no action mode is open.
        if (isInActionMode()) {
            closeActionMode();
        }
    }

    private void invalidateShareActionMode() {
        Log.d(LOG_TAG, "invalidateShareActionMode() ");
        // Three cases: with no action mode open, a selection change opens one; if the last item
        // was deselected, the mode closes; otherwise the counter and visible actions are
        // refreshed.
        if (isInActionMode()) {
            if (mSelectedKnowledgeItems.isEmpty()) {
                Log.d(LOG_TAG, "invalidateShareActionMode() Last selected message was deselected, closing share action mode");
                closeActionMode();
            } else {
                Log.d(LOG_TAG, "invalidateShareActionMode() Converting to appropriate mode");
                invalidateShareActionModeTypeAndCount();
            }
        } else {
            Log.d(LOG_TAG, "invalidateShareActionMode() Starting action share mode");
            startShareActionMode();
        }
    }

    private void invalidateShareActionModeTypeAndCount() {
        Log.d(LOG_TAG, "invalidateShareActionModeTypeAndCount() ");
        // mSelectionCounterOnToolbar is set in initShareActionMode, so this needs the action mode
        // to have been created.
        mSelectionCounterOnToolbar.setText(String.valueOf(mSelectedKnowledgeItems.size()));
        invalidateShareActionModeType();
    }

    protected void invalidateShareActionModeType() {
        // Forward is shown only for a selection of one kind (see
        // isForwardingPossibleForSelectedItems). The offline actions depend on organisation
        // support, and delete depends on ownership of the whole selection.
        mMenuItemsMap.get(R.id.forward).setVisible(isForwardingPossibleForSelectedItems());
        if (shouldShowOfflineMenuItem()) {
            invalidateActionModeForOffline();
        } else {
            mMenuItemsMap.get(R.id.menu_offline).setVisible(false);
            mMenuItemsMap.get(R.id.menu_unoffline).setVisible(false);
        }
        MenuItem itemToDel = mMenuItemsMap.get(R.id.delete_item);
        if (itemToDel != null) {
            itemToDel.setVisible(checkDeletionAvailability(null));
        }
    }

    /**
     * @return true if forwarding is available for the selected items, that is either all of them
     * are procedures or none of them.
     */
    protected boolean isForwardingPossibleForSelectedItems() {
        // Returns false as soon as procedures and other types are mixed. [PROCEDURE, PROCEDURE]
        // gives true, [SNIPPET, PROCEDURE] gives false, and an empty selection gives true. Type
        // names are compared ignoring case.
        boolean procedureFound = false;
        boolean nonProcedureFound = false;
        for (KnowledgeBaseEntityDB item : mSelectedKnowledgeItems) {
            if (item.getType().equalsIgnoreCase("PROCEDURE")) {
                if (nonProcedureFound) {
                    return false;
                }
                procedureFound = true;
            } else {
                if (procedureFound) {
                    return false;
                }
                nonProcedureFound = true;
            }
        }

        return true;
    }

    /**
     * Displays available actions depending on what type of entities were selected
     */
    private void invalidateActionModeForOffline() {
        // The loop stops once both kinds are found. A mixed selection shows both "offline" and
        // "remove offline", while an all-saved selection shows only the latter.
        boolean hasUnSavedItems = false;
        boolean hasSavedItems = false;
        for (KnowledgeBaseEntityDB selectedItem : mSelectedKnowledgeItems) {
            if (selectedItem.isSelfSavedOffline()) {
                hasSavedItems = true;
            } else {
                hasUnSavedItems = true;
            }
            if (hasUnSavedItems && hasSavedItems) {
                break;
            }
        }
        mMenuItemsMap.get(R.id.menu_offline).setVisible(hasUnSavedItems);
        mMenuItemsMap.get(R.id.menu_unoffline).setVisible(hasSavedItems);
    }

    // With a null item, the selected items are validated.
    protected boolean checkDeletionAvailability(@Nullable KnowledgeBaseEntityDB item) {
        // Knowledge managers, and the owner of the folder shown by a KnowledgeFolderFragment, may
        // delete anything. Other users may delete only entities they own.
        int userId = FBStateManager.getInstance().getUserData().getUserId();
        if (KnowledgeUtil.hasKnowledgeManagerPermissions() ||
                (this instanceof KnowledgeFolderFragment && ((KnowledgeFolderFragment) this).getKnowledgeFolder().getOwnerId() == userId)) {
            return true;
        }
        if (item != null) {
            return userId == item.getOwnerId();
        }
        // Every selected entity must belong to the user; an empty selection passes.
        for (KnowledgeBaseEntityDB selectedItemToDel : mSelectedKnowledgeItems) {
            if (userId != selectedItemToDel.getOwnerId()) {
                return false;
            }
        }
        return true;
    }

    protected void forwardSelectedKnowledgeItems(List<KnowledgeBaseEntityDB> items) {
        if (items == null || items.isEmpty()) {
            return;
        }

        // The first item's type decides the path. This relies on the forward action being shown
        // only for a selection that is all procedures or has none. The cast below fails if a
        // non-procedure is in the list.
        if (items.get(0).getType().equals("PROCEDURE")) {
            ArrayList<KnowledgeProcedureEntityDB> tempList = new ArrayList<KnowledgeProcedureEntityDB>(items.size());
            for (KnowledgeBaseEntityDB item : items) {
                tempList.add((KnowledgeProcedureEntityDB) item);
            }
            mClickProcessHelper.handleForwardProcedures(tempList);
        } else {
            // Other types are loaded with full details in the background, ordered by the
            // comparator for the current sort, and the callback then forwards them to a ticket.
            mDbManager.getFullEntityItemsByItemIdAsync(items, true, allSnippetItems -> {
                com.talsatra.baseclient.knowledge.util.KnowledgeUtil.forwardSelectedItemsToTicket(KnowledgeBaseListFragment.this, mFragmentEventListener, LOG_TAG, allSnippetItems);
            }, com.talsatra.baseclient.knowledge.util.KnowledgeUtil.getComparator(mLastSortType, false));
        }
    }

    private void onDeleteItemSelect(List<KnowledgeBaseEntityDB> items) {
        if (CollectionUtils.isEmpty(items)) {
            return;
        }

        // Deletion runs only if the confirmation dialog is accepted; the dialog text gets the item
        // count.
        DialogFactory.createDeleteKnowledgeItemsDialog(getContext(), items.size(), ()->{
            performKnowledgeItemsDeletion(items);
        }).show();
    }

    protected void performKnowledgeItemsDeletion(List<KnowledgeBaseEntityDB> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        // Delete items from the offline storage and the DB
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            KnowledgeOfflineManager.getInstance().deleteOfflineItemsSync(items, false, false);
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().deleteKnowledgeEntitiesSync(items);
            // Delete items from server
            int[] deletedItemsIds = new int[items.size()];
            for (int i = 0; i < items.size(); i++) {
                deletedItemsIds[i] = items.get(i).getItemId();
            }
            DeleteKnowledgeEntitiesJob.scheduleJob(deletedItemsIds);
            AndroidUtils.runOnUiThread(() -> {
                updateLoaders();
            });
        });

        // Runs on the calling thread without waiting for the background deletion. Each deleted
        // entity that was selected is removed from the selection, and the action mode is
        // refreshed, closing it when the selection becomes empty.
        if (isSelectedItems()) {
            for (KnowledgeBaseEntityDB item : items) {
                if (mSelectedKnowledgeItems.contains(item)) {
                    mSelectedKnowledgeItems.remove(item);
                    invalidateShareActionMode();
                }
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    protected void onNoItemSelected() {
    }

    @Override
    protected boolean shouldIgnoreToolbarSetupForFragment() {
        return true;
    }

    @Override
    protected void onNewData(List<KnowledgeBaseEntityDB> newData) {
        // Data that arrives before the adapter exists is ignored.
        if (mAdapter == null) {
            return;
        }
        // The adapter is filtered by the raw query, and the empty view depends on the count after
        // filtering.
        mAdapter.setData(newData);
        mAdapter.filter(mQuery);
        showNoItemsView(mAdapter.getDataItemsCount() == 0);
    }

    protected String getFolderItemCount() {
        // Returns a plural subtitle such as "3 items" for a non-empty list, and null when the list
        // is empty.
        int size = mAdapter.getDataItemsCount();
        if (size > 0) {
            return getResources().getQuantityString(R.plurals.knowledge_action_bar_subtitle, size, size);
        }
        return null;
    }

    @Override
    protected void onDataFetched(List items) {
    }

    protected void showNoItemsView(boolean show) {
        if (!isFragmentIsAlive()) {
            return;
        }

        // Both the loading text and the empty content are hidden first. Only when show is true
        // does checkLoadingData pick one of them again.
        clearEmptyView();

        if (show) {
            checkLoadingData();
            mEmptyContentSubtitle.setText(getNoItemSubtitleText());
            setEmptyViewVisibility();
        }
    }

    private void setEmptyViewVisibility() {
        // In search mode only the subtitle ("no items" for the quoted query) is shown. Otherwise
        // the title and icon are shown, and the subtitle depends on
        // shouldShowEmptyContentSubtitle.
        if (isInSearchMode()) {
            mEmptyContentSubtitle.setVisibility(View.VISIBLE);
            ViewUtils.hideViews(mEmptyContentTitle, mEmptyContentImage);
        } else {
            ViewUtils.showViews(mEmptyContentTitle, mEmptyContentImage);
            mEmptyContentSubtitle.setVisibility(shouldShowEmptyContentSubtitle() ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean shouldShowEmptyContentSubtitle() {
        return true;
    }

    private void clearEmptyView() {
        mTvLoading.setVisibility(View.GONE);
        mEmptyContentWrapper.setVisibility(View.GONE);
    }

    private void checkLoadingData() {
        if (!isFragmentIsAlive()) {
            return;
        }

        // prevent logic to run for no reason
        if (mAdapter.getDataItemsCount() > 0) {
            clearEmptyView();
            return;
        }

        // Running loaders or a visible sync progress bar count as still loading; otherwise the
        // empty content is shown.
        boolean mRequestedLoader = LoaderManager.getInstance(this).hasRunningLoaders();
        boolean isSyncingData = isSyncingData();
        shouldDisplayEmptyContentView(mRequestedLoader || isSyncingData);

        // While loaders run and no sync is shown, this re-checks every 500 ms until the loaders
        // finish. A sync is re-checked instead by handleJobBroadcast when its progress events
        // arrive.
        if (mRequestedLoader && !isSyncingData) {
            // check if after delay we still loading data, if yes show that we are, if no show empty message
            mHandler.postDelayed(this::checkLoadingData, 500);
        }
    }

    private void shouldDisplayEmptyContentView(boolean b) {
        // The two states are exclusive: true shows the loading text, false shows the empty
        // content.
        mTvLoading.setVisibility(b ? View.VISIBLE : View.GONE);
        mEmptyContentWrapper.setVisibility(b ? View.GONE : View.VISIBLE);
    }

    private String getNoItemSubtitleText() {
        if (isInSearchMode()) {
            // The query is wrapped in quotes, so abc becomes "abc" inside
            // R.string.knowledge_no_items.
            return getSearchEmptyText("\"" + mQuery + "\"");
        } else {

            return getEmptySubtitle();
        }
    }

    protected String getSearchEmptyText(String query) {
        return getString(R.string.knowledge_no_items, query);
    }

    protected boolean isSyncingData() {
        // Syncing is read from the progress bar, which KnowledgeGetEntitiesProgressHelper shows
        // and hides from job broadcasts.
        return mLoadingProgressBar.getVisibility() == View.VISIBLE;
    }

    protected void killOldLoader(int id) {
        // The items loader is never destroyed here, and other ids are destroyed only when a loader
        // exists for them.
        if (isFragmentIsAlive() && id != LOADER_ID_ITEMS && LoaderManager.getInstance(this).getLoader(id) != null) {
            LoaderManager.getInstance(this).destroyLoader(id);
        }
    }

    /**
     * Dismisses the progress dialog of the container items fetch on back.
     *
     * @param args the progress dialog arguments
     * @return true if handled false otherwise.
     */
    @Override
    protected boolean isProgressDialogNeedToCloseOnBack(Bundle args) {
        // getInt returns 0 when the marker is absent, so other progress dialogs fall through to
        // the superclass.
        int containerItems = args.getInt(CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM);
        if (containerItems > 0) {

            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();

            return true;
        }

        return super.isProgressDialogNeedToCloseOnBack(args);
    }

    /**
     * @return true if this is searching mode. that is search is activated and query is larger
     * enough for search to proceed.
     */
    protected boolean isInSearchMode() {
        return !TextUtils.isEmpty(mQuery) && mQuery.length() >= MIN_SEARCH_CHAR_COUNT;
    }

    /**
     * @return true if the search of the parent fragment is open.
     */
    protected boolean isSearchToolbarOpen() {
        // The cast requires the parent to be a MainKnowledgeFragment or null; any other parent
        // type throws ClassCastException.
        MainKnowledgeFragment fragment = (MainKnowledgeFragment) getParentFragment();
        return fragment != null && fragment.isSearchOpen();
    }

    protected String getSearchQuery() {
        return mQuery;
    }

    @Override
    protected String getSortType() {
        return mLastSortType;
    }

    /**
     * 0 means the top level. Subclasses return a positive folder id, which scopes the loaders, the
     * progress tracking and handleFolderSyncError.
     */
    protected int getFolderId() {
        return 0;
    }

    @Override
    protected ArrayList<String> getFilters() {
        return mLastSelectedFilters;
    }

    @Override
    protected void syncData() {
        // No fetch is made here; the superclass is only told that the sync is done.
        Log.d(LOG_TAG, "syncData(): items updated");
        signalSyncDataComplete();
    }

    public void refreshData() {
        // Skipped while the progress bar shows a sync in progress.
        if (!isSyncingData()) {
            syncData();
        }
    }

    private void handleMultiSelectItemsIfRequired(Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }
        String intentJobTag = intent.getStringExtra("extra.job.tag");

        // Three conditions must all hold: the container-entities job ended, an action is pending,
        // and the open progress dialog carries the container marker.
        if (TextUtils.equals(intentJobTag, "get_all_entities_of_containers") &&
                TextUtils.equals(intentAction, "action.job.ended") && mMultiSelectType != INVALID_MULTI_SELECT_TYPE) {
            Bundle args = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
            if (args != null) {
                int containerItems = args.getInt(CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM);
                if (containerItems == CONTAINER_ITEMS_PROGRESS_INDEX) {

                    // Handle the pending multi-select action
                    multiSelectItemsByType(mMultiSelectType);
                    ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                }
            }
        }
    }

    private void multiSelectItemsByType(int type) {
        if (type == R.id.forward) {
            Log.d(LOG_TAG, "handleForwardItemsIfRequired-forward");
            forwardSelectedKnowledgeItems(mSelectedKnowledgeItems);
        } else if (type == R.id.menu_offline) {
            Log.d(LOG_TAG, "handleForwardItemsIfRequired-offline");
            onOfflineMultiSelect(mSelectedKnowledgeItems, true);
        } else if (type == R.id.menu_unoffline) {
            Log.d(LOG_TAG, "handleForwardItemsIfRequired-unoffline");
            onOfflineMultiSelect(mSelectedKnowledgeItems, false);
        } else if (type == R.id.delete_item) {
            Log.d(LOG_TAG, "handleForwardItemsIfRequired-delete_item");
            onDeleteItemSelect(mSelectedKnowledgeItems);
        }
        // The selection is replaced with a new list rather than cleared. Lists already handed to
        // async steps, such as the delete confirmation, keep their contents.
        clearMultiSelect();
    }

    protected void clearMultiSelect() {
        mMultiSelectType = INVALID_MULTI_SELECT_TYPE;
        mSelectedKnowledgeItems = new ArrayList<>();
        mNumOfFoldersSelected = 0;
    }

    /**
     * Forwards the snippet once the job fetching its entities has ended.
     */
    private void handleForwardSnippetItemIfRequired(Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }

        String intentJobTag = intent.getStringExtra("extra.job.tag");

        // Only a snippet-job end that arrives while the progress dialog is shown is considered,
        // and the snippet id is read from the job's XML extras.
        if (TextUtils.equals(intentJobTag, "get_all_entities_of_snippet")
                && TextUtils.equals(intentAction, "action.job.ended") && ProgressDialogManagerFactory.getProgressDialogManager().isShowing()) {
            PersistableBundleCompat bundleCompat = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
            int snippetId = bundleCompat.getInt("snippet_id", INVALID_ITEM_ID);

            Bundle args = ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
            if (args != null) {
                KnowledgeSnippetEntityDB snippetItem = args.getParcelable(SNIPPET_PROGRESS_ARG_SNIPPET_ITEM);
                // Only the snippet saved in the dialog arguments is forwarded. With snippet 17
                // saved, an end for snippet_id 17 forwards it, and one for 18 is ignored.
                if (snippetItem != null && snippetItem.getItemId() == snippetId) {
                    // Handle forwarding
                    ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
                    handleForwardItem(snippetItem);
                }
            }
        }
    }

    /**
     * Shows the folder authorisation error dialog when a job for this folder failed.
     */
    protected void handleFolderSyncError(Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }
        // Applies only to a folder screen: the folder id must be positive and equal the
        // broadcast's folder_id. A missing extra reads as 0, so folder 42 matches only an extra of
        // 42.
        if (TextUtils.equals(intentAction, "action.fbjob.error") && getFolderId() > 0 && getFolderId() == intent.getIntExtra("folder_id", 0)) {
            DialogFactory.createFolderErrorAuthorisationDialog(getContext(), () -> mBaseFragmentNavigationManager.onFolderPermissionDenied());
        }
    }

    @Nullable
    protected List<String> getRelevantJobTags() {
        return null;
    }

    @Override
    public void onItemMenuClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB, View view, Integer position) {
        // Full details are fetched before the menu opens. The row at a real position is replaced
        // and redrawn, while -1 skips the list update.
        mDbManager.getFullDetailedItemById(knowledgeBaseEntityDB, knowledgeBaseEntityDB.getItemId(), item -> {
            if (position != -1) {
                mData.set(position, item);
                mAdapter.notifyItemChanged(position);
            }
            showPopUpMenu(knowledgeBaseEntityDB, view, position);
        });
    }

    protected void showPopUpMenu(KnowledgeBaseEntityDB entity, View anchor, Integer entityPosition) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);

        onItemPopMenuInflate(popupMenu, entity);

        // The entity and position are captured for the click, and onPopUpMenuItemClicked returns
        // whether the item was handled.
        popupMenu.setOnMenuItemClickListener(menuItem -> onPopUpMenuItemClicked(menuItem.getItemId(), entity, entityPosition));
        popupMenu.show();
    }

    protected void onItemPopMenuInflate(PopupMenu popupMenu, KnowledgeBaseEntityDB entity) {
        popupMenu.inflate(R.menu.menu_knowledge_item);
        // Exactly one of the two offline actions is visible, chosen by the entity's saved-offline
        // flag.
        popupMenu.getMenu().findItem(R.id.knowledge_action_enable_offline).setVisible(!entity.isSelfSavedOffline());
        popupMenu.getMenu().findItem(R.id.knowledge_action_disable_offline).setVisible(entity.isSelfSavedOffline());

        // && binds tighter than ||, so share is hidden for a URI entity with an empty remote URI,
        // or for any entity that cannot be shared.
        if (entity instanceof KnowledgeBaseUriEntityDB && TextUtils.isEmpty(((KnowledgeBaseUriEntityDB) entity).getRemoteUri()) || !entity.isCanBeShared()) {
            popupMenu.getMenu().findItem(R.id.knowledge_action_share).setVisible(false);
        }

        // A single entity is checked for ownership instead of the selection.
        popupMenu.getMenu().findItem(R.id.knowledge_action_delete).setVisible(checkDeletionAvailability(entity));
    }

    protected boolean onPopUpMenuItemClicked(int itemId, KnowledgeBaseEntityDB entity, Integer position) {
        // Both offline items go to one handler, which toggles based on the entity's current flag.
        if (itemId == R.id.knowledge_action_enable_offline || itemId == R.id.knowledge_action_disable_offline) {
            onDownloadOfflineItem(entity, position);
            return true;
        }
        if (itemId == R.id.knowledge_action_share) {
            onShareMenuItemClick(entity);
            return true;
        }
        if (itemId == R.id.knowledge_action_details) {
            // Folders open their info screen. Other entities must be KnowledgeCustomFieldsEntityDB
            // for the cast below. Any selection is cleared first, and the action mode is refreshed
            // to match.
            if (entity.getType().equals("FOLDER")) {
                onItemMoreInfoClick(entity, entity.getItemId(), position);
            } else {
                scheduleFetchSizeJobIfNeeded(entity);
                if (!CollectionUtils.isEmpty(mSelectedKnowledgeItems)) {
                    mSelectedKnowledgeItems.clear();
                    invalidateShareActionMode();
                }
                mFragmentEventListener.onKnowledgeItemDetailsDisplayRequest(this, (KnowledgeCustomFieldsEntityDB) entity, isForwardingAllowed());
            }
            return true;
        }
        if (itemId == R.id.knowledge_action_delete) {
            // A single delete goes through the same confirmation dialog as a multi-select delete.
            onDeleteItemSelect(Collections.singletonList(entity));
            return true;
        }
        return false;
    }

    @Override
    public void onProcedureStartClick(KnowledgeBaseEntityDB item) {
        Log.d(LOG_TAG, "onProcedureStartClick: " + item);

        forceDismissActionMode();
        // Passes true where handleForwardItem passes false; the action mode is closed first.
        mClickProcessHelper.onItemForwardClick(item, true);
    }

    private void onShareMenuItemClick(KnowledgeBaseEntityDB entity) {
        com.talsatra.baseclient.knowledge.util.KnowledgeUtil.shareKnowledgeItem(getActivity(), entity);
    }

    private void onDownloadOfflineItem(KnowledgeBaseEntityDB entity, Integer entityPosition) {
        if (entity.isSelfSavedOffline()) {
            // An already saved entity asks for confirmation first, with the dialog variant chosen
            // by its default-offline flag (1 or 0). Only on confirm is the flag cleared, the
            // removal started and the row redrawn; cancel does nothing.
            DialogFactory.createNonOfflineWarning(getContext(), entity.isSaveEntityByDefaultOffline() ? 1 : 0, () -> {
                entity.setSelfSavedOffline(false);
                mClickProcessHelper.onItemOfflineClick(entity, entity.getItemId());
                mAdapter.notifyItemChanged(entityPosition);
            }, () -> {
            }).show();
            return;
        }
        // Snippets are flagged at once and their contents are fetched by a job. Procedures are
        // flagged in the database inside onProcedureDownloadOfflineItem. Non-URI entities of other
        // types are ignored.
        if (entity instanceof KnowledgeSnippetEntityDB) {
            entity.setSelfSavedOffline(true);
            onSnippetDownloadOfflineItem((KnowledgeSnippetEntityDB) entity);
            return;
        }
        if (entity instanceof KnowledgeProcedureEntityDB) {
            onProcedureDownloadOfflineItem((KnowledgeProcedureEntityDB) entity);
            return;
        }
        if (!(entity instanceof KnowledgeBaseUriEntityDB)) {
            return;
        }
        KnowledgeBaseUriEntityDB fileEntityDB = (KnowledgeBaseUriEntityDB) entity;
        // The second argument is true here, because saved entities returned above. Nothing changes
        // if the download is not allowed.
        if (!com.talsatra.baseclient.knowledge.util.KnowledgeUtil.canDownloadOfflineItem(fileEntityDB, !entity.isSelfSavedOffline(), getContext())) {
            return;
        }
        entity.setSelfSavedOffline(true);
        mClickProcessHelper.onItemOfflineClick(entity, entity.getItemId());
        mAdapter.notifyItemChanged(entityPosition);
    }

    private void onSnippetDownloadOfflineItem(KnowledgeSnippetEntityDB entity) {
        // Update the DB and download all the entities that belong to the item
        Bundle args = new Bundle();
        // The offline purpose goes into the dialog arguments. The download itself continues in
        // downloadOfflineContainerItem when the snippet job's end broadcast arrives.
        args.putInt(SYNC_REQUEST_PURPOSE, SYNC_REQUEST_FOR_OFFLINE);
        ProgressDialogManagerFactory.getProgressDialogManager().show(getActivity(), args);
        // The offline process is triggered by the job broadcast after the job ends,
        // so it's safe to update the DB async.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityActionASync(entity.getItemId(), "SAVE_OFFLINE", true);
        GetAllEntitiesOfSnippetJob.scheduleJob(entity.getItemId());
    }

    private void onProcedureDownloadOfflineItem(KnowledgeProcedureEntityDB entity) {
        // Update the DB and download all the entities that belong to the item.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityActionSync(entity.getItemId(), "SAVE_OFFLINE", true);

        // Online, the procedure is fetched by a job and finished from its broadcast. Offline, the
        // stored item is checked straight away.
        if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
            Bundle args = new Bundle();
            args.putInt(SYNC_REQUEST_PURPOSE, SYNC_REQUEST_FOR_OFFLINE);
            ProgressDialogManagerFactory.getProgressDialogManager().show(getActivity(), args);

            GetProcedureJob.scheduleJob(entity.getItemId());
        } else {
            checkOfflineDownloadItemBroadcast(entity.getItemId());
        }
    }

    /**
     * Loads the full item and downloads it for offline use if it is saved offline.
     */
    private void checkOfflineDownloadItemBroadcast(final int itemId) {
        // The item is read fresh from the database, and nothing happens unless it is flagged saved
        // offline.
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullDetailedItemById(null, itemId, (fullEntityItem) -> {
            if (fullEntityItem.isSelfSavedOffline()) {
                downloadOfflineContainerItem(fullEntityItem);
            }
        });
    }

    /**
     * Checks whether the item can be downloaded offline and, if so, saves it offline.
     */
    private void downloadOfflineContainerItem(KnowledgeBaseEntityDB updateEntityItem) {
        // The progress dialog is dismissed whatever the answer, and the offline save starts only
        // when it is allowed.
        com.talsatra.baseclient.knowledge.util.KnowledgeUtil.canDownloadOfflineItems(Collections.singletonList(updateEntityItem), updateEntityItem.isSelfSavedOffline(), canDownloadOffline -> {
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            if (canDownloadOffline) {
                mClickProcessHelper.onItemOfflineClick(updateEntityItem, updateEntityItem.getItemId());
            }
        }, getContext());
    }

    /**
     * Continues the offline download once the snippet or procedure job has ended.
     */
    private void downloadOfflineContainerItem(Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction == null) {
            return;
        }

        // Continues only while the progress dialog started by the snippet or procedure offline
        // path is showing.
        if (ProgressDialogManagerFactory.getProgressDialogManager().isShowing()) {
            String intentJobTag = intent.getStringExtra("extra.job.tag");

            if (TextUtils.equals(intentJobTag, "get_all_entities_of_snippet")
                    && TextUtils.equals(intentAction, "action.job.ended")) {
                PersistableBundleCompat bundleCompat = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
                int snippetId = bundleCompat.getInt("snippet_id", INVALID_ITEM_ID);
                checkOfflineDownloadItemBroadcast(snippetId);
            } else if (TextUtils.equals(intentJobTag, "get_procedure") && TextUtils.equals(intentAction, "action.job.ended")) {
                PersistableBundleCompat bundleCompat = PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
                // For a procedure job only the first id in procedure_ids is used; a missing or
                // empty array stops here.
                int[] itemIds = bundleCompat.getIntArray("procedure_ids");
                if (itemIds == null || itemIds.length <= 0) {
                    return;
                }
                checkOfflineDownloadItemBroadcast(itemIds[0]);
            }
        }
    }

    /**
     * Callback for the multi-select action mode. It keeps mMenuItemsMap and the toolbar counter in
     * step with the selection.
     */
    protected class KnowledgeActionModeCallback extends BaseKnowledgeActionBarFragment.SimpleActionModeCallback {

        public KnowledgeActionModeCallback() {
            super(R.menu.action_mode_knowledge_menu);
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            super.onCreateActionMode(mode, menu);
            Log.d(LOG_TAG, "startShareActionMode().onCreateActionMode(), ");
            // Unless the action mode is suppressed, the selection is cut to its most recent entry:
            // [A, B, C] becomes a subList view holding [C]. The folder count is not recounted
            // here.
            if (mSelectedKnowledgeItems != null) {
                if (mSelectedKnowledgeItems.size() > 0) {
                    if (!isActionModeSuppressed()) {
                        mSelectedKnowledgeItems = mSelectedKnowledgeItems.subList(mSelectedKnowledgeItems.size() - 1, mSelectedKnowledgeItems.size());
                    }
                }
            }
            // Order matters: the menu map and counter view must exist before the count and the
            // visible actions are refreshed.
            initShareActionMode(mode, menu);
            invalidateShareActionModeTypeAndCount();
            return true;
        }

        private void initShareActionMode(ActionMode actionMode, Menu menu) {
            View view = LayoutInflater.from(getActivity()).inflate(R.layout.action_bar_counter, null);
            actionMode.setCustomView(view);
            mMenuItemsMap.put(R.id.forward, menu.findItem(R.id.forward));
            mMenuItemsMap.put(R.id.menu_offline, menu.findItem(R.id.menu_offline));
            mMenuItemsMap.put(R.id.menu_unoffline, menu.findItem(R.id.menu_unoffline));
            mMenuItemsMap.put(R.id.delete_item, menu.findItem(R.id.delete_item));
            mSelectionCounterOnToolbar = view.findViewById(R.id.counter);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked(), ");
            // onActionModeMenuItemClick returns true for every id, so any action click closes the
            // mode.
            if (onActionModeMenuItemClick(item.getItemId())) {
                closeActionMode();
            }
            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            Log.d(LOG_TAG, "startShareActionMode().onDestroyActionMode(), ");
            // The adapter leaves selection mode unless the action mode is suppressed, and the
            // parent is told the mode ended.
            if (mAdapter instanceof IUpdateSelectionModeListener && !isActionModeSuppressed()) {
                ((IUpdateSelectionModeListener) mAdapter).updateSelectionModeInactive();
            }
            if (getParentFragment() instanceof ActionModeListener) {
                ((ActionModeListener) getParentFragment()).onActionModeEnded();
            }
        }
    }
}
