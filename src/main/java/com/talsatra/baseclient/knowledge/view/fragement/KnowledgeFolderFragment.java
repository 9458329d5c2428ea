/*
 * Shows the knowledge entities inside one folder, taken from the fragment arguments, and switches
 * between the base class's normal loaders and two search loaders depending on whether a query is
 * active. When a query makes the fragment enter search mode, loaders 0 and 1 are killed and a
 * folder-search and an item-search loader are restarted. Their results are kept separately in
 * mFolderList and mItemList and merged folders-first before reaching the base onLoadFinished.
 * syncData schedules background jobs, either a search job or jobs for the folder's entities and
 * its containers' entities. Between onStart and onStop a local broadcast receiver forwards upload
 * progress to the adapter.
 */
package com.talsatra.baseclient.knowledge.view.fragement;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.talsatra.common.utils.s3uploader.S3UploadEventReceiver;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeFolderFragment extends KnowledgeBaseListFragment
        implements KnowledgeActionClickListener<KnowledgeBaseEntityDB> {

    private static final String LOG_TAG = KnowledgeFolderFragment.class.getSimpleName();

    /**
     * The key is built from LOG_TAG so it cannot clash with keys of other classes, and it is
     * protected so subclasses in the package can read the same argument.
     */
    protected static final String ARG_KNOWLEDGE_ENTITY = LOG_TAG + ".ARG_KNOWLEDGE_ENTITY";

    private KnowledgeFolderEntityDB mKnowledgeFolder;

    private S3UploadEventReceiver mS3UploadEventReceiver;

    /**
     * Ids of the two search loaders; onCreateLoader builds a loader for these only when the base
     * class returned none for the id.
     */
    private static final int LOADER_ID_SEARCH_ITEMS = 2;
    private static final int LOADER_ID_SEARCH_FOLDER = 3;

    /**
     * Every sort type is offered; the array is shared by all instances and returned as is.
     */
    private static final EKnowledgeSortType[] SORT_TYPE_LIST = EKnowledgeSortType.values();
    /**
     * Double-brace initialisation creates an anonymous ArrayList subclass holding the entity-type
     * filter group followed by OFFLINE and PRIVATE; the list is static and shared, so callers must
     * copy it before changing it.
     */
    private static final List<EKnowledgeFilterType> FILTER_TYPE_LIST =
        new ArrayList<EKnowledgeFilterType>(
                EKnowledgeFilterType.getEntityTypeFilterGroup() )
        {{
            add( EKnowledgeFilterType.OFFLINE );
            add( EKnowledgeFilterType.PRIVATE );
        }};

    @Override
    protected EKnowledgeSortType[] getSortList() {
        return SORT_TYPE_LIST;
    }

    @Override
    protected EKnowledgeFilterType[] getFilterList() {
        // Copies the shared static list so removing OFFLINE below never alters it for later calls
        // or other instances.
        List<EKnowledgeFilterType> filterList = new ArrayList<>( FILTER_TYPE_LIST );
        if ( !PersistenceManager
                .getInstance()
                .getOrganizationConfiguration()
                .getKnowledgeConfiguration()
                .getSupportOffline() )
        {
            // OFFLINE is offered only when the organisation's knowledge configuration supports
            // offline; otherwise the returned array is one entry shorter.
            filterList.remove( EKnowledgeFilterType.OFFLINE );
        }

        // Passing a correctly sized array lets toArray fill it in place rather than allocating
        // another.
        return filterList.toArray( new EKnowledgeFilterType[ filterList.size() ]);
    }

    /**
     * Opens the folder with no search key, sort type or filter list.
     */
    public static Fragment newInstance( KnowledgeFolderEntityDB folder, boolean withBackNavigation ) {
        return newInstance( folder, null,
                null, null, withBackNavigation );
    }

    public static Fragment newInstance( KnowledgeFolderEntityDB folder, String searchKey,
            String sortType, ArrayList<String> filterListStrings, boolean withBackNavigation )
    {
        KnowledgeFolderFragment fragment = new KnowledgeFolderFragment();
        fragment.setArguments( getArguments(
                folder, searchKey, sortType,
                filterListStrings, withBackNavigation ) );

        return fragment;
    }

    @Override
    protected void syncData() {
        super.syncData();
        // mKnowledgeFolder must already be set by parseArgs; a missing folder argument would make
        // this call throw.
        Integer folderId = mKnowledgeFolder.getItemId();
        // A search only schedules the search job for the current query; outside search both the
        // folder's own entities and its containers' entities are refreshed.
        if ( isInSearchMode() ) {
            SearchForEntitiesJob.scheduleJobIfRequired( folderId, mQuery );
        } else {
            GetAllEntitiesOfFolderJob.scheduleJob( folderId );
            GetAllEntitiesOfContainersInFolderJob.scheduleJob( folderId );
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The receiver is created here and unregistered in onStop, so progress is only delivered
        // while the fragment is started; each start replaces the field with a fresh receiver.
        initS3Receiver();
    }

    private void initS3Receiver() {
        mS3UploadEventReceiver = new S3UploadEventReceiver() {
            // Progress is matched to a list row by uniqueId; the cast relies on createAdapter
            // always returning a KnowledgeEntitiesAdapter.
            @Override
            public void onProgress( String uniqueId, String key, int progress ) {
                ( ( KnowledgeEntitiesAdapter ) mAdapter ).notifyItemProgress( uniqueId, progress );
            }

            @Override
            public void onError( String uniqueId, String message ) {
                Log.e( LOG_TAG, "onError(): " + uniqueId + " path " + message );
            }

            @Override
            public void onMultipleUploadCompleted() {

            }

            @Override
            public void onSingleUploadCompleted( String tag, String key, String s ) {

            }
        };

        LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext() )
                .registerReceiver( mS3UploadEventReceiver, S3UploadEventReceiver.getIntentFilter() );
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(BaseTalsaTraApplication.getContext() )
                .unregisterReceiver( mS3UploadEventReceiver );
    }

    @Override
    public void onAttach(Context context) {
        // Arguments are parsed before super.onAttach so the folder is already set if the base
        // attach logic needs it.
        parseArgs();
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the arguments again after the base view setup has run.
        parseArgs();
    }

    protected void parseArgs() {
        if ( getArguments() != null ) {
            // Leaves mKnowledgeFolder null if the key is absent, which getFolderName handles but
            // getFolderId and syncData do not.
            mKnowledgeFolder = getArguments().getParcelable( ARG_KNOWLEDGE_ENTITY );
        }
    }

    @Override
    protected void onNewData( List<KnowledgeBaseEntityDB> entityList ) {
        super.onNewData( entityList );

        // The action bar title and subtitle come from the folder, so they are refreshed only once
        // a folder is known.
        if ( mKnowledgeFolder != null ) {
            invalidateActionbar();
        }
    }

    @Override
    public void invalidateActionbar() {
        // Updates the action bar only while the fragment is alive and visible; isVisible is false
        // when the fragment is hidden, detached or has no attached view.
        if ( isFragmentIsAlive() && isCurrentlyVisible() ) {
            super.invalidateActionbar();
        }
    }

    private boolean isCurrentlyVisible() {
        return isVisible();
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        // This fragment is passed for both constructor arguments; it implements
        // KnowledgeActionClickListener.
        return new KnowledgeEntitiesAdapter( this, this );
    }

    @Override
    public boolean onQueryTextChange( String query ) {
        // Returning true reports the query as handled even though nothing is done once the
        // fragment is no longer alive.
        if ( !isFragmentIsAlive() ) {
            return true;
        }

        // The adapter filters its current rows at once, while the loaders restarted below fetch
        // fresh results.
        mAdapter.filter( query );
        mQuery = query;

        // mQuery is updated first, so the search job and the isInSearchMode checks below see the
        // new query.
        SearchForEntitiesJob.scheduleJobIfRequired(
                mKnowledgeFolder.getItemId(), query );

        ( ( KnowledgeEntitiesAdapter ) mAdapter ).setShowFolderName( isInSearchMode() );
        // One bundle with the current sort and filter settings is shared by both search loaders.
        Bundle path = getSortAndFilterBundle();
        if ( isInSearchMode() ) {
            // Loaders 0 and 1 are killed before the search loaders restart, so their results
            // cannot reach onLoadFinished during the search.
            killOldLoader( 0 );
            killOldLoader( 1 );

            getLoaderManager().restartLoader( LOADER_ID_SEARCH_FOLDER, path, this );
            getLoaderManager().restartLoader( LOADER_ID_SEARCH_ITEMS, path, this );
        } else {
            // On leaving search the search loaders are killed; updateLoaders then falls through to
            // the base loaders because search mode is now off.
            killOldLoader( LOADER_ID_SEARCH_FOLDER );
            killOldLoader( LOADER_ID_SEARCH_ITEMS );
            updateLoaders();
        }

        return true;
    }

    @Override
    public AbsKnowledgeBaseEntitiesLoader onCreateLoader( int id, Bundle path ) {
        // The base class creates loaders for the ids it knows; null means the id belongs to one of
        // the search loaders handled below.
        AbsKnowledgeBaseEntitiesLoader loader = super.onCreateLoader( id, path );

        if ( loader != null ) {
            return loader;
        }

        switch ( id ) {
            case LOADER_ID_SEARCH_FOLDER:
                loader = new KnowledgeSearchAllFoldersEntitiesLoader( getActivity() );
                break;
            case LOADER_ID_SEARCH_ITEMS:
                loader = new KnowledgeSearchAllItemsEntitiesLoader( getActivity() );
                break;
            default:
                break;
        }

        updateLoaderArg( path, loader );

        return loader;
    }

    @Override
    protected void initLoaders() {
        // initLoader reuses an existing loader with the same id, so returning to the screen
        // mid-search keeps the running searches.
        if ( isInSearchMode() ) {
            getLoaderManager().initLoader( LOADER_ID_SEARCH_ITEMS, getSortAndFilterBundle(), this );
            getLoaderManager().initLoader( LOADER_ID_SEARCH_FOLDER, getSortAndFilterBundle(), this );
        } else {
            super.initLoaders();
        }
    }

    @Override
    protected void updateLoaders() {
        Bundle path = getSortAndFilterBundle();

        if ( isInSearchMode() ) {
            getLoaderManager().restartLoader( LOADER_ID_SEARCH_ITEMS, path, this );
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
            // In search mode, folder and item results are merged, folders first
            switch ( loader.getId() ) {
                case LOADER_ID_SEARCH_FOLDER:
                    // Each loader fills only its own half, and the other half keeps its last
                    // result; for example 2 new folders plus 5 items from an earlier load give a
                    // 7-entry list with the folders first.
                    mFolderList = entityList;
                    break;
                case LOADER_ID_SEARCH_ITEMS:
                    mItemList = entityList;
                    break;
                default:
                    // In search mode, results from any other loader are dropped without calling
                    // the base onLoadFinished.
                    return;
            }

            // A new list is built so neither stored half is changed by later merges.
            entityList = new ArrayList<>();
            entityList.addAll( mFolderList );
            entityList.addAll( mItemList );
        }

        super.onLoadFinished( loader, entityList );
    }

    private String getFolderName() {
        // Without a folder the action bar title is empty rather than null.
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
        // The screen type is the simple class name, the same value used for logging.
        return LOG_TAG;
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
        // With back navigation the fragment pops itself and consumes the press; otherwise
        // returning false leaves the press to the caller.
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

    @Override
    protected boolean shouldShowEmptyContentSubtitle() {
        // The empty-content subtitle is shown only when the folder can be edited.
        return KnowledgeUtil.isKnowledgeContainerEditable( mKnowledgeFolder );
    }
}
