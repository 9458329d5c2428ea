/*
 * Lets the user browse down the folder tree and pick a folder: a tap on a subfolder opens it, and
 * when the current folder is editable a confirm button returns it to PickKnowledgeFolderActivity.
 * The default factory fixes the filter to "FOLDER", and the filter UI is turned off because
 * getFilterList returns null and invalidateFilterView does nothing. Search mode uses a single
 * folder-search loader in place of the base loaders, and its results replace the list as they
 * arrive. syncData schedules either the search job or a job that fetches the folder's subfolders.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.activities.main_activity.PickKnowledgeFolderActivity;
import com.talsatra.baseclient.knowledge.adapter.KnowledgeEntitiesAdapter;
import com.talsatra.baseclient.knowledge.interfaces.KnowledgeActionClickListener;
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType;
import com.talsatra.baseclient.knowledge.model.enums.sort.EKnowledgeSortType;
import com.talsatra.baseclient.knowledge.model.job.GetAllFoldersOfFolderJob;
import com.talsatra.baseclient.knowledge.model.job.SearchForEntitiesJob;
import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllFoldersEntitiesLoader;
import com.talsatra.baseclient.knowledge.util.KnowledgeUtil;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB;
import com.talsatra.common.utils.BrandingManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KnowledgeFolderPickerFragment extends ToolbarKnowledgeBaseListFragment
        implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    private static final String LOG_TAG = KnowledgeFolderPickerFragment.class.getSimpleName();

    /**
     * Private key, read back by parseArgs; the picker builds its own argument bundle instead of
     * the base class's getArguments.
     */
    private static final String ARG_KNOWLEDGE_ENTITY = LOG_TAG + ".ARG_KNOWLEDGE_ENTITY";

    private KnowledgeFolderEntityDB mKnowledgeFolder;
    private FloatingActionButton mPickBtn;

    /**
     * Only LOADER_ID_SEARCH_FOLDER is ever started; LOADER_ID_SEARCH_ITEMS is declared but no code
     * here uses it.
     */
    private static final int LOADER_ID_SEARCH_ITEMS = 2;
    private static final int LOADER_ID_SEARCH_FOLDER = 3;

    private static final EKnowledgeSortType[] SORT_TYPE_LIST = EKnowledgeSortType.values();

    public static Fragment newInstance( KnowledgeFolderEntityDB folder,
            boolean withBackNavigation )
    {
        // The filter list is fixed to the single string "FOLDER" and wrapped in an ArrayList
        // because putStringArrayList takes that type.
        return newInstance( folder, null, null,
                new ArrayList<>( Collections.singletonList( "FOLDER" ) ),
                        withBackNavigation );
    }

    public static Fragment newInstance( KnowledgeFolderEntityDB folder, String searchKey,
            String sortType, ArrayList<String> filterListStrings, boolean withBackNavigation )
    {
        KnowledgeFolderPickerFragment fragment = new KnowledgeFolderPickerFragment();

        // ARG_SEARCH_KEY, ARG_SORT_TYPE and ARG_FILTER_TYPE are inherited keys; back navigation is
        // stored under the literal key "WITH_BACK_NAVIGATION".
        Bundle args = new Bundle();
        args.putParcelable( ARG_KNOWLEDGE_ENTITY, folder );
        args.putSerializable( ARG_SEARCH_KEY, searchKey );
        args.putString( ARG_SORT_TYPE, sortType );
        args.putStringArrayList( ARG_FILTER_TYPE, filterListStrings );
        args.putBoolean( "WITH_BACK_NAVIGATION", withBackNavigation );

        fragment.setArguments( args );

        return fragment;
    }

    @Override
    protected EKnowledgeSortType[] getSortList() {
        return SORT_TYPE_LIST;
    }

    @Override
    protected EKnowledgeFilterType[] getFilterList() {
        // Returning null offers no filter options in the picker.
        return null;
    }

    @Override
    protected void syncData() {
        super.syncData();
        // Requires mKnowledgeFolder to have been set by parseArgs.
        Integer folderId = mKnowledgeFolder.getItemId();
        if ( isInSearchMode() ) {
            SearchForEntitiesJob.scheduleJobIfRequired( folderId, mQuery );
        } else {
            // Outside search only the folder's subfolders are fetched, since nothing else can be
            // picked.
            GetAllFoldersOfFolderJob.scheduleJob( folderId );
        }
    }

    @Override
    public void onAttach( Context context ) {
        // Arguments are parsed before super.onAttach, so the folder is available during the base
        // attach.
        parseArgs();
        // The adapter is configured only after super.onAttach, which is expected to have created
        // it; favourites check boxes are hidden in the picker.
        super.onAttach( context );
        ( ( KnowledgeEntitiesAdapter ) mAdapter ).setShowFavoritesCheckBox( false );
    }

    @Override
    public void onViewCreated( View view, Bundle savedInstanceState ) {
        super.onViewCreated( view, savedInstanceState );
        parseArgs();
        // initUI runs after parseArgs because it checks whether mKnowledgeFolder is editable.
        initUI( view );
    }

    private void initUI( View view ) {
        // The confirm button is set up only for an editable folder; otherwise it keeps the
        // layout's own visibility and has no click handler.
        if ( KnowledgeUtil.isKnowledgeContainerEditable( mKnowledgeFolder ) ) {
            mPickBtn = view.findViewById( R.id.pick_folder_btn );
            BrandingManager.getInstance().setColorsToView( mPickBtn );
            mPickBtn.setImageResource( R.drawable.ic_check_black );
            mPickBtn.setVisibility( View.VISIBLE );
            mPickBtn.setOnClickListener( v -> {
                FragmentActivity activity = getActivity();
                // The tap finishes only when the host is a PickKnowledgeFolderActivity; under any
                // other host it does nothing.
                if ( activity instanceof PickKnowledgeFolderActivity ) {
                    ( ( PickKnowledgeFolderActivity ) activity )
                            .finishWithResult( mKnowledgeFolder );
                }
            });
        }
    }

    /**
     * Left empty, so the inherited filter view is never updated in the picker.
     */
    @Override
    protected void invalidateFilterView( ArrayList<String> emptyFilterList ) {

    }

    protected void parseArgs() {
        if ( getArguments() != null ) {
            mKnowledgeFolder = getArguments().getParcelable( ARG_KNOWLEDGE_ENTITY );
        }
    }

    @Override
    protected void onNewData( List<KnowledgeBaseEntityDB> folderList ) {
        super.onNewData( folderList );

        if ( mKnowledgeFolder != null ) {
            invalidateActionbar();
        }
    }

    @Override
    public void invalidateActionbar() {
        if ( isFragmentIsAlive() && isCurrentlyVisible() ) {
            super.invalidateActionbar();
        }
    }

    private boolean isCurrentlyVisible() {
        return isVisible();
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        return new KnowledgeEntitiesAdapter( this, this );
    }

    @Override
    public boolean onQueryTextChange( String query ) {
        if ( !isFragmentIsAlive() ) {
            return true;
        }

        // The adapter filters its current rows at once; mQuery is then set so the following
        // isInSearchMode checks see the new query.
        mAdapter.filter( query );
        mQuery = query;

        SearchForEntitiesJob.scheduleJobIfRequired(
                mKnowledgeFolder.getItemId(), query );

        ( ( KnowledgeEntitiesAdapter ) mAdapter ).setShowFolderName( isInSearchMode() );
        Bundle path = getSortAndFilterBundle();
        if ( isInSearchMode() ) {
            // Only loader 1 is killed here before the single folder-search loader restarts with
            // the current sort bundle.
            killOldLoader( 1 );
            getLoaderManager().restartLoader( LOADER_ID_SEARCH_FOLDER, path, this );
        } else {
            // On leaving search the folder-search loader is killed and updateLoaders falls back to
            // the base loaders.
            killOldLoader( LOADER_ID_SEARCH_FOLDER );
            updateLoaders();
        }

        return true;
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader( int id, Bundle path ) {
        AbsKnowledgeBaseEntitiesLoader loader = super.onCreateLoader( id, path );

        if ( loader != null ) {
            return loader;
        }

        // Any id the base class does not handle gets a folder-search loader, whatever the id.
        loader =  new KnowledgeSearchAllFoldersEntitiesLoader( getActivity() );

        updateLoaderArg( path, loader );

        return loader;
    }

    @Override
    protected void initLoaders() {
        if ( isInSearchMode() ) {
            getLoaderManager().initLoader( LOADER_ID_SEARCH_FOLDER, getSortAndFilterBundle(), this );
        } else {
            super.initLoaders();
        }
    }

    @Override
    protected void updateLoaders() {
        Bundle path = getSortAndFilterBundle();

        if ( isInSearchMode() ) {
            getLoaderManager().restartLoader( LOADER_ID_SEARCH_FOLDER, path, this );
        } else {
            super.updateLoaders();
        }
    }

    @Override
    public void onLoadFinished(
            Loader<List<KnowledgeBaseEntityDB>> loader,
            List<KnowledgeBaseEntityDB> entityList )
    {
        if ( isInSearchMode() ) {
            // Only the folder-search results are shown in search mode; results from any other
            // loader are dropped without calling the base method.
            switch ( loader.getId() ) {
                case LOADER_ID_SEARCH_FOLDER:
                    mFolderList = entityList;
                    // A copy is passed on, so later changes to the displayed list do not alter
                    // mFolderList.
                    entityList = new ArrayList<>( mFolderList );
                    break;
                default:
                    return;
            }
        }

        super.onLoadFinished( loader, entityList );
    }

    @Override
    public void onItemClick( KnowledgeBaseEntityDB knowledgeEntity, Integer position ) {
        // Full details are fetched asynchronously, and only entities whose type is "FOLDER" open a
        // deeper picker level; taps on any other type do nothing.
        mDbManager.getFullDetailedItemById( knowledgeEntity, position, fullEntity -> {
            if ( fullEntity.getType().equals( "FOLDER" ) ) {
                mBaseFragmentNavigationManager.onKnowledgeFolderPickerItemClicked( this,
                        fullEntity, getKnowledgeContainer(), forceBackNavigation() );
            }
        });
    }

    private String getFolderName() {
        if ( mKnowledgeFolder == null ) {
            return "";
        }

        return mKnowledgeFolder.getName();
    }

    @Override
    protected int getFolderId() {
        return mKnowledgeFolder.getItemId();
    }

    @Override
    protected String getKnowledgeScreenType() {
        // Reports the same screen type string as KnowledgeFolderFragment, whose LOG_TAG is its
        // simple class name.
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
        // With back navigation the picker pops itself and consumes the press; otherwise returning
        // false leaves the press to the caller.
        if ( isWithBackNavigation() ) {
            mBaseFragmentNavigationManager.popBackStack( this );
            return true;
        } else {
            return false;
        }
    }

    public KnowledgeFolderEntityDB getKnowledgeFolder() {
        return mKnowledgeFolder;
    }
}
