/*
 * Shows one knowledge procedure as a list of its steps, with forward and start buttons and a
 * more-info menu item. The procedure and two flags come from the fragment arguments. Its id keys
 * both a local loader and a background fetch job. When the loader delivers, the loaded procedure
 * replaces mProcedure, its steps are sorted by order index, and they are handed to the base class
 * as base entities. Job broadcasts either open an authorisation dialog, for this procedure's fetch
 * error, or go to the base class. Both paths refresh the horizontal progress bar. updateViewState
 * ties the spinner and all control buttons to whether the inherited mData list is empty.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.knowledge.adapter.procedure.KnowledgeProcedureAdapter;
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob;
import com.talsatra.baseclient.knowledge.model.loader.procedure.KnowledgeProcedureLoader;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeBaseEntityDBFragment;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeGetEntitiesProgressHelper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SnackBarUtil;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.google.android.gms.common.util.CollectionUtils;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Most list, search and loader behaviour is inherited. This class supplies the procedure-specific
 * loader, adapter, layout ids and click routing.
 */
public class KnowledgeProcedureFragment extends KnowledgeBaseEntityDBFragment {

    /**
     * Used as the log tag and inside the analytics category string built in getAnalyticsCategory.
     */
    public static final String TAG = "KnowledgeProcedureFragment";

    ////////////////////////////// Constants //////////////////////////////////////

    private static final int    PROCEDURE_LOADER        = 0x51;

    /**
     * Bundle keys written by newInstance and read back by parseArgs; the two must stay in sync.
     */
    private static final String ARG_KNOWLEDGE_PROCEDURE = "ARG_KNOWLEDGE_PROCEDURE";
    private static final String ARG_BACKWARD_NAVIGATION = "ARG_BACKWARD_NAVIGATION";
    private static final String ARG_FORWARDING_ENABLED  = "ARG_FORWARDING_ENABLED";


   ////////////////////////////// Members //////////////////////////////////////

    private KnowledgeProcedureEntityDB mProcedure;
    /**
     * Passed both to the click helper in onActivityCreated and to the details request in
     * onMoreInfoMenuClicked.
     */
    private boolean                    mSharingBackwardNavigation;
    /**
     * Defaults to true, matching the default that parseArgs uses when the argument is absent.
     */
    private boolean                    mForwardingEnabled = true;

    /////////////////////////// Views //////////////////////////

    private ImageButton      mFabButton;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why enableControlButtons checks it
     * before use.
     */
    private MenuItem         mMoreInfoMenuItem;
    private ProgressBar      mLoadingProgressBar;
    private View             mStartButton;
    private ProgressBar      mHorizontalLoadingProgressBar;

    ////////////////////////// Constructors  /////////////////////////

    public KnowledgeProcedureFragment() {
    }

    /**
     * The returned fragment carries everything in its arguments bundle, so Android can recreate it
     * with the no-argument constructor and parseArgs restores the same state.
     */
    public static Fragment newInstance( KnowledgeProcedureEntityDB procedure,
                                        boolean sharingBackwardNavigation,
                                        boolean forwardingEnabled) {
        KnowledgeProcedureFragment fragment = new KnowledgeProcedureFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_KNOWLEDGE_PROCEDURE, procedure);
        args.putBoolean(ARG_BACKWARD_NAVIGATION, sharingBackwardNavigation);
        args.putBoolean(ARG_FORWARDING_ENABLED, forwardingEnabled);

