/*
 * Shows one knowledge procedure as a searchable list of its steps, with the procedure name and
 * step count in the toolbar. The procedure and two flags come from the arguments built by
 * newInstance. A loader keyed by the procedure's id then replaces mProcedure with the stored
 * entity, sorts its steps and hands them to the base class as the list data. updateViewState ties
 * the spinner and the forward, start and more-info controls to whether that data is empty, and it
 * runs after view creation, menu creation and every load. syncData schedules a background job, and
 * an error broadcast from that job for this procedure opens a dialog whose callback finishes the
 * activity.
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

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.activities.base.ToolbarActivity;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.dialogs.DialogFactory;
import com.talsatra.baseclient.knowledge.adapter.procedure.KnowledgeProcedureAdapter;
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob;
import com.talsatra.baseclient.knowledge.model.loader.procedure.KnowledgeProcedureLoader;
import com.talsatra.baseclient.knowledge.view.fragement.ToolbarKnowledgeBaseEntityDBFragment;
import com.talsatra.baseclient.knowledge.view.helper.KnowledgeGetEntitiesProgressHelper;
import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.utils.BrandingManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.Toaster;
import com.google.android.gms.common.util.CollectionUtils;
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager;
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallListener;
import com.renvevex.lime.hlsdk.core.ui.ongoing_session.OngoingCallMiniView;
import com.renvevex.lime.hlsdk.core.ui.session_banner.ActiveSessionBanner;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolbarKnowledgeProcedureFragment extends ToolbarKnowledgeBaseEntityDBFragment {

    /**
     * Used as the tag for every log line in this class.
     */
    public static final String TAG = "KnowledgeProcedureFragment";

    /**
     * Bundle key for the forwarding flag; when the key is absent, parseArgs falls back to true.
     */
    private static final String ARG_FORWARDING_ENABLED = "ARG_FORWARDING_ENABLED";

    /**
     * Loader id passed to initLoader; the loader manager hands back an existing loader with this
     * id instead of creating a new one.
     */
    private static final int PROCEDURE_LOADER = 81;
    private static final String ARG_KNOWLEDGE_PROCEDURE = "ARG_KNOWLEDGE_PROCEDURE";
    private static final String ARG_BACKWARD_NAVIGATION = "ARG_BACKWARD_NAVIGATION";

    private KnowledgeProcedureEntityDB mProcedure;
    private boolean mSharingBackwardNavigation;
    /**
     * Starts true and keeps that value when there are no arguments at all.
     */
    private boolean mForwardingEnabled = true;

    private ProgressBar mLoadingProgressBar;
    private ProgressBar mHorizontalLoadingProgressBar;
    private MenuItem mMoreInfoMenuItem;
    private ImageButton mFabButton;
    private View mStartButton;

    private ActiveSessionBanner activeSessionBanner;
    private OngoingCallMiniView minimizedCallView;

    public ToolbarKnowledgeProcedureFragment() {
        //required
    }

    /**
     * The procedure and both flags go into the arguments bundle under the same keys that parseArgs
     * reads back.
     */
    public static Fragment newInstance(KnowledgeProcedureEntityDB procedure, boolean backwardNavigation, boolean isForwardingEnabled) {
        Fragment fragment = new ToolbarKnowledgeProcedureFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KNOWLEDGE_PROCEDURE, procedure);
        args.putBoolean(ARG_BACKWARD_NAVIGATION, backwardNavigation);
        args.putBoolean(ARG_FORWARDING_ENABLED, isForwardingEnabled);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        // Arguments are parsed before the base class attach logic runs, so mProcedure and the
        // flags are already set by then.
        parseArgs();
        super.onAttach(context);
    }

    protected void parseArgs() {
        if (getArguments() != null) {
            mProcedure = getArguments().getParcelable(ARG_KNOWLEDGE_PROCEDURE);
            mSharingBackwardNavigation = getArguments().getBoolean(ARG_BACKWARD_NAVIGATION);
            // The default of true matches the field's initial value, so callers that omit the key
            // keep forwarding on.
            mForwardingEnabled = getArguments().getBoolean(ARG_FORWARDING_ENABLED, true);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passes the backward-navigation flag to the click helper inherited from the base class.
        mClickProcessHelper.setSharingBackwardNavigation(mSharingBackwardNavigation);
    }

    @Override
    protected void syncData() {
        // Only schedules the job and reports sync complete at once, without waiting for it; a
        // failure returns later through handleJobBroadcast.
        GetProcedureJob.scheduleJob(mProcedure.getItemId().intValue());
        signalSyncDataComplete();
    }

    @Override
    protected void onDataFetched(List<KnowledgeBaseEntityDB> result) {
        // Only logs the count; the list is filled in onLoadFinished instead.
        Log.d(TAG, "onDataFetched: " + result.size());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SoftKeyboardUtil.hideKeyboard(this);

        // Reads the same arguments a second time so mProcedure is set before setTitleInfo
        // dereferences it.
        parseArgs();
        setTitleInfo();
        mFabButton = view.findViewById(R.id.fab_forward);
        mStartButton = view.findViewById(R.id.fab_start_procedure);
        activeSessionBanner = view.findViewById(R.id.active_session_banner);
        minimizedCallView = view.findViewById(R.id.minimized_call_view);

        // When forwarding is off, both buttons are hidden and get no listeners, but
        // enableControlButtons still toggles them.
        if (mForwardingEnabled) {
            mFabButton.setOnClickListener(v -> onItemForwardClick(mProcedure));
            BrandingManager.getInstance().setColorsToView(mFabButton);

            mStartButton.setOnClickListener(v -> onProcedureStartClick(mProcedure));
            BrandingManager.getInstance().setColorsToView(mStartButton);
        } else {
            mFabButton.setVisibility(View.GONE);
            mStartButton.setVisibility(View.GONE);
        }

        mLoadingProgressBar = view.findViewById(R.id.circle_progress_bar);
        mHorizontalLoadingProgressBar = view.findViewById(R.id.loading_progress_bar);
        // Must come after the two buttons and the circular bar are assigned, because
        // updateViewState uses them without null checks.
        updateViewState();

        restoreSearchBarIfNeeded();

        // Joins the chosen session only when the network is available; otherwise it shows a toast
        // and does nothing else.
        activeSessionBanner.setSessionRequestedListener(session -> {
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
        // Called last because the observers write into the banner and mini view found above; they
        // are bound to the view lifecycle, so they stop when the view is destroyed.
        observeState();
    }

    private void observeState() {
        BaseTalsaTraApplication.getInstance().getHLActiveSessionHandler().getSessionsData()
                .observe(getViewLifecycleOwner(), sessions -> activeSessionBanner.setSessions(sessions));
        BaseTalsaTraApplication.getInstance().getCallViewHolder().getMinimizedCall().observe(getViewLifecycleOwner(), call -> {
            // A null call clears the mini view by passing null for both its view and its title.
            if (call == null) {
                minimizedCallView.setCallInfo(null, null);
            } else {
                minimizedCallView.setCallInfo(call.getMiniView(), call.getCallTitle());
            }
        });
    }

    private void setTitleInfo() {
        ToolbarActivity activity = getToolbarActivity();
        if (activity != null) {
            Toolbar toolBar = activity.getToolBar();
            if (toolBar != null) {
                toolBar.setTitle(mProcedure.getName());
                // The step count is both the quantity that picks the plural form and the format
                // argument, so three steps pick the plural for 3 and print 3.
                toolBar.setSubtitle(ResourcesManager.getQuantityString(R.plurals.steps_count, mProcedure.getProcedureSteps().size(), mProcedure.getProcedureSteps().size()));
            }
        }
    }

    @Override
    public void onLoadFinished(Loader<List<KnowledgeBaseEntityDB>> loader, List<KnowledgeBaseEntityDB> data) {
        Log.d(TAG, "onLoadFinished");
        // An empty result keeps the previous procedure and list; only the view state is refreshed.
        if (!data.isEmpty()) {
            mProcedure = (KnowledgeProcedureEntityDB) data.get(0);
            // Sorts the procedure's own step list in place by order index, so the wrapped list
            // handed on below comes out in that order.
            Collections.sort(mProcedure.getProcedureSteps(), new KnowledgeBaseEntityDB.OrderIndexComparator());
            setTitleInfo();
            // The base class gets the steps wrapped as base entities, not the procedure itself, as
            // its list data.
            super.onLoadFinished(loader, mProcedure.getStepsWrappedInBaseEntities());
        }
        updateViewState();
    }

    @Override
    protected void initLoaders() {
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
        // A menu id of zero means there is no menu, and then nothing is inflated.
        if (getActionBarMenuID() != 0) {
            inflater.inflate(getActionBarMenuID(), menu);
            // Kept so enableControlButtons can toggle it; it stays null until the menu exists,
            // which is why that method checks for null.
            mMoreInfoMenuItem = menu.findItem(R.id.more_info);
        }
        // The menu may be created after data has already loaded, so the current enabled state is
        // applied right away.
        updateViewState();
    }

    @Override
    public boolean onBackPressed() {
        Log.d(TAG, "onBackPressed");
        // The base class handles back first; only if it declines is the keyboard hidden and the
        // back stack popped, returning the listener's result.
        if (super.onBackPressed()) {
            return true;
        }

        SoftKeyboardUtil.hideKeyboard(this);
        return mFragmentEventListener.popBackStackImmediate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String actionName = null;
        boolean activityMenuProcessed = false;

        // Home delegates to the activity's back handling and is the only item that sends an
        // analytics event.
        if (item.getItemId() == android.R.id.home) {
            actionName = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
            getActivity().onBackPressed();
            SoftKeyboardUtil.hideKeyboard(this);
            activityMenuProcessed = true;
        } else if (item.getItemId() == R.id.more_info) {
            onMoreInfoMenuClicked();
            activityMenuProcessed = true;
        }

        if (actionName != null) {
            sendAnalyticsEvent(actionName);
        }

        // Items not handled here fall through to the base class.
        return activityMenuProcessed || super.onOptionsItemSelected(item);
    }

    public void onMoreInfoMenuClicked() {
        mFragmentEventListener.onKnowledgeItemDetailsDisplayRequest(this, mProcedure, mSharingBackwardNavigation, mForwardingEnabled);
    }

    @Override
    public Loader<List<KnowledgeBaseEntityDB>> onCreateLoader(int id, Bundle args) {
        return new KnowledgeProcedureLoader(getActivity(), mProcedure.getItemId());
    }

    @Override
    protected String getActionBarTitle() {
        // Empty because setTitleInfo writes the title and subtitle onto the toolbar directly.
        return "";
    }

    @Override
    protected RecyclerView.ItemDecoration getDivider() {
        // Falls back to the base divider when there is no context or the drawable cannot be
        // loaded.
        if (getContext() != null) {
            // Create a new divider
            Drawable dividerDrawable = ContextCompat.getDrawable(getContext(), R.drawable.background_color_divider);
            // and apply it if it is not null
            if (dividerDrawable != null) {
                DividerItemDecoration divider = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
                divider.setDrawable(dividerDrawable);
                return divider;
            }
        }
        return super.getDivider();
    }

    @Override
    protected String getAnalyticsCategory() {
        return "Knowledge KnowledgeProcedureFragment Screen";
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
    protected ArrayList<String> getFilters() {
        return null;
    }

    @Override
    protected boolean hasSearchFunctionality() {
        return true;
    }

    @Override
    public void onItemClick(KnowledgeBaseEntityDB item, Integer position) {
        // The search is closed and its query saved before navigating; onViewCreated calls
        // restoreSearchBarIfNeeded when the view is rebuilt.
        dismissSearchAndSaveSearchQuery();

        // The clicked item is cast to a step entity and passed along with the whole procedure.
        mFragmentEventListener.onProcedureStepsClicked(this, mProcedure, (KnowledgeProcedureStepEntityDB) item);
    }

    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB item, Integer position) {
        mClickProcessHelper.onProcedureItemOfflineClick((KnowledgeProcedureEntityDB) item, item.isSelfSavedOffline());
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves the submit to the search view's default handling.
        return false;
    }

    @Override
    protected String getSortType() {
        // Sort key handed to the base class; it matches the order-index sort applied in
        // onLoadFinished.
        return "ORDER_IDX";
    }

    private void updateViewState() {
        // mData comes from the base class; a null or empty list both count as no results.
        final boolean haveResults = !CollectionUtils.isEmpty(mData);
        // The spinner stays visible for as long as there is no data, including after a load that
        // returns nothing.
        mLoadingProgressBar.setVisibility(haveResults ? View.GONE : View.VISIBLE);
        enableControlButtons(haveResults);
        Log.d(TAG, "updateViewState: " + haveResults);
    }

    private void enableControlButtons(boolean toBeEnabled) {
        // Null until onCreateOptionsMenu has run.
        if (mMoreInfoMenuItem != null) {
            mMoreInfoMenuItem.setEnabled(toBeEnabled);
        }
        mFabButton.setEnabled(toBeEnabled);
        mStartButton.setEnabled(toBeEnabled);
    }

    @Override
    protected void handleJobBroadcast(@NotNull Intent intent) {
        String what = intent.getAction();
        // A broadcast with no action is ignored entirely, including the progress-bar update below.
        if (what == null) {
            return;
        }

        String tag = intent.getStringExtra("extra.job.tag");
        // Only an error from the get_procedure job is handled here; every other broadcast goes to
        // the base class.
        if (TextUtils.equals(tag, "get_procedure") && TextUtils.equals(what, "action.fbjob.error")) {
            int procedureId = intent.getIntExtra("procedure_id", -1);
            // The id defaults to -1 when missing, so the dialog opens only for an error about this
            // same procedure.
            if (mProcedure.getItemId().intValue() == procedureId) {
                DialogFactory.createProcedureErrorAuthorisationDialog(getContext(), () -> requireActivity().finish());
            }
        } else {
            super.handleJobBroadcast(intent);
        }

        // Runs for every broadcast that has an action, error or not, so the horizontal bar follows
        // all job progress.
        KnowledgeGetEntitiesProgressHelper.updateProgressBarVisibility(intent, mHorizontalLoadingProgressBar);
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

}
