/*
 * Shows the items of one procedure step as a list on a screen with a toolbar. newInstance packs
 * the step and the procedure title into the fragment arguments, and parseArgs reads them back into
 * fields. The loader and the adapter both receive that same step. The sync hook hands the real
 * fetch to the enclosing ToolbarProcedureStepsContainerFragment when there is one, and reports
 * completion at once. Back and the toolbar home button pop the back stack through the navigation
 * listener, and the home button also sends an analytics event.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureStepItemsAdapter;
import com.talsatra.baseclient.knowledge.model.loader.procedure.KnowledgeProcedureStepItemsLoader;
import com.talsatra.baseclient.knowledge.view.fragement.ToolbarKnowledgeBaseEntityDBFragment;
import com.talsatra.baseclient.views.decorators.VerticalSpaceItemDecoration;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.views.SearchableAdapterContainerHelper;
import com.talsatra.common.views.SearchableSimpleRecyclerViewListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ToolbarProcedureStepFragment extends ToolbarKnowledgeBaseEntityDBFragment
        implements SearchableAdapterContainerHelper.ISearchableAdapterContainerHelperProvider {

    public final static String TAG = "ProcedureStepFragment";

    private static final String ARG_KNOWLEDGE_PROCEDURE_STEP = "ARG_KNOWLEDGE_PROCEDURE_STEP";
    private static final String ARG_PROCEDURE_NAME = "ARG_PROCEDURE_TITLE";

    /**
     * Loader id passed to initLoader. onCreateLoader ignores the id, so it only has to be distinct
     * among this fragment's own loaders.
     */
    private static final int PROCEDURE_STEP_LOADER = 811;

    private KnowledgeProcedureStepEntityDB mProcedureStep;

    private String mProcedureTitle;

    private SearchableAdapterContainerHelper mSearchableAdapterContainerHelper;

    /**
     * The step and title go into the arguments rather than straight into fields, so a recreated
     * fragment can rebuild them through parseArgs.
     */
    public static Fragment newInstance(KnowledgeProcedureStepEntityDB procedureStep, String procedureTitle) {
        ToolbarProcedureStepFragment f = new ToolbarProcedureStepFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KNOWLEDGE_PROCEDURE_STEP, procedureStep);
        args.putString(ARG_PROCEDURE_NAME, procedureTitle);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context context) {
        // The fields are filled before super.onAttach, so any superclass code reached from there
        // already sees the step and title.
        parseArgs();
        super.onAttach(context);
    }

    protected void parseArgs() {
        // With no arguments the fields stay null, and the adapter, loader and toolbar title then
        // receive null.
        if (getArguments() != null) {
            mProcedureStep = getArguments().getParcelable(ARG_KNOWLEDGE_PROCEDURE_STEP);
            mProcedureTitle = getArguments().getString(ARG_PROCEDURE_NAME);
        }
    }

    @Override
    protected void syncData() {
        // The parent is a ToolbarProcedureStepsContainerFragment when this page lives in its
        // ViewPager. Standing alone, nothing is fetched.
        if (getParentFragment() instanceof ToolbarProcedureStepsContainerFragment) {
            ((ToolbarProcedureStepsContainerFragment) getParentFragment()).syncData();
        }
        // Completion is signalled immediately, without waiting for the scheduled job. Updated data
        // reaches the screen later, through the container's event subscription.
        signalSyncDataComplete();
    }

    @Override
    protected void onDataFetched(List<KnowledgeBaseEntityDB> items) {
        Log.d(TAG, "onDataFetched: " + items.size());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SoftKeyboardUtil.hideKeyboard(this);
        // The arguments are read again here, so the fields match them once the view exists.
        parseArgs();
    }

    @Override
    protected void initLoaders() {
        getLoaderManager().initLoader(PROCEDURE_STEP_LOADER, null, this);
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter() {
        // Gets the same step object that onCreateLoader hands to the loader, so the adapter and
        // the loaded items describe one step.
        return new ProcedureStepItemsAdapter(this, mProcedureStep);
    }

    @Override
    protected void createSearchHelper() {
        // Both casts require the base class to use a LinearLayoutManager and a searchable adapter.
        // Otherwise this throws ClassCastException.
        mSearchableAdapterContainerHelper = new SearchableAdapterContainerHelper<>((LinearLayoutManager) mRecyclerView.getLayoutManager(), (SearchableSimpleRecyclerViewListAdapter) mAdapter);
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
    protected String getActionBarTitle() {
        // The title is the procedure name that the pager adapter passes in, not the step name.
        return mProcedureTitle;
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        SoftKeyboardUtil.hideKeyboard(this);
        // Returning true tells the caller that back was handled, because the pop was done here.
        this.mFragmentEventListener.popBackStackImmediate();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        String sendEventName = null;

        // Only the home button is handled here. Every other item falls through to the superclass
        // in the return below.
        switch (item.getItemId()) {
            case android.R.id.home:
                processed = true;
                sendEventName = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
                onBackPressed();
                SoftKeyboardUtil.hideKeyboard(this);
                break;
        }

        if (sendEventName != null) {
            sendAnalyticsEvent(sendEventName);
        }

        // A handled home press short-circuits, so the superclass never sees it.
        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    public Loader<List<KnowledgeBaseEntityDB>> onCreateLoader(int id, Bundle args) {
        return new KnowledgeProcedureStepItemsLoader(getActivity(), mProcedureStep);
    }

    @Override
    protected RecyclerView.ItemDecoration getDivider() {
        return new VerticalSpaceItemDecoration(0);
    }

    @Override
    protected String getSortType() {
        return "ORDER_IDX";
    }

    @Override
    protected String getAnalyticsCategory() {
        return "ProcedureStep Screen";
    }

    @Override
    protected int getLayoutToInflate() {
        return R.layout.fragment_procedure_step;
    }

    @Override
    protected void forwardProcedureItem(KnowledgeProcedureEntityDB procedure, boolean starConsumer) {
        // no childs to forward from here
    }

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    @Override
    protected ArrayList<String> getFilters() {
        return null;
    }

    @Override
    public void onItemClick(KnowledgeBaseEntityDB knowledgeEntity, Integer position) {
        super.onItemClick(knowledgeEntity, position);
    }

    /**
     * Offline clicks do nothing on this screen.
     */
    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB knowledgeEntity, Integer position) {
    }

    @Override
    public SearchableAdapterContainerHelper getHelper() {
        return mSearchableAdapterContainerHelper;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
