/*
 * Shows a sortable, filterable list of knowledge entities and lets the user act on several of them
 * at once: forward, save offline, remove offline or delete. Sort type, filter list and search
 * query live in fields. They are packed into one bundle for two loaders, and onLoadFinished joins
 * the two results with folders before items. The selection list, the folder count and the pending
 * action type are shared by adapter callbacks, the action-mode callback and job broadcasts. When
 * selected snippets or procedures need their contents first, a tagged progress dialog is shown and
 * a job is scheduled. handleJobBroadcast later runs the pending action once the matching job-ended
 * broadcast arrives, and it also drives the loading and empty views.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.appcompat.view.ActionMode;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.evernote.android.job.util.support.PersistableBundleCompat;
import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IToolbarModeChangedListener;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.activities.base.fragments.BaseActionBarFragment;
import com.talsatra.baseclient.activities.main_activity.fragments.ActionModeListener;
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
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.ViewUtils;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.velrora.permissions.IPermissionProxy;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Subclasses supply the filter and sort options, the screen type and, through getFolderId, the
 * folder whose contents are loaded; the rest of the list, selection and offline handling is shared
 * here.
 */
public abstract class ToolbarKnowledgeBaseListFragment extends ToolbarKnowledgeBaseEntityDBFragment implements
        SortByDialogFragment.OnSortBySelectedListener, FilterByDialogFragment.OnFilterBySelectedListener,
        View.OnClickListener, IOnMultiSelectionListener {

    /**
     * Besides tagging log output, this string prefixes the argument keys below, so changing it
     * changes the keys written into and read from fragment arguments.
     */
    private static final String LOG_TAG = "KnowledgeBaseListFragment";

    /**
     * Loader ids pick the loader variant in onCreateLoader and the list field a result is stored
     * in by onLoadFinished; the two must not collide.
     */
    protected static final int LOADER_ID_ITEMS = 0;
    protected static final int LOADER_ID_FOLDERS = 1;
    public static final int ATTACH_ITEMS_TO_TICKET_REQUEST_CODE = 2222;

    public static final String SELECTED_KNOWLEDGE_ITEMS = "selected_items";

    /**
     * Argument keys read back in onActivityCreated and also reused as the keys of the loader
     * argument bundle from getSortAndFilterBundle.
     */
    public static final String ARG_SORT_TYPE = LOG_TAG + ".KnowledgeSortType";
    public static final String ARG_FILTER_TYPE = LOG_TAG + ".KnowledgeFilterType";
    public static final String ARG_SEARCH_KEY = LOG_TAG + ".ARG_SEARCH_KEY";
    protected static final String ARG_KNOWLEDGE_SELECTED_ITEMS = LOG_TAG + ".ARG_SELECTED_ITEMS";
    protected static final String ARG_KNOWLEDGE_WITH_FOLDER = LOG_TAG + ".ARG_WITH_FOLDER";
    /**
     * Read in onActivityCreated into mMultiSelectType, falling back to INVALID_MULTI_SELECT_TYPE
     * when absent.
     */
    protected static final String ARG_MULTISELECT_TYPE = LOG_TAG + ".ARG_MULTISELECT_TYPE";
    /**
     * Compared with the clicked adapter position in onItemMenuClick; this value means there is no
     * row to replace and refresh.
     */
    private static final int INVALID_ITEM_ID = -1;
    /**
     * A query shorter than this does not count as searching: "ab" leaves isInSearchMode false,
     * "abc" makes it true.
     */
    public static final int MIN_SEARCH_CHAR_COUNT = 3;
    /**
     * The visibility of this bar is driven by KnowledgeGetEntitiesProgressHelper and is the only
     * input of isSyncingData.
     */
    private ProgressBar mLoadingProgressBar;

    protected TextView mFilterByTextView;
    private View mFilterByView;
    private TextView mTvLoading;
    private View mEmptyContentWrapper;
    private ImageView mEmptyContentImage;
    private TextView mEmptyContentTitle;
    /**
     * Set in onAttach only when the host activity implements the interface, so it stays null for
     * other hosts.
     */
    private IToolbarModeChangedListener mToolbarActionModeListener;
    private TextView mEmptyContentSubtitle;
    /**
     * Search text handed to the loaders and also used by the adapter's own text filter in
     * onNewData.
     */
    protected String mQuery;

    protected Dialog mDisplayingDialog;
    private boolean mWithFolderPick;

    /**
     * Current selection. The reference is swapped by setSelectedKnowledgeItems,
     * onSaveInstanceState, onCreateActionMode and clearMultiSelect, so code that keeps an old
     * reference sees the old list. mNumOfFoldersSelected has to be kept in step with it by hand.
     */
    private List<KnowledgeBaseEntityDB> mSelectedKnowledgeItems = new ArrayList<>();

    private View mSelectedItemsCounterView;
    private TextView mSelectedItemsCounterTv;
    /**
     * Key and values placed in progress dialog args when a sync is started; the offline paths tag
     * their dialog with SYNC_REQUEST_FOR_OFFLINE.
     */
    public static final String SYNC_REQUEST_PURPOSE = "sync_request_purpose";
    public static final int SYNC_REQUEST_FOR_SHARING = 1;
    public static final int SYNC_REQUEST_FOR_OFFLINE = 2;
    /**
     * Number of folder entities in the selection, updated step by step on each add or remove and
     * recomputed in full by setSelectedKnowledgeItems.
     */
    private int mNumOfFoldersSelected;

    static {
        // Assigns the inherited static permission list when this class is initialised; because the
        // field is static, the assignment is not tied to any one fragment instance.
        REQUIRED_PERMISSIONS = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
    }

    public boolean isWithFolderPick() {
        return mWithFolderPick;
    }

    public void setWithFolderPick(boolean mWithFolderPick) {
        this.mWithFolderPick = mWithFolderPick;
    }

    /**
     * Default sort sent to the loaders; onActivityCreated replaces it only when the arguments
     * carry a non-empty sort type.
     */
    protected String mLastSortType = "VIEWS";
    /**
     * The reference is replaced, not copied, by onFilterBySelected and onActivityCreated, and the
     * same list object is put into every loader bundle.
     */
    protected ArrayList<String> mLastSelectedFilters = new ArrayList<String>();
    /**
     * Holds the menu id of the pending multi-select action (forward, offline, unoffline or
     * delete), or INVALID_MULTI_SELECT_TYPE when no action is pending.
     * handleMultiSelectItemsIfRequired ignores job broadcasts while it is invalid.
     */
    protected int mMultiSelectType = INVALID_MULTI_SELECT_TYPE;
    public static final int INVALID_MULTI_SELECT_TYPE = -1;
    /**
     * Folders and items are kept apart so each loader result replaces only its own half before the
     * two are joined again.
     */
    protected List<KnowledgeBaseEntityDB> mFolderList = new ArrayList<>();
    protected List<KnowledgeBaseEntityDB> mItemList = new ArrayList<>();

    /**
     * Filled in initShareActionMode when the action mode is created; invalidateShareActionModeType
     * reads the forward and offline entries without null checks, so it may only run after that.
     */
    protected HashMap<Integer, MenuItem> mMenuItemsMap = new HashMap<>();
    /**
     * The progress dialog args key and the value that mark a dialog shown while selected
     * containers are fetched. isProgressDialogNeedToCloseOnBack treats any positive value as
     * closable, and handleMultiSelectItemsIfRequired requires this exact value.
     */
    public static final String CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM = "containerItems";
    public static final int CONTAINER_ITEMS_PROGRESS_INDEX = 1;
    public static final String PROCEDURE_PROGRESS_ARG_ITEM = "procedureItem";
    /**
     * Args key under which the snippet waiting to be forwarded is stored in the progress dialog,
     * matched against the snippet id of the finished job.
     */
    public static final String SNIPPET_PROGRESS_ARG_SNIPPET_ITEM = "snippetItem";
    /**
     * Counter inside the custom action mode view; it is bound in initShareActionMode and only
     * exists while the action mode is open.
     */
    private TextView mSelectionCounterOnToolbar;

    protected int getNumOfFoldersSelected() {
        return mNumOfFoldersSelected;
    }

    /**
     * Builds fragment arguments for a subclass. The search key is stored as a Serializable but
     * read back with getString, and a null filter list leaves the default empty list in place when
     * onActivityCreated reads it.
     */
    protected static Bundle getArguments(KnowledgeFolderEntityDB folder, String searchKey, String sortType,
                                         ArrayList<String> filters, boolean withBackNavigation) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(ARG_SEARCH_KEY, searchKey);
        bundle.putString(ARG_SORT_TYPE, sortType);
        bundle.putStringArrayList(ARG_FILTER_TYPE, filters);
        bundle.putBoolean("WITH_BACK_NAVIGATION", withBackNavigation);
        bundle.putParcelable(KnowledgeFolderFragment.ARG_KNOWLEDGE_ENTITY, folder);
        return bundle;
    }

    /**
     * Returns the live selection list, not a copy, so callers that change it bypass the folder
     * counter.
     */
    public List<KnowledgeBaseEntityDB> getSelectedKnowledgeItems() {
        return mSelectedKnowledgeItems;
    }

    public boolean isSelectedItems() {
        return !mSelectedKnowledgeItems.isEmpty();
    }

    /**
     * Replaces the selection reference and recounts folders from scratch, so the counter matches
     * the new list.
     */
    public void setSelectedKnowledgeItems(List<KnowledgeBaseEntityDB> mSelectedKnowledgeItems) {
        this.mSelectedKnowledgeItems = mSelectedKnowledgeItems;
        calcNumOfFoldersSelected(mSelectedKnowledgeItems);
    }

    /**
     * Counts folder entities: for a selection of folder, snippet, folder the counter ends at 2.
     */
    private void calcNumOfFoldersSelected(List<KnowledgeBaseEntityDB> selectedItems) {
        mNumOfFoldersSelected = 0;
        for (KnowledgeBaseEntityDB selectedItem : selectedItems) {
            if (selectedItem instanceof KnowledgeFolderEntityDB) {
                mNumOfFoldersSelected++;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selection survives recreation under SELECTED_KNOWLEDGE_ITEMS; nothing is written
        // when the field is null.
        if (mSelectedKnowledgeItems != null) {
            // the bundle needs an ArrayList
            if (!(mSelectedKnowledgeItems instanceof ArrayList)) {
                // The subList made in onCreateActionMode is not an ArrayList, so it is copied. The
                // field is pointed at the copy so the saved list and the live selection stay the
                // same object.
                mSelectedKnowledgeItems = new ArrayList<>(mSelectedKnowledgeItems);
            }
            outState.putParcelableArrayList(SELECTED_KNOWLEDGE_ITEMS, (ArrayList) mSelectedKnowledgeItems);
        }
    }

    /**
     * Spaces rows by the knowledge_items_space dimension instead of drawing a divider line.
     */
    @Override
    protected RecyclerView.ItemDecoration getDivider() {
        return new VerticalSpaceItemDecoration(
                getResources().getDimensionPixelSize(R.dimen.knowledge_items_space));
    }

    @Override
    protected
    @LayoutRes
    int getLayoutToInflate() {
        return R.layout.fragment_knowledge_folder_list;
    }

    @Override
    protected
    @IdRes
    int getSwipeRefreshId() {
        return R.id.swipe_refresh_layout;
    }

    @Override
    protected
    @IdRes
    int getRecyclerViewId() {
        return R.id.tools_recycler_view;
    }

    //<editor-fold desc="Sort & Filter">
    @Retention(RetentionPolicy.SOURCE)
    public @interface KnowledgeScreen {
        /**
         * Screen identifiers grouped in a source-retained annotation type; the values are plain
         * string constants.
         */
        String ROOT = "KnowledgeRootFragment";
        String FOLDER = "KnowledgeFolderFragment";
        String SNIPPET = "SnippetFragment";
        String SCENE = "SceneFragment";
        String FAVORITE = "KnowledgeFavoriteScreen";
    }

    /**
     * Options offered by FilterByDialogFragment and SortByDialogFragment respectively.
     */
    protected abstract EKnowledgeFilterType[] getFilterList();

    protected abstract EKnowledgeSortType[] getSortList();

    protected abstract String getKnowledgeScreenType();

    /**
     * Runs from onCreateView, before onActivityCreated has read the search key, so the subtitle
     * set here is the non-search text; showNoItemsView sets it again later with the current query.
     */
    private void setEmptyContentView() {
        mEmptyContentTitle.setText(getEmptyTitle());
        mEmptyContentSubtitle.setText(getNoItemSubtitleText());
        // Uses the themed getDrawable overload with a null theme.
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IToolbarModeChangedListener) {
            mToolbarActionModeListener = (IToolbarModeChangedListener) context;
        }
    }

    /**
     * Binds the shared list layout, wires the filter bar and its close icon to onClick, and starts
     * with the loading view visible until checkLoadingData decides otherwise.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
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
        setEmptyContentView();
        v.findViewById(R.id.filter_by_close).setOnClickListener(this);
        // Shows the filter bar at once if filters survived from an earlier view of the same
        // fragment.
        invalidateFilterView(mLastSelectedFilters);
        // Starts in the loading state: the loading text is visible and the empty-content wrapper
        // is hidden.
        shouldDisplayEmptyContentView(true);
        return v;
    }

    @Override
    public void onFilterBySelected(ArrayList<String> selectedFilters) {
        // Stores the dialog's list, restarts both loaders with it, then redraws the filter bar; an
        // empty list hides the bar and loads without filters.
        mLastSelectedFilters = selectedFilters;
        Log.d(LOG_TAG, selectedFilters.toString());
        updateLoaders();
        invalidateFilterView(mLastSelectedFilters);
    }

    /**
     * Joins the filters and lowercases them for the bar text: ["Video", "PDF"] becomes "video,
     * pdf", formatted into filter_by_title. An empty list hides the bar instead.
     */
    protected void invalidateFilterView(ArrayList<String> selectedFilters) {
        if (selectedFilters.isEmpty()) {
            showFilterView(false);
        } else {
            String filterBy = TextUtils.join(", ", selectedFilters);
            String imageText = filterBy.toLowerCase();
            mFilterByTextView.setText(
                    String.format(getString(R.string.filter_by_title), imageText));
            showFilterView(true);
        }
    }

    protected void showFilterView(boolean showFilterView) {
        if (showFilterView) {
            mFilterByView.setVisibility(View.VISIBLE);
        } else {
            mFilterByView.setVisibility(View.GONE);
        }
    }

    protected void showFilterByDialog() {
        // The current filters are passed so the dialog opens with them preselected, and this
        // fragment receives the result through onFilterBySelected.
        BottomSheetDialogFragment dialog =
                FilterByDialogFragment.newInstance(getFilterList(), mLastSelectedFilters, this);
        dialog.show(getChildFragmentManager(), dialog.getTag());
    }

    @Override
    public void onClick(View view) {
        // The filter bar reopens the filter dialog, and its close icon clears every filter.
        if (view.getId() == R.id.filter_by_view) {
            showFilterByDialog();
        } else if (view.getId() == R.id.filter_by_close) {
            onFilterByClear();
        }
    }

    protected void onFilterByClear() {
        // Clearing is done as a selection of no filters, so loaders restart and the bar is hidden
        // through the same path.
        onFilterBySelected(new ArrayList<>());
    }

    //</editor-fold>

    @Override
    public void onSortBySelected(String sortType) {
        // Stores the chosen sort and restarts both loaders; the filter bar is left untouched
        // because it shows only filters.
        mLastSortType = sortType;
        Log.d(LOG_TAG, sortType);
        updateLoaders();
    }

    //<editor-fold desc="Loaders">
    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader(int loaderId, Bundle args) {
        // Only a positive folder id reaches the loader; zero or below becomes null. With the
        // default getFolderId of 0, both loaders get null.
        int folderId = getFolderId();
        Integer folderOrNull = null;
        if (folderId > 0) {
            folderOrNull = folderId;
        }
        KnowledgeEntitiesLoader loader = null;
        // The two loaders differ only in their third constructor argument. An unknown id leaves
        // the loader null, which updateLoaderArg tolerates and which is then returned as is.
        switch (loaderId) {
            case LOADER_ID_ITEMS:
                loader =
                        new KnowledgeEntitiesLoader(getActivity(), folderOrNull, 1);
                break;
            case LOADER_ID_FOLDERS:
                loader =
                        new KnowledgeEntitiesLoader(getActivity(), folderOrNull, 0);
                break;
        }
        updateLoaderArg(args, loader);
        return loader;
    }

    @Override
    protected void initLoaders() {
        // initLoader reuses an existing loader with the same id and keeps its old arguments, so
        // later sort, filter or query changes need updateLoaders.
        LoaderManager.getInstance(this).initLoader(LOADER_ID_ITEMS, getSortAndFilterBundle(), this);
        LoaderManager.getInstance(this).initLoader(LOADER_ID_FOLDERS, getSortAndFilterBundle(), this);
    }

    protected void updateLoaders() {
        // Returns early once the fragment is no longer alive, so restarting is skipped for a
        // fragment that is going away.
        if (!isFragmentIsAlive()) {
            return;
        }
        final Bundle sortAndFilterBundle = getSortAndFilterBundle();
        // restartLoader discards the running loaders and builds new ones through onCreateLoader
        // with the current sort, filters and query. Both share one bundle.
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_ITEMS, sortAndFilterBundle, this);
        LoaderManager.getInstance(this).restartLoader(LOADER_ID_FOLDERS, sortAndFilterBundle, this);
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader,
                               List<KnowledgeBaseEntityDB> data) {
        // Each result replaces only its own list; the other keeps its last value, starting as
        // empty. Ids other than the two list loaders are passed to the superclass unchanged.
        switch (loader.getId()) {
            case LOADER_ID_ITEMS:
                mItemList = data;
                break;
            case LOADER_ID_FOLDERS:
                mFolderList = data;
                break;
            default:
                super.onLoadFinished(loader, data);
                return;
        }
        // Folders always come first: folders [F1, F2] and items [S1] give [F1, F2, S1]. This is
        // resent every time either loader finishes.
        List<KnowledgeBaseEntityDB> dataWithFolders = new ArrayList<>();
        dataWithFolders.addAll(mFolderList);
        dataWithFolders.addAll(mItemList);
        super.onLoadFinished(loader, dataWithFolders);
    }

    /**
     * A fresh bundle on every call holding the current sort, filter list and query, which may be
     * null before any search.
     */
    protected Bundle getSortAndFilterBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(ARG_SORT_TYPE, mLastSortType);
        bundle.putStringArrayList(ARG_FILTER_TYPE, mLastSelectedFilters);
        bundle.putString(ARG_SEARCH_KEY, mQuery);
        return bundle;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads both lists every time the fragment resumes, not only on first display.
        updateLoaders();
    }

    protected void updateLoaderArg(Bundle args, AbsKnowledgeBaseEntitiesLoader loader) {
        // The args bundle must be non-null whenever a loader exists, because it is read without a
        // check.
        if (loader == null) {
            return;
        }
        String sortType = args.getString(ARG_SORT_TYPE);
        String searchKey = args.getString(ARG_SEARCH_KEY);
        ArrayList<String> filterBy = args.getStringArrayList(ARG_FILTER_TYPE);

        loader.updateLoaderArgs(sortType, filterBy, searchKey);
    }
    //</editor-fold>

    //<editor-fold desc="onActivityCreated">
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        // Argument values override the defaults only when usable: sort and query only when
        // non-empty, filters only when non-null.
        if (args != null) {
            String searchKey = args.getString(ARG_SEARCH_KEY);
            String sortType = args.getString(ARG_SORT_TYPE);
            if (!TextUtils.isEmpty(sortType)) {
                mLastSortType = sortType;
            }

            ArrayList<String> filters = args.getStringArrayList(ARG_FILTER_TYPE);
            if (filters != null) {
                mLastSelectedFilters = filters;
                // onCreateView already drew the bar with the default filters, so it is redrawn
                // here for filters taken from the arguments.
                invalidateFilterView(mLastSelectedFilters);
            }

            if (!TextUtils.isEmpty(searchKey)) {
                mQuery = searchKey;
            }

            mMultiSelectType = args.getInt(ARG_MULTISELECT_TYPE, INVALID_MULTI_SELECT_TYPE);
        }
    }
    //</editor-fold>

    protected int getFolderId() {
        // Zero makes onCreateLoader pass no folder id; folder screens override this.
        return 0;
    }

    /**
     * Only the home button sets an analytics action name, so only it sends an event. Items not
     * handled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String actionName = null;
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            actionName = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
            handled = true;
            // The fragment gets the first chance at back handling; only when it declines is the
            // listener told. The keyboard is hidden either way.
            boolean isHandledby = onBackPressed();
            SoftKeyboardUtil.hideKeyboard(this);
            if (!isHandledby) {
                mFragmentEventListener.onActionBarBackPressed();
            }
        } else if (itemId == R.id.menu_sort_by) {
            BottomSheetDialogFragment dialog =
                    SortByDialogFragment.newInstance(getSortList(), mLastSortType, this);
            dialog.show(getChildFragmentManager(), dialog.getTag());
            handled = true;
        } else if (itemId == R.id.menu_filter_by) {
            showFilterByDialog();
            handled = true;
        } else if (itemId == R.id.menu_favorite) {
            onFavoritesMenuItemClick();
            handled = true;
        }

        if (actionName != null) {
            sendAnalyticsEvent(actionName);
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Opening favourites is gated on the storage permission. Without a permission proxy nothing
     * happens; a denial shows a short toast and leaves the screen unchanged.
     */
    protected void onFavoritesMenuItemClick() {
        IPermissionProxy permProxy = getPermissionProxy();
        if (permProxy != null) {
            permProxy.onPermissionRequested("android.permission.WRITE_EXTERNAL_STORAGE", new IPermissionProxy.ICallback() {
                @Override
                public boolean onGranted() {
                    // A grant replaces this fragment with the favourites screen and adds it to the
                    // back stack.
                    mBaseFragmentNavigationManager.replaceFragmentAndAddToBackStack(
                            ToolbarKnowledgeBaseListFragment.this, true,
                            ToolbarKnowledgeFavoriteScreen.newInstance(), "");
                    return true;
                }

                @Override
                public boolean onDenied() {
                    Toaster.showShort(R.string.storage_permission_denied);
                    return true;
                }
            });
        }
    }

    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB knowledgeItem,
                                   Integer id) {
        mClickProcessHelper.onItemOfflineClick(knowledgeItem, id);
    }

    /**
     * Any open action mode is closed before forwarding so the multi-select toolbar does not stay
     * up over the forwarded item.
     */
    @Override
    public void onItemForwardClick(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        forceDismissActionMode();
        super.onItemForwardClick(knowledgeBaseEntityDB);
    }

    protected void handleForwardItem(KnowledgeBaseEntityDB knowledgeBaseEntityDB) {
        // Forwards one item with the helper's flag set to false, then closes any action mode. It
        // runs once a snippet's contents have been fetched.
        mClickProcessHelper.handleForwardItem(knowledgeBaseEntityDB, false);
        forceDismissActionMode();
    }

    /**
     * Called by the adapter when user start a new "Selection Action Mode"
     */
    @Override
    public void onAttachmentSelection(KnowledgeBaseEntityDB item) {
        // Adding does not check for duplicates, so an item added twice is stored and counted
        // twice.
        mSelectedKnowledgeItems.add(item);
        if (item instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected++;
        }
        // Starts the action mode on the first selection, or refreshes its counter and visible
        // actions when one is already open.
        invalidateShareActionMode();
    }

    /**
     * Picker-style selection: it shows the counter bar under the list instead of the action mode.
     */
    public void onItemPicked(KnowledgeBaseEntityDB item) {
        mSelectedKnowledgeItems.add(item);
        if (item instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected++;
        }
        handleSelectedItemsCounterAndView();
    }

    protected void shouldDisplaySelectedCounter() {
        handleSelectedItemsCounterAndView();
    }

    /**
     * Hides the counter bar when nothing is selected; otherwise one item uses the singular string
     * and any other count the plural one, so 3 items give multi_selected_item_counter with "3".
     */
    private void handleSelectedItemsCounterAndView() {
        if (!isSelectedItems()) {
            mSelectedItemsCounterView.setVisibility(View.GONE);
        } else {
            mSelectedItemsCounterView.setVisibility(View.VISIBLE);
            if (mSelectedKnowledgeItems.size() == 1) {
                mSelectedItemsCounterTv.setText(String.format(getString(R.string.selected_item_counter),
                        String.valueOf(mSelectedKnowledgeItems.size())));
            } else {
                mSelectedItemsCounterTv
                        .setText(String.format(getString(R.string.multi_selected_item_counter),
                                String.valueOf(mSelectedKnowledgeItems.size())));
            }
        }
    }

    public void onRemoveItem(KnowledgeBaseEntityDB removedFolder) {
        // The folder count drops only when the item was actually in the list and is a folder.
        if (mSelectedKnowledgeItems.remove(removedFolder) && removedFolder instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected--;
        }
        handleSelectedItemsCounterAndView();
    }

    @Override
    public void onAttachmentDeselection(KnowledgeBaseEntityDB item) {
        // Unlike onRemoveItem, the folder count drops for any folder passed in, whether or not
        // removal succeeded. Removing the last item closes the action mode.
        mSelectedKnowledgeItems.remove(item);
        if (item instanceof KnowledgeFolderEntityDB) {
            mNumOfFoldersSelected--;
        }
        invalidateShareActionMode();
    }

    protected boolean shouldShowOfflineMenuItem() {
        // Offline actions need an organisation knowledge configuration that exists and reports
        // offline support.
        KnowledgeConfiguration knowledgeConfig =
                PersistenceManager.getInstance().getOrganizationConfiguration().getKnowledgeConfiguration();
        return knowledgeConfig != null && knowledgeConfig.getSupportOffline();
    }

    //<editor-fold desc="Progress Helper">
    @Override
    protected void onDataFetched(List data) {
    }

    @Override
    protected void handleJobBroadcast(Intent intent) {
        // After the superclass, the progress helper updates the loading bar and reports an event.
        // Then each job handler checks the broadcast for its own tag: snippet forwarding, the
        // pending multi-select action and offline download.
        super.handleJobBroadcast(intent);
        KnowledgeGetEntitiesProgressHelper.ProgressEvent event =
                KnowledgeGetEntitiesProgressHelper
                        .updateProgress(intent, false, getFolderId(), isInSearchMode(), getSearchQuery(),
                                mLoadingProgressBar, getRelevantJobTags());
        handleForwardSnippetItemIfRequired(intent);
        handleMultiSelectItemsIfRequired(intent);
        downloadOfflineContainerItem(intent);
        // The empty view is forced only when the list is empty and the progress helper reports a
        // fetch that finished with no results.
        if (mData != null && mData.isEmpty()
                && KnowledgeGetEntitiesProgressHelper.ProgressEvent.FINISHED_EMPTY == event) {
            showNoItemsView(true);
        }
        if (KnowledgeGetEntitiesProgressHelper.ProgressEvent.FINISHED_EMPTY == event
                || KnowledgeGetEntitiesProgressHelper.ProgressEvent.FINISHED_WITH_RESULT == event
                || KnowledgeGetEntitiesProgressHelper.ProgressEvent.STARTED == event) {
            // make sure no empty/loading views are in the way
            checkLoadingData();
        }
    }
    //</editor-fold>

    protected void startShareActionMode() {
        // Start the CAB using the ActionMode.Callback defined below
        if (getParentFragment() instanceof ActionModeListener) {
            ((ActionModeListener) getParentFragment()).onActionModeStarted();
        }
        // The parent fragment, when it listens, is told first, and then the action mode starts
        // with KnowledgeActionModeCallback.
        startActionMode(new KnowledgeActionModeCallback());
    }

    /**
     * Records which action was chosen, then runs it through onMultiSelectAction. The return is
     * true for every id, which makes onActionItemClicked close the action mode even for ids not
     * listed.
     */
    protected boolean onActionModeMenuItemClick(int itemId) {
        if (itemId == R.id.forward) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-forward");
            mMultiSelectType = R.id.forward;
            onMultiSelectAction();
        } else if (itemId == R.id.menu_offline) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-offline");
            mMultiSelectType = R.id.menu_offline;
            onMultiSelectAction();
        } else if (itemId == R.id.menu_unoffline) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-unoffline");
            mMultiSelectType = R.id.menu_unoffline;
            onMultiSelectAction();
        } else if (itemId == R.id.delete_item) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked()-delete_item");
            mMultiSelectType = R.id.delete_item;
            onMultiSelectAction();
        }
        // Otherwise, do nothing...
        return true;
    }

    /**
     * Closes the action mode and hands the procedure to the helper with its flag set to true.
     */
    @Override
    public void onProcedureStartClick(KnowledgeBaseEntityDB item) {
        Log.d(LOG_TAG, "onProcedureStartClick: " + item);
        forceDismissActionMode();
        mClickProcessHelper.onItemForwardClick(item, true);
    }

    private void onMultiSelectAction() {
        // Only snippets and procedures need their contents fetched first. For example, a forward
        // of [snippet 5, procedure 9, folder 3] collects [5] and [9], while a selection of folders
        // and files alone runs the action at once.
        List<Integer> snippets = new ArrayList<>();
        List<Integer> procedures = new ArrayList<>();
        for (KnowledgeBaseEntityDB selectedItem : mSelectedKnowledgeItems) {
            if (selectedItem instanceof KnowledgeSnippetEntityDB) {
                snippets.add(selectedItem.getItemId());
            }
            if (selectedItem instanceof KnowledgeProcedureEntityDB) {
                procedures.add(selectedItem.getItemId());
            }
        }

        if (snippets.isEmpty() && procedures.isEmpty()) {
            multiSelectItemsByType(mMultiSelectType);
        } else {
            // The progress dialog is tagged with CONTAINER_ITEMS_PROGRESS_INDEX.
            // handleMultiSelectItemsIfRequired relies on that tag to recognise the end of this
            // fetch and run the pending action. Without network, the pending action runs directly
            // and no job is scheduled.
            if (NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                Bundle bundle = new Bundle();
                bundle.putInt(CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM, CONTAINER_ITEMS_PROGRESS_INDEX);
                ProgressDialogManagerFactory.getProgressDialogManager()
                        .show(ToolbarKnowledgeBaseListFragment.this.getActivity(), bundle);
                // Forwarding that includes procedures schedules the procedure sync job, using the
                // parent id of the first selected item. Every other case with snippets or
                // procedures schedules the container fetch job.
                if (mMultiSelectType == R.id.forward && !procedures.isEmpty()) {
                    SyncParentFolderAndScheduleContainersJob
                            .scheduleListOfProceduresSyncJob(mSelectedKnowledgeItems.get(0).getParentId(),
                                    JavaUtils.toIntArray(snippets), JavaUtils.toIntArray(procedures));
                } else {
                    GetAllEntitiesOfContainersJob
                            .scheduleJob(JavaUtils.toIntArray(snippets), JavaUtils.toIntArray(procedures));
                }
            } else {
                multiSelectItemsByType(mMultiSelectType);
            }
        }
    }

    /**
     * Closes the action mode only when one is open.
     */
    public void forceDismissActionMode() {
        if (isInActionMode()) {
            //if we are med with multiselect and we preformed some action, force close
            closeActionMode();
        }
    }

    /**
     * Keeps the action mode in line with the selection: it opens one if none is open, closes it
     * when the last item is deselected, and otherwise refreshes the counter and visible actions.
     */
    private void invalidateShareActionMode() {
        final String TAG = LOG_TAG;
        Log.d(TAG, "invalidateShareActionMode() ");
        if (isInActionMode()) {
            if (mSelectedKnowledgeItems.isEmpty()) {
                Log.d(TAG,
                        "invalidateShareActionMode() Last selected message was deselected, closing share action mode");
                closeActionMode();
            } else {
                Log.d(TAG, "invalidateShareActionMode() Converting to appropriate mode");
                invalidateShareActionModeTypeAndCount();
            }
        } else {
            Log.d(TAG, "invalidateShareActionMode() Starting action share mode");
            if (drawerAvailable()) {
                // drawerAvailable returns true here, so unless a subclass overrides it, the
                // toolbar listener is told of the mode change before the action mode starts.
                mToolbarActionModeListener.onToolbarModeChanged(isSearchToolbarOpen() ? 1 : 0,
                        2);
            }
            startShareActionMode();
        }
    }

    private void invalidateShareActionModeTypeAndCount() {
        Log.d(LOG_TAG, "invalidateShareActionModeTypeAndCount() ");
        // The toolbar counter shows the raw selection size, for example "3".
        mSelectionCounterOnToolbar.setText(String.valueOf(mSelectedKnowledgeItems.size()));
        invalidateShareActionModeType();
    }

    protected void invalidateShareActionModeType() {
        // Forward is visible only when the selection is all procedures or contains no procedures.
        // Offline items follow the selection's offline state when offline is supported and are
        // hidden otherwise, and delete follows ownership.
        mMenuItemsMap.get(R.id.forward).setVisible(isForwardingPossibleForSelectedItems());
        if (shouldShowOfflineMenuItem()) {
            invalidateActionModeForOffline();
        } else {
            mMenuItemsMap.get(R.id.menu_offline).setVisible(false);
            mMenuItemsMap.get(R.id.menu_unoffline).setVisible(false);
        }
        if (mMenuItemsMap.get(R.id.delete_item) != null) {
            mMenuItemsMap.get(R.id.delete_item).setVisible(checkDeletionAvailability(null));
        }
    }

    /**
     * Returns false as soon as procedures and other types are mixed. [procedure, procedure] gives
     * true, [procedure, snippet] gives false, and an empty selection gives true. Types are
     * compared case-insensitively.
     */
    protected boolean isForwardingPossibleForSelectedItems(){
        boolean procedureFound = false;
        boolean otherFound = false;
        for (KnowledgeBaseEntityDB db : mSelectedKnowledgeItems) {
            String dbType = db.getType();
            if (dbType.equalsIgnoreCase("PROCEDURE")) {
                if(otherFound) return false;
                procedureFound = true;
            }else{
                if(procedureFound) return false;
                otherFound = true;
            }
        }
        return true;
    }

    /**
     * Shows "offline" when any selected item is not saved offline and "unoffline" when any is
     * saved, so a mixed selection shows both. The loop stops as soon as both kinds have been seen.
     */
    private void invalidateActionModeForOffline() {
        boolean hasOfflinePresent = false;
        boolean hasNonOfflinePresent = false;
        for (KnowledgeBaseEntityDB entityDB : mSelectedKnowledgeItems) {
            if (entityDB.isSelfSavedOffline()) {
                hasOfflinePresent = true;
            } else {
                hasNonOfflinePresent = true;
            }
            if (hasOfflinePresent && hasNonOfflinePresent) {
                break;
            }
        }

        mMenuItemsMap.get(R.id.menu_offline).setVisible(hasNonOfflinePresent);
        mMenuItemsMap.get(R.id.menu_unoffline).setVisible(hasOfflinePresent);

    }

    /**
     * Checks run in order. Knowledge-manager permission allows deletion outright, and inside a
     * folder fragment owning that folder also allows it. Otherwise a single item must be owned by
     * the user, or every selected item must be. With user 7 and items owned by 7 and 8 the result
     * is false, and an empty selection gives true.
     */
    protected boolean checkDeletionAvailability(KnowledgeBaseEntityDB singleItemToDelete) {
        int userId = FBStateManager.getInstance().getUserData().getUserId();
        if (KnowledgeUtil.hasKnowledgeManagerPermissions()) {
            return true;
        } else if (this instanceof ToolbarKnowledgeFolderFragment) {
            ToolbarKnowledgeFolderFragment folderFragment = (ToolbarKnowledgeFolderFragment) this;
            KnowledgeFolderEntityDB knowledgeFolder = folderFragment.getKnowledgeFolder();
            if (knowledgeFolder.getOwnerId() == userId) {
                return true;
            }
        }

        if (singleItemToDelete != null) {
            return userId == singleItemToDelete.getOwnerId();
        }

        for (KnowledgeBaseEntityDB knowledgeItem : mSelectedKnowledgeItems) {
            if (userId != knowledgeItem.getOwnerId()) {
                return false;
            }
        }
        return true;
    }

    protected void forwardSelectedKnowledgeItems(
            List<KnowledgeBaseEntityDB> knowledgeBaseEntityDBList) {
        // The first element's type picks the path. On the procedure path every element is cast to
        // a procedure, which relies on the forward action being shown only for selections that are
        // not mixed.
        if (knowledgeBaseEntityDBList == null || knowledgeBaseEntityDBList.isEmpty()) {
            return;
        }
        String type = knowledgeBaseEntityDBList.get(0).getType();
        if (type.equals("PROCEDURE")) {
            ArrayList<KnowledgeProcedureEntityDB> procedures = new ArrayList<>(knowledgeBaseEntityDBList.size());
            for (KnowledgeBaseEntityDB baseEntityDB : knowledgeBaseEntityDBList) {
                procedures.add((KnowledgeProcedureEntityDB) baseEntityDB);
            }
            mClickProcessHelper.handleForwardProcedures(procedures);
        } else {
            // Other types are loaded in full asynchronously and ordered by the comparator for the
            // current sort before being forwarded.
            mDbManager.getFullEntityItemsByItemIdAsync(knowledgeBaseEntityDBList, true, (result) -> {
                com.talsatra.baseclient.knowledge.util.KnowledgeUtil.forwardSelectedItemsToTicket(
                        ToolbarKnowledgeBaseListFragment.this, mFragmentEventListener, LOG_TAG, result);
            }, com.talsatra.baseclient.knowledge.util.KnowledgeUtil.getComparator(mLastSortType, false));
        }
    }

    /**
     * Deletion happens only after the confirmation dialog, which shows the number of items; an
     * empty or null list shows nothing.
     */
    private void onDeleteItemSelect(List<KnowledgeBaseEntityDB> item) {
        if (CollectionUtils.isEmpty(item)) {
            return;
        }
        DialogFactory.createDeleteKnowledgeItemsDialog(getContext(), item.size(),
                () -> performKnowledgeItemsDeletion(item)).show();
    }

    /**
     * Runs on the thread pool: it removes offline copies, deletes the rows locally, schedules a
     * server delete job with the item ids, then restarts the loaders on the UI thread. The
     * selection is pruned at once on the calling thread, each removal refreshing the action mode.
     */
    protected void performKnowledgeItemsDeletion(List<KnowledgeBaseEntityDB> item) {
        if (item == null || item.isEmpty()) {
            return;
        }
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            KnowledgeOfflineManager knowledgeOfflineManager = KnowledgeOfflineManager.getInstance();
            knowledgeOfflineManager.deleteOfflineItemsSync(item, false, false);
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().deleteKnowledgeEntitiesSync(item);

            // Ids are copied into an int array in list order for the delete job, so [A(4), B(9)]
            // gives {4, 9}.
            int[] itemIds = new int[item.size()];
            for (int i = 0; i < item.size(); i++) {
                itemIds[i] = item.get(i).getItemId();
            }
            DeleteKnowledgeEntitiesJob.scheduleJob(itemIds);
            AndroidUtils.runOnUiThread(this::updateLoaders);
        });
        // When called through multiSelectItemsByType, the list passed in is the old selection
        // object, because clearMultiSelect swaps in a new list right after. This check then looks
        // at the new, empty selection.
        if (isSelectedItems()) {
            for (KnowledgeBaseEntityDB knowledgeBaseEntityDB : item) {
                if (mSelectedKnowledgeItems.contains(knowledgeBaseEntityDB)) {
                    mSelectedKnowledgeItems.remove(knowledgeBaseEntityDB);
                    invalidateShareActionMode();
                }
            }
        }
    }

    @Override
    protected void onNewData(List<KnowledgeBaseEntityDB> data) {
        // The adapter's own text filter is applied after the data is set, so the empty view
        // reflects the rows left after filtering, not the raw loader result.
        mAdapter.setData(data);
        mAdapter.filter(mQuery);
        showNoItemsView(mAdapter.getDataItemsCount() == 0);
    }

    /**
     * Returns null when the adapter has no rows; 4 rows give the knowledge_action_bar_subtitle
     * plural for 4.
     */
    protected String getFolderItemCount() {
        int count = mAdapter.getDataItemsCount();
        String countText = null;
        if (count > 0) {
            countText = getResources().getQuantityString(R.plurals.knowledge_action_bar_subtitle,
                    count, count);
        }
        return countText;
    }

    //<editor-fold desc="Loading Data/ Progress etc">
    protected void showNoItemsView(boolean show) {
        if (!isFragmentIsAlive()) {
            return;
        }
        // Both the loading text and the empty wrapper are hidden first. When showing,
        // checkLoadingData chooses between them before the subtitle and its visibility are set.
        clearEmptyView();
        if (show) {
            checkLoadingData();
            mEmptyContentSubtitle.setText(getNoItemSubtitleText());
            setEmptyViewVisibility();
        }
    }

    private void setEmptyViewVisibility() {
        // During a search only the "no results for query" subtitle is shown, without the title or
        // icon; otherwise the title and icon show and the subtitle depends on
        // shouldShowEmptyContentSubtitle.
        if (isInSearchMode()) {
            mEmptyContentSubtitle.setVisibility(View.VISIBLE);
            ViewUtils.hideViews(mEmptyContentTitle, mEmptyContentImage);
        } else {
            ViewUtils.showViews(mEmptyContentTitle, mEmptyContentImage);
            mEmptyContentSubtitle
                    .setVisibility(shouldShowEmptyContentSubtitle() ? View.VISIBLE : View.GONE);
        }
    }

    protected boolean shouldShowEmptyContentSubtitle() {
        return true;
    }

    private void clearEmptyView() {
        mTvLoading.setVisibility(View.GONE);
        mEmptyContentWrapper.setVisibility(View.GONE);
    }

    /**
     * With rows present, both placeholders are cleared. Otherwise the loading text shows while
     * loaders run or the progress bar is visible, and the empty view shows when neither is true.
     */
    private void checkLoadingData() {
        if (!isFragmentIsAlive()) {
            return;
        }
        if (mAdapter.getDataItemsCount() > 0) {
            clearEmptyView();
            return;
        }

        boolean loadersActive = LoaderManager.getInstance(this).hasRunningLoaders();
        boolean progressActive = isSyncingData();
        boolean shouldDisplayLoading = loadersActive || progressActive;

        shouldDisplayEmptyContentView(shouldDisplayLoading);

        // Polls every 500 ms only while loaders run and the progress bar is hidden; once the bar
        // shows, job broadcasts call this again instead.
        if (loadersActive && !progressActive) {
            mHandler.postDelayed(this::checkLoadingData, 500);
        }
    }

    /**
     * The loading text and the empty wrapper are exclusive: exactly one is visible.
     */
    private void shouldDisplayEmptyContentView(boolean shouldDisplayLoading) {
        mTvLoading.setVisibility(shouldDisplayLoading ? View.VISIBLE : View.GONE);
        mEmptyContentWrapper.setVisibility(shouldDisplayLoading ? View.GONE : View.VISIBLE);
    }

    private String getNoItemSubtitleText() {
        // While searching for pump, the subtitle becomes knowledge_no_items formatted with
        // "\"pump\"", with the quotes included; otherwise it is the screen's empty subtitle.
        if (isInSearchMode()) {
            return getSearchEmptyText("\"" + mQuery + "\"");
        } else {
            return getEmptySubtitle();
        }
    }

    protected String getSearchEmptyText(String query) {
        return getString(R.string.knowledge_no_items, query);
    }

    protected boolean isSyncingData() {
        return mLoadingProgressBar.getVisibility() == View.VISIBLE;
    }
    //</editor-fold>

    // Helper method that kills old loader if still alive.
    protected void killOldLoader(int loaderId) {
        // Does nothing once the fragment is no longer alive, and id 0, the items loader id, is
        // never destroyed by this helper.
        if (!isFragmentIsAlive()) {
            return;
        }

        if (loaderId != 0) {
            Loader<Object> loader =
                    LoaderManager.getInstance(this).getLoader(loaderId);
            if (loader != null) {
                LoaderManager.getInstance(this).destroyLoader(loaderId);
            }
        }
    }

    //<editor-fold desc="BaseFragment">
    @Override
    protected boolean isProgressDialogNeedToCloseOnBack(Bundle progressArgs) {
        // Dialogs tagged with a positive container-items value are dismissed here on back and
        // reported as handled; others are left to the superclass.
        if (progressArgs.getInt(CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM) > 0) {
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            return true;
        }
        return super.isProgressDialogNeedToCloseOnBack(progressArgs);
    }

    protected boolean isInSearchMode() {
        return !TextUtils.isEmpty(mQuery) && mQuery.length() >= MIN_SEARCH_CHAR_COUNT;
    }

    /**
     * False when there is no toolbar activity, not only when search is closed.
     */
    protected boolean isSearchToolbarOpen() {
        ToolbarActivity activity = getToolbarActivity();
        return activity != null && activity.isSearchOpen();
    }

    protected String getSearchQuery() {
        return mQuery;
    }

    /**
     * Nothing is fetched here: it logs and signals completion at once.
     */
    @Override
    protected void syncData() {
        Log.d(LOG_TAG, "syncData(): items updated");
        signalSyncDataComplete();
    }

    public void refreshData() {
        // A refresh is skipped while the progress bar is visible, so overlapping syncs are not
        // started.
        if (!isSyncingData()) {
            syncData();
        }
    }

    private void handleMultiSelectItemsIfRequired(Intent data) {
        String action = data.getAction();
        if (action == null) {
            return;
        }

        String extra = data.getStringExtra("extra.job.tag");
        // The pending action runs only for a finished container-fetch job, a pending action type,
        // and a progress dialog whose args carry the container tag. The dialog is dismissed after
        // the action has been started.
        if (TextUtils.equals(extra, "get_all_entities_of_containers") && TextUtils
                .equals(action, "action.job.ended") && mMultiSelectType != INVALID_MULTI_SELECT_TYPE) {
            Bundle args =
                    ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
            if (args == null || args.getInt(CONTAINER_ITEMS_PROGRESS_ARG_CONTAINER_ITEM) != CONTAINER_ITEMS_PROGRESS_INDEX) {
                return;
            }
            multiSelectItemsByType(mMultiSelectType);
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
        }
    }

    /**
     * Dispatches on the stored menu id; an id not listed does nothing. The selection is cleared
     * right after, so each branch must already hold the list it needs: the forward and delete
     * paths keep the old list object.
     */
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
        clearMultiSelect();
    }

    /**
     * Swaps in a new list instead of clearing the old one, so lists already passed to dialogs or
     * async work keep their items.
     */
    protected void clearMultiSelect() {
        mMultiSelectType = INVALID_MULTI_SELECT_TYPE;
        mSelectedKnowledgeItems = new ArrayList<>();
        mNumOfFoldersSelected = 0;
    }

    private void handleForwardSnippetItemIfRequired(Intent data) {
        String action = data.getAction();
        if (action == null) {
            return;
        }

        String extra = data.getStringExtra("extra.job.tag");
        // Acts only while a progress dialog is showing and the finished job is the snippet fetch.
        if (TextUtils.equals(extra, "get_all_entities_of_snippet") && TextUtils
                .equals(action, "action.job.ended") && ProgressDialogManagerFactory.getProgressDialogManager().isShowing()) {
            PersistableBundleCompat bundleCompat =
                    PersistableBundleCompat.fromXml(data.getStringExtra("extra.job.extras"));
            // The job extras arrive as XML; a missing snippet_id reads as -1 and so matches no
            // stored snippet.
            int id = bundleCompat.getInt("snippet_id", -1);
            Bundle args =
                    ProgressDialogManagerFactory.getProgressDialogManager().getProgressDialogArgs();
            if (args == null) {
                return;
            }
            // The dialog must carry the very snippet that was waiting. Dialogs started for offline
            // download carry no snippet item, so they return here and are left to the offline
            // handler.
            KnowledgeSnippetEntityDB item = args.getParcelable(SNIPPET_PROGRESS_ARG_SNIPPET_ITEM);
            if (item == null || item
                    .getItemId() != id) {
                return;
            }
            // The dialog is dismissed before forwarding, since forwarding closes the action mode
            // and continues with the fetched snippet.
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            handleForwardItem(item);
        }
    }

    /**
     * The current sort and filters as kept by this fragment, returned to the superclass.
     */
    @Override
    protected String getSortType() {
        return mLastSortType;
    }

    @Override
    protected ArrayList<String> getFilters() {
        return mLastSelectedFilters;
    }

    @Override
    public void onItemMenuClick(KnowledgeBaseEntityDB item, View itemView, final Integer clickedItemId) {
        // Loads full details first. When a row position was given, the detailed copy replaces that
        // row and the row is redrawn. The popup is then built from the item originally passed in,
        // not the detailed copy.
        mDbManager.getFullDetailedItemById(item, item.getItemId(),
                (item1 -> {
                    if (clickedItemId != INVALID_ITEM_ID) {
                        mData.set(clickedItemId, item1);
                        mAdapter.notifyItemChanged(clickedItemId);
                    }
                    showPopUpMenu(item, itemView, clickedItemId);
                }));
    }

    protected void showPopUpMenu(final KnowledgeBaseEntityDB item, View itemView,
                                 final Integer clickedItemId) {
        // The popup is anchored to the clicked row view, and its clicks go to
        // onPopUpMenuItemClicked with the same item and position.
        PopupMenu popupMenu = new PopupMenu(getContext(), itemView);
        onItemPopMenuInflate(popupMenu, item);

        popupMenu.setOnMenuItemClickListener(menuItem -> onPopUpMenuItemClicked(menuItem.getItemId(), item, clickedItemId));
        popupMenu.show();
    }

    protected void onItemPopMenuInflate(PopupMenu popupMenu, KnowledgeBaseEntityDB item) {
        popupMenu.inflate(R.menu.menu_knowledge_item);
        // Exactly one of the two offline actions is visible, chosen by the item's own
        // saved-offline flag.
        popupMenu.getMenu().findItem(R.id.knowledge_action_enable_offline)
                .setVisible(!item.isSelfSavedOffline());
        popupMenu.getMenu().findItem(R.id.knowledge_action_disable_offline)
                .setVisible(item.isSelfSavedOffline());
        // hide sharing for uri items without a remote uri and for items that can't be shared
        if (item instanceof KnowledgeBaseUriEntityDB && TextUtils.isEmpty(((KnowledgeBaseUriEntityDB) item).getRemoteUri())
                || !item.isCanBeShared()) {
            popupMenu.getMenu().findItem(R.id.knowledge_action_share).setVisible(false);
        }
        // Delete visibility is checked for this one item only, not for the current selection.
        popupMenu.getMenu().findItem(R.id.knowledge_action_delete).setVisible(checkDeletionAvailability(item));
    }

    protected boolean onPopUpMenuItemClicked(int itemId,
                                             KnowledgeBaseEntityDB item, final Integer clickedItemId) {
        // Both offline actions go through one handler that picks the direction from the item's
        // current flag.
        if (itemId == R.id.knowledge_action_enable_offline || itemId ==
                R.id.knowledge_action_disable_offline) {
            onDownloadOfflineItem(item, clickedItemId);
            return true;
        } else if (itemId == R.id.knowledge_action_share) {
            onShareMenuItemClick(item);
            return true;
        } else if (itemId == R.id.knowledge_action_details) {
            // Folders show their details through the more-info path. Other types are treated as
            // custom-field entities, and any selection is emptied and the action mode updated
            // before the details screen is requested.
            if (item.getType().equals("FOLDER")) {
                onItemMoreInfoClick(item, item.getItemId(), clickedItemId);
            } else {
                scheduleFetchSizeJobIfNeeded(item);
                if (!CollectionUtils.isEmpty(mSelectedKnowledgeItems)) {
                    mSelectedKnowledgeItems.clear();
                    invalidateShareActionMode();
                }
                mFragmentEventListener.onKnowledgeItemDetailsDisplayRequest(this,
                        (KnowledgeCustomFieldsEntityDB) item, isForwardingAllowed());
            }
            return true;
        } else if (itemId == R.id.knowledge_action_delete) {
            // Single-item deletion reuses the confirmed multi-item path with a one-element list.
            onDeleteItemSelect(Collections.singletonList(item));
            return true;
        }
        return false;
    }

    private void onShareMenuItemClick(KnowledgeBaseEntityDB item) {
        com.talsatra.baseclient.knowledge.util.KnowledgeUtil.shareKnowledgeItem(getActivity(), item);
    }

    private void onDownloadOfflineItem(final KnowledgeBaseEntityDB item, final Integer clickedItemId) {
        // An item already saved offline gets a warning dialog, passed 1 or 0 from its
        // default-offline flag. Confirming clears the flag and notifies the helper; cancelling
        // does nothing.
        if (item.isSelfSavedOffline()) {
            DialogFactory.createNonOfflineWarning(getContext(), item.isSaveEntityByDefaultOffline() ? 1 : 0,
                    () -> {
                        item.setSelfSavedOffline(false);
                        mClickProcessHelper.onItemOfflineClick(item, item.getItemId());
                        mAdapter.notifyItemChanged(clickedItemId);
                    },
                    () -> {
                    }).show();
        } else if (item instanceof KnowledgeSnippetEntityDB) {
            // Snippets and procedures need their contents fetched before saving. For snippets the
            // flag is set locally first; for procedures only the database action is updated.
            item.setSelfSavedOffline(true);
            onSnippetDownloadOfflineItem((KnowledgeSnippetEntityDB) item);
        } else if (item instanceof KnowledgeProcedureEntityDB) {
            onProcedureDownloadOfflineItem((KnowledgeProcedureEntityDB) item);
        } else if (item instanceof KnowledgeBaseUriEntityDB && com.talsatra.baseclient.knowledge.util.KnowledgeUtil
                .canDownloadOfflineItem((KnowledgeBaseUriEntityDB) item, !item.isSelfSavedOffline(), getContext())) {
            item.setSelfSavedOffline(true);
            mClickProcessHelper.onItemOfflineClick(item, item.getItemId());
            mAdapter.notifyItemChanged(clickedItemId);
        }
    }

    /**
     * Shows a dialog tagged for offline sync, records the save-offline action in the database
     * asynchronously, then schedules the snippet fetch. The download itself continues in
     * downloadOfflineContainerItem(Intent) when the job ends.
     */
    private void onSnippetDownloadOfflineItem(KnowledgeSnippetEntityDB item) {
        Bundle args = new Bundle();
        args.putInt(SYNC_REQUEST_PURPOSE, SYNC_REQUEST_FOR_OFFLINE);
        ProgressDialogManagerFactory.getProgressDialogManager()
                .show(ToolbarKnowledgeBaseListFragment.this.getActivity(), args);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityActionASync(item.getItemId(), "SAVE_OFFLINE", true);
        GetAllEntitiesOfSnippetJob.scheduleJob(item.getItemId());
    }

    /**
     * Same sequence as for snippets, but it schedules the procedure fetch job.
     */
    private void onProcedureDownloadOfflineItem(KnowledgeProcedureEntityDB item) {
        Bundle args = new Bundle();
        args.putInt(SYNC_REQUEST_PURPOSE, SYNC_REQUEST_FOR_OFFLINE);
        ProgressDialogManagerFactory.getProgressDialogManager()
                .show(ToolbarKnowledgeBaseListFragment.this.getActivity(), args);
        DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().updateKnowledgeBaseEntityActionASync(item.getItemId(), "SAVE_OFFLINE", true);
        GetProcedureJob.scheduleJob(item.getItemId());
    }

    /**
     * Reloads the item by id and continues only if the stored item is marked as saved offline.
     */
    private void checkOfflineDownloadItemBroadcast(int itemId) {
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager()
                    .getFullDetailedItemById(null, itemId, (item -> {
                        if (item.isSelfSavedOffline()) {
                            downloadOfflineContainerItem(item);
                        }
                    })
                    );
    }

    private void downloadOfflineContainerItem(KnowledgeBaseEntityDB item) {
        // Checks whether offline download is allowed for this single item. The progress dialog is
        // dismissed on either result, and the helper is called only when download is allowed.
        com.talsatra.baseclient.knowledge.util.KnowledgeUtil.canDownloadOfflineItems(Collections.singletonList(item),
                item.isSelfSavedOffline(), (result -> {
            ProgressDialogManagerFactory.getProgressDialogManager().dismiss();
            if (result) {
                mClickProcessHelper.onItemOfflineClick(item, item.getItemId());
            }

        }), getContext());
    }

    private void downloadOfflineContainerItem(Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }

        // Broadcasts are ignored unless a progress dialog is showing. A finished snippet job is
        // matched by snippet_id, and a finished procedure job by the first entry of procedure_ids;
        // an empty or missing array does nothing.
        if (ProgressDialogManagerFactory.getProgressDialogManager().isShowing()) {
            String jobTag = intent.getStringExtra("extra.job.tag");
            if (TextUtils.equals(jobTag, "get_all_entities_of_snippet") && TextUtils
                    .equals(action, "action.job.ended")) {
                PersistableBundleCompat bundleCompat =
                        PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
                int id = bundleCompat.getInt("snippet_id", -1);
                checkOfflineDownloadItemBroadcast(id);
            } else if (TextUtils.equals(jobTag, "get_procedure") && TextUtils.equals(action, "action.job.ended")) {
                PersistableBundleCompat bundleCompat =
                        PersistableBundleCompat.fromXml(intent.getStringExtra("extra.job.extras"));
                int[] ids = bundleCompat.getIntArray("procedure_ids");
                if (ids != null && ids.length > 0) {
                    checkOfflineDownloadItemBroadcast(ids[0]);
                }
            }
        }
    }

    protected @Nullable
    List<String> getRelevantJobTags() {
        return null;
    }

    /**
     * Action mode for multi-selection. Creation trims the selection and binds the menu items; a
     * click runs the chosen action and closes the mode; destruction resets toolbar and adapter
     * state.
     */
    protected class KnowledgeActionModeCallback extends BaseActionBarFragment.SimpleActionModeCallback {

        public KnowledgeActionModeCallback() {
            super(R.menu.action_mode_knowledge_menu);
        }

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            super.onCreateActionMode(actionMode, menu);
            Log.d(LOG_TAG, "startShareActionMode().onCreateActionMode(), ");
            // Unless suppressed, the selection is cut to its last added item, as a subList view:
            // [A, B, C] becomes [C]. The folder counter is not recomputed here.
            if (mSelectedKnowledgeItems != null && mSelectedKnowledgeItems.size() > 0 &&
                    !isActionModeSuppressed()) {
                mSelectedKnowledgeItems = mSelectedKnowledgeItems.subList(mSelectedKnowledgeItems.size() - 1, mSelectedKnowledgeItems.size());
            }
            initShareActionMode(actionMode, menu);
            invalidateShareActionModeTypeAndCount();
            return true;
        }

        private void initShareActionMode(ActionMode actionMode, Menu menu) {
            // The counter view is inflated without a parent and installed as the action mode's
            // custom view before its counter text is looked up.
            View counterActionBarView = LayoutInflater.from(getActivity())
                    .inflate(R.layout.action_bar_counter, null);
            actionMode.setCustomView(counterActionBarView);

            mMenuItemsMap.put(R.id.forward, menu.findItem(R.id.forward));
            mMenuItemsMap.put(R.id.menu_offline, menu.findItem(R.id.menu_offline));
            mMenuItemsMap.put(R.id.menu_unoffline, menu.findItem(R.id.menu_unoffline));
            mMenuItemsMap.put(R.id.delete_item, menu.findItem(R.id.delete_item));

            mSelectionCounterOnToolbar = counterActionBarView.findViewById(R.id.counter);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Log.d(LOG_TAG, "startShareActionMode().onActionItemClicked(), ");
            // onActionModeMenuItemClick returns true for every id, so any action item closes the
            // mode. Returning false still leaves the click unconsumed for the framework.
            if (onActionModeMenuItemClick(item.getItemId())) {
                closeActionMode();
            }
            return false;
        }

        // Called when user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            super.onDestroyActionMode(mode);
            // Tells the host activity the mode changed, passing 1 or 0 depending on whether the
            // search toolbar is open. The adapter leaves selection mode unless action mode is
            // suppressed, and the parent fragment, when it listens, is notified.
            mToolbarActionModeListener.onToolbarModeChanged(2, isSearchToolbarOpen() ? 1 : 0);
            Log.d(LOG_TAG, "startShareActionMode().onDestroyActionMode(), ");
            if (mAdapter instanceof IUpdateSelectionModeListener && !isActionModeSuppressed()) {
                ((IUpdateSelectionModeListener) mAdapter).updateSelectionModeInactive();
            }
            if (getParentFragment() instanceof ActionModeListener) {
                ((ActionModeListener) getParentFragment()).onActionModeEnded();
            }
        }
    }

    /**
     * Fixed answers to superclass hooks: back button shown, drawer sync and toolbar setup skipped,
     * drawer reported available.
     */
    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected boolean shouldIgnoreDrawerSyncState() {
        return true;
    }

    @Override
    protected boolean shouldIgnoreToolbarSetupForFragment() {
        return true;
    }

    @Override
    protected boolean drawerAvailable() {
        return true;
    }

    @Override
    protected View getActionBarCustomView() {
        // No custom action bar view and a menu id of 0 are returned to the superclass.
        return null;
    }

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves query submission unconsumed.
        return false;
    }

    @Override
    protected void onNoItemSelected() {
    }
    //</editor-fold>
}
