/*
 * Shows the items of one procedure step in a refreshable list, as one page of the steps pager. The
 * step entity and procedure title travel in the fragment arguments and are read into fields by
 * parseArgs, so that createAdapter and onCreateLoader both work from the same step. Loader 811
 * builds its loader from that step. A sync request is handed to the parent
 * ProcedureStepsContainerFragment, which schedules the procedure download, and completion is
 * signalled at once. Back and the action-bar home button pop the shared navigation stack instead
 * of closing only this page.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.ILoaderAdapter;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.knowledge.adapter.procedure.ProcedureStepItemsAdapter;
import com.talsatra.baseclient.knowledge.model.loader.procedure.KnowledgeProcedureStepItemsLoader;
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeBaseEntityDBFragment;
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

public class ProcedureStepFragment extends KnowledgeBaseEntityDBFragment implements SearchableAdapterContainerHelper.ISearchableAdapterContainerHelperProvider
{
    public static final String TAG = ProcedureStepFragment.class.getSimpleName();
    /**
     * The key strings only need to match between newInstance and parseArgs; the container's bundle
     * is a separate Bundle, so a similar key string there cannot clash.
     */
    private static final String ARG_KNOWLEDGE_PROCEDURE_STEP = "ARG_KNOWLEDGE_PROCEDURE_STEP";
    private static final String ARG_PROCEDURE_NAME = "ARG_PROCEDURE_TITLE";

    /**
     * onCreateLoader ignores the id it is given, so any loader started by this fragment becomes a
     * step-items loader for mProcedureStep.
     */
    private static final int PROCEDURE_STEP_LOADER = 811;
    private KnowledgeProcedureStepEntityDB mProcedureStep;
    private String mProcedureTitle;
    private SearchableAdapterContainerHelper mSearchableAdapterContainerHelper;

    /**
     * Only the arguments are set here, so the values survive fragment recreation and are read back
     * by parseArgs rather than passed to a constructor.
     */
    public static Fragment newInstance(@NonNull KnowledgeProcedureStepEntityDB procedureStepEntityDB, String procedureTitle)
    {
        ProcedureStepFragment fragment = new ProcedureStepFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_KNOWLEDGE_PROCEDURE_STEP, procedureStepEntityDB);
        args.putString(ARG_PROCEDURE_NAME, procedureTitle);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onDataFetched(List<KnowledgeBaseEntityDB> items) {
        Log.d(TAG, "onDataFetched: " + items.size());
    }

    @Override
    protected void syncData() {
        if(getParentFragment() instanceof ProcedureStepsContainerFragment){
            ((ProcedureStepsContainerFragment) getParentFragment()).syncData();
        }
        signalSyncDataComplete();
    }

    @Override
    public void onAttach(Context context)
    {
        parseArgs();
        super.onAttach(context);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SoftKeyboardUtil.hideKeyboard(this);
        // Reparsing reads the same unchanged arguments, so the fields keep the values set in
        // onAttach.
        parseArgs();
    }

    /**
     * With no arguments both fields stay null, and the adapter, loader and title then receive
     * null.
     */
    protected void parseArgs()
    {
        if(getArguments() != null)
        {
            mProcedureStep = getArguments().getParcelable(ARG_KNOWLEDGE_PROCEDURE_STEP);
            mProcedureTitle = getArguments().getString(ARG_PROCEDURE_NAME);
        }
    }


    @Override
    protected ArrayList<String> getFilters() {
        return null;
    }

    @Override
    protected void initLoaders() {
        getLoaderManager().initLoader(PROCEDURE_STEP_LOADER, null, this);
    }

    @Override
    protected ILoaderAdapter<KnowledgeBaseEntityDB> createAdapter()
    {
        return new ProcedureStepItemsAdapter(this, mProcedureStep);
    }

    @Override
    protected void createSearchHelper() {
        mSearchableAdapterContainerHelper = new SearchableAdapterContainerHelper(((LinearLayoutManager) mRecyclerView.getLayoutManager()), (SearchableSimpleRecyclerViewListAdapter) mAdapter);
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return mProcedureTitle;
    }

    @Override
    public boolean onBackPressed() {
        SoftKeyboardUtil.hideKeyboard(this);
        mFragmentEventListener.popBackStackImmediate();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        String eventName = null;

        switch (item.getItemId()) {
            case android.R.id.home:
                eventName = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
                onBackPressed();
                SoftKeyboardUtil.hideKeyboard(this);
                itemHandled = true;
                break;
        }
        if (eventName != null)
            sendAnalyticsEvent(eventName);

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    @Override
    public Loader<List<KnowledgeBaseEntityDB>> onCreateLoader(int id, Bundle args) {
        return new KnowledgeProcedureStepItemsLoader(getActivity(), mProcedureStep);
    }

    @Override
    protected RecyclerView.ItemDecoration getDivider() {
        // Zero spacing, so rows sit directly against each other.
        return new VerticalSpaceItemDecoration(0);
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
    protected int getSwipeRefreshId() {
        return R.id.swipe_refresh_layout;
    }

    @Override
    protected int getRecyclerViewId() {
        return R.id.tools_recycler_view;
    }

    @Override
    public void onItemClick(KnowledgeBaseEntityDB item, Integer position) {
        super.onItemClick(item, position);
    }

    @Override
    protected void forwardProcedureItem(KnowledgeProcedureEntityDB item, boolean fromUrl) {}

    @Override
    public void onItemOfflineClick(KnowledgeBaseEntityDB item, Integer position) {}

    @Override
    protected String getSortType() {
        return "ORDER_IDX";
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