        fragment.setArguments(args);
        return fragment;
    }

    /////////////////////////// Override Methods //////////////////////////

    @Override
    public void onAttach(Context context) {
        // Reads the arguments before super.onAttach, so the fields are already set when the base
        // class's attach code runs.
        parseArgs();

        super.onAttach(context);
    }

    /**
     * Without an arguments bundle, every field keeps its initial value, so mProcedure stays null.
     */
    protected void parseArgs() {
        if (getArguments() != null) {
            mProcedure                  = getArguments().getParcelable(ARG_KNOWLEDGE_PROCEDURE);
            mSharingBackwardNavigation  = getArguments().getBoolean(ARG_BACKWARD_NAVIGATION);
            // A missing forwarding flag reads as true, so older bundles keep forwarding enabled.
            mForwardingEnabled          = getArguments().getBoolean(ARG_FORWARDING_ENABLED, true);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after the base class has finished its own setup, since mClickProcessHelper is an
        // inherited field.
        mClickProcessHelper.setSharingBackwardNavigation(mSharingBackwardNavigation);
    }

    @Override
    protected void syncData() {
        // Schedules the background fetch for this procedure id and reports the sync as complete at
        // once. The job's outcome arrives later through broadcasts handled in handleJobBroadcast.
        GetProcedureJob.scheduleJob(mProcedure.getItemId().intValue());
        signalSyncDataComplete();
    }

    @Override
    protected void onDataFetched(List<KnowledgeBaseEntityDB>  fetchedData) {
        // Only logs the count; the steps reach the list through onLoadFinished instead.
        Log.d(TAG, "onDataFetched: " + fetchedData.size());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SoftKeyboardUtil.hideKeyboard(this);
        // Re-reads the arguments, so mProcedure is reset to the bundled copy until the loader
        // delivers again.
        parseArgs();

        setTitleInfo();

        mFabButton              = view.findViewById(R.id.fab_forward);
        mStartButton            = view.findViewById(R.id.fab_start_procedure);

        // With forwarding disabled, both the forward and the start buttons are hidden and get no
        // click listeners.
        if (mForwardingEnabled) {
            mFabButton.setOnClickListener(v -> onItemForwardClick(mProcedure));
            BrandingManager.getInstance().setColorsToView(mFabButton);

            mStartButton.setOnClickListener(v -> onProcedureStartClick(mProcedure));
            BrandingManager.getInstance().setColorsToView(mStartButton);
        } else {
            mFabButton.setVisibility(View.GONE);
            mStartButton.setVisibility(View.GONE);
        }

        // Both progress bars must be looked up before updateViewState, which dereferences the
        // circular one.
        mLoadingProgressBar = view.findViewById(R.id.circle_progress_bar);
        mHorizontalLoadingProgressBar = view.findViewById(R.id.loading_progress_bar);

        updateViewState();
        restoreSearchBarIfNeeded();
    }

    /**
     * Updates the toolbar only when the parent is MainKnowledgeFragment and its toolbar exists.
     * The subtitle uses a plural string with the step count as both quantity and argument, for
     * example 3 steps.
     */
    private void setTitleInfo() {
        Fragment fragment = getParentFragment();

        if(fragment instanceof MainKnowledgeFragment) {
            Toolbar toolbar = ((MainKnowledgeFragment) fragment).getToolBar();

            if(toolbar != null) {
                toolbar.setTitle(mProcedure.getName());
                toolbar.setSubtitle(ResourcesManager
                                        .getQuantityString(R.plurals.steps_count,
                                                mProcedure.getProcedureSteps().size(),
                                                mProcedure.getProcedureSteps().size()));
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader,
                               List<KnowledgeBaseEntityDB> data) {
        Log.d(TAG, "onLoadFinished");
        // An empty result leaves mProcedure and the list unchanged and only refreshes the view
        // state.
        if (!data.isEmpty()) {
            // Only the first loaded entity is used, cast to a procedure.
            mProcedure = (KnowledgeProcedureEntityDB) data.get(0);
            // Sorts the step list in place before it is wrapped, so the adapter receives the steps
            // in order-index order.
            Collections.sort(mProcedure.getProcedureSteps(),
                    new KnowledgeBaseEntityDB.OrderIndexComparator());
            setTitleInfo();
            super.onLoadFinished(loader, mProcedure.getStepsWrappedInBaseEntities());

            // With no steps loaded and no network, a snackbar reports the missing network.
            if(CollectionUtils.isEmpty(mProcedure.getProcedureSteps())) {
                if (!NetworkAndInternetStateManager.INSTANCE.getNetworkAvailable()) {
                    SnackBarUtil.INSTANCE.showNetworkUnavailableSnackBarWithCheck();
                }
            }
        }
        updateViewState();
    }

    @Override
    protected void initLoaders() {
        // Passes no bundle; onCreateLoader builds the loader from mProcedure's id instead.
        getLoaderManager().initLoader(PROCEDURE_LOADER, null, this);
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        return new KnowledgeProcedureAdapter(this);
    }

    @Override
    protected int getActionBarMenuID() {
        return R.menu.menu_knowledge_procedure;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Keeps a reference to the more-info item, then refreshes the view state so its enabled
        // state matches the current data.
        if (getActionBarMenuID() != 0) {
            inflater.inflate(getActionBarMenuID(), menu);
            mMoreInfoMenuItem = menu.findItem(R.id.more_info);
        }

        updateViewState();
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");

        // If the base class consumes the back press, stop there. Otherwise hide the keyboard and
        // pop the back stack. True is returned either way.
        if(super.onBackPressed()) {
            return true;
        }

        SoftKeyboardUtil.hideKeyboard(this);
        mFragmentEventListener.popBackStackImmediate();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        String action = null;

        // The home button records an analytics action and goes back. More info opens the details
        // screen. Any other item falls through to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                action = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
                onBackPressed();
                SoftKeyboardUtil.hideKeyboard(this);

                ret =  true;
                break;
            case R.id.more_info:
                onMoreInfoMenuClicked();

                ret =  true;
                break;
        }

        if (action != null) {
            sendAnalyticsEvent(action);
        }

        // Returns true when this switch handled the item or the base class did.
        if (!ret && !super.onOptionsItemSelected(item)) {
            return false;
        }

        return true;
    }

    /**
     * Forwards the current procedure and both flags, so the details screen keeps the same
     * navigation and forwarding settings.
     */
    public void onMoreInfoMenuClicked() {
        mFragmentEventListener.onKnowledgeItemDetailsDisplayRequest(this, mProcedure,
                                                                    mSharingBackwardNavigation,
                                                                    mForwardingEnabled);
    }

    @Override
    public Loader<List<KnowledgeBaseEntityDB>> onCreateLoader(int i, Bundle bundle) {
        // Depends on mProcedure being set, which parseArgs does from the arguments.
        return new KnowledgeProcedureLoader(getActivity(), mProcedure.getItemId());
    }

    @Override
    protected String getActionBarTitle() {
        // Left empty because setTitleInfo writes the title and subtitle directly on the parent
        // toolbar.
        return "";
    }

    @Override
    protected RecyclerView.ItemDecoration getDivider() {
        // Uses the branded vertical divider drawable when a context and the drawable exist;
        // otherwise the base class divider is used.
        if (getContext() != null) {
            Drawable drawable = ContextCompat.getDrawable(getContext(),
                    R.drawable.background_color_divider);
            if (drawable != null) {
                DividerItemDecoration decoration = new DividerItemDecoration(getContext(),
                        DividerItemDecoration.VERTICAL);
                decoration.setDrawable(drawable);
                return decoration;
            }
        }

        return super.getDivider();
    }

    @Override
    protected String getAnalyticsCategory() {
        // Resolves to "Knowledge KnowledgeProcedureFragment Screen".
        return "Knowledge " + TAG + " Screen";
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.fragment_knowledge_procedure;
    }

    @Override
    protected int getSwipeRefreshId() {
        return R.id.swipe_refresh_layout;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.tools_recycler_view;
    }



    @Override
    public void onItemClick(KnowledgeBaseEntityDB item, Integer position) {
        dismissSearchAndSaveSearchQuery();
        // Closes the search while saving its query, then opens the clicked step together with its
        // parent procedure.
        mFragmentEventListener.onProcedureStepsClicked(this, mProcedure,
                (KnowledgeProcedureStepEntityDB) item);
    }

    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB item, Integer position) {
        // Casts the item to a procedure and passes its self-saved-offline flag to the click
        // helper.
        mClickProcessHelper.onProcedureItemOfflineClick((KnowledgeProcedureEntityDB) item, item.isSelfSavedOffline());
    }

    @Override
    protected String getSortType() {
        // Sort key handed to the base class, matching the order-index sorting done in
        // onLoadFinished.
        return "ORDER_IDX";
    }

    @Override
    protected ArrayList<String> getFilters() {
        // No filters are applied to this list.
        return null;
    }

    @Override
    protected boolean hasSearchFunctionality() {
        return true;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting a query is not handled here.
        return false;
    }

    @Override
    protected void handleJobBroadcast(Intent intent) {
        String action = intent.getAction();
        // Broadcasts without an action are dropped before the progress bar update.
        if(action == null) {
            return;
        }

        // A get_procedure job error gets special handling; every other broadcast goes to the base
        // class.
        if (TextUtils.equals(intent.getStringExtra("extra.job.tag"), "get_procedure")
                && TextUtils.equals(action, "action.fbjob.error")) {

            // Only react to errors of the job for this procedure

            if(mProcedure.getItemId().intValue() == intent.getIntExtra("procedure_id", -1)) {
                // Confirming the dialog hands control to the navigation manager's
                // permission-denied handling.
                DialogFactory.createProcedureErrorAuthorisationDialog(getContext(), () ->
                        mBaseFragmentNavigationManager.onFolderPermissionDenied());
            }
        } else {
            super.handleJobBroadcast(intent);
        }

        // Runs for every broadcast that has an action, whichever branch handled it.
        KnowledgeGetEntitiesProgressHelper.updateProgressBarVisibility(intent,
                mHorizontalLoadingProgressBar);
    }

    ///////////////////////// Private Methods //////////////////////////////////

    private void updateViewState() {
        // Data counts as present when the inherited mData list is non-empty. The circular spinner
        // shows only while that list is empty or null.
        boolean visible = !CollectionUtils.isEmpty(mData);
        mLoadingProgressBar.setVisibility(visible ? View.GONE : View.VISIBLE);
        enableControlButtons(visible);

        Log.d(TAG, "updateViewState: " + visible);
    }

    /**
     * The menu item, forward button and start button stay disabled until steps have been loaded.
     */
    private void enableControlButtons(boolean visible) {
        if (mMoreInfoMenuItem != null) {
            mMoreInfoMenuItem.setEnabled(visible);
        }
        mFabButton.setEnabled(visible);
        mStartButton.setEnabled(visible);
    }

}
