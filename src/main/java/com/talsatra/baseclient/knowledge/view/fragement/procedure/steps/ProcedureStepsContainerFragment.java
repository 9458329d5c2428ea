/*
 * Hosts one procedure as a ViewPager of ProcedureStepFragment pages, with a bottom bar that shows
 * the step position and moves to the previous or next step. Its arguments carry only the procedure
 * id, name and starting step index. A view model built from the id and index supplies the
 * procedure entity, and each non-null emission builds a new pager adapter and resets the pager to
 * the view model's step index. Page changes are reported to the view model, to the bottom bar, and
 * to the search controller's current-step fragment. Step pages call syncData to schedule a
 * GetProcedureJob for this procedure.
 */
package com.talsatra.baseclient.knowledge.view.fragement.procedure.steps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.BaseKnowledgeActionBarFragment;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen.MainKnowledgeFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob;
import com.talsatra.baseclient.views.StepsBottomBarView;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.utils.SoftKeyboardUtil;

public class ProcedureStepsContainerFragment extends BaseKnowledgeActionBarFragment {
    public static final String TAG = ProcedureStepsContainerFragment.class.getSimpleName();
    private static final String ARG_KNOWLEDGE_PROCEDURE_NAME = "ARG_PROCEDURE_NAME";
    private static final String ARG_STEP_INDEX = "ARG_STEP_INDEX";
    private static final String ARG_KNOWLEDGE_PROCEDURE_ID = "ARG_PROCEDURE_ID";
    /**
     * Position of the requested step within the procedure, defaulting to 0; it seeds the view
     * model's step index.
     */
    private int mDefaultStepIndex;
    /**
     * Set to -1 when the argument is missing.
     */
    private int mProcedureId;
    private String mProcedureName;
    private StepsBottomBarView mStepsController;
    private ViewPager mStepsViewPager;
    private StepsContainerPagerAdapter mContainerPagerAdapter;
    private StepsSearchViewController mStepsSearchViewController;
    /**
     * Stays null until setupViewModel runs, which is why the page listener checks it.
     */
    private ProcedureStepsContainerViewModel viewModel = null;
    /**
     * Taken from the parent MainKnowledgeFragment; back navigation calls through it.
     */
    protected FragmentNavigationManager mFragmentEventListener;

    /**
     * Only the procedure id, name and the step's index are stored, not the entities, so the
     * procedure reaches the pager through the view model.
     */
    public static Fragment newInstance(@NonNull KnowledgeProcedureEntityDB procedureEntityDB, @NonNull KnowledgeProcedureStepEntityDB stepEntityDB) {
        ProcedureStepsContainerFragment fragment = new ProcedureStepsContainerFragment();
        Bundle args = populateArgs(new Bundle(), procedureEntityDB, procedureEntityDB.getStepIndex(stepEntityDB));
        fragment.setArguments(args);
        return fragment;
    }

    private static Bundle populateArgs(Bundle bundle, KnowledgeProcedureEntityDB procedureEntityDB, int defaultIndex) {
        bundle.putInt(ARG_KNOWLEDGE_PROCEDURE_ID, procedureEntityDB.getItemId());
        bundle.putString(ARG_KNOWLEDGE_PROCEDURE_NAME, procedureEntityDB.getName());
        bundle.putInt(ARG_STEP_INDEX, defaultIndex);
        return bundle;
    }

    /**
     * In the fragment lifecycle this runs after onViewCreated, so the pager and bottom bar exist
     * before the observer can call updateUI, and getViewLifecycleOwner is valid.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViewModel();


    }

    /**
     * ViewModelProviders scopes the view model to this fragment, so the factory is only used when
     * none exists yet and a recreated view keeps the existing step index. The observer is bound to
     * the view lifecycle and is removed when the view is destroyed.
     */
    private void setupViewModel() {
        ProcedureStepsContainerViewModel.Factory factory = new ProcedureStepsContainerViewModel.Factory(mProcedureId, mDefaultStepIndex);
        viewModel = ViewModelProviders.of(this, factory).get(ProcedureStepsContainerViewModel.class);
        viewModel.getProcedureEntityDB().observe(getViewLifecycleOwner(), state -> {
            // A null state or entity is skipped, and the pager keeps whatever adapter it already
            // had.
            if (state != null && state.getProcedureEntityDB() != null) {
                // A new adapter is built on every emission; updateUI then replaces the pager's
                // adapter with it.
                mContainerPagerAdapter = new StepsContainerPagerAdapter(getChildFragmentManager(), state.getProcedureEntityDB());
                // The view model's index is used rather than mDefaultStepIndex, so a page chosen
                // before the emission is kept; isUpdate decides whether the move is animated.
                updateUI(viewModel.getStepIndex(), state.isUpdate());
            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        // Parsed before super.onAttach so the id and index are ready before the base class
        // attaches.
        parseArgs();
        super.onAttach(context);
    }

    protected void parseArgs()
    {
        if(getArguments() != null)
        {
            // Missing values fall back to -1 for the id and 0 for the index.
            mProcedureId = getArguments().getInt(ARG_KNOWLEDGE_PROCEDURE_ID, -1);
            mDefaultStepIndex = getArguments().getInt(ARG_STEP_INDEX, 0);
            mProcedureName = getArguments().getString(ARG_KNOWLEDGE_PROCEDURE_NAME);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initUi(view);
        SoftKeyboardUtil.hideKeyboard(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_procedure_steps_container, container, false);
    }


    private void initUi(View view)
    {
        mStepsViewPager = (ViewPager) view.findViewById(R.id.steps_pager);
        mStepsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
            {
            }

            @Override
            public void onPageSelected(int position)
            {
                // Order matters: the view model records the page, the bar shows it as 1-based, and
                // the search controller then gets that page's fragment.
                if(viewModel != null){
                    viewModel.onPageSelected(position);
                }
                updatePageControls(position);
                updateCurrentFragment(position);
            }

            @Override
            public void onPageScrollStateChanged(int state)
            {

            }
        });

        mStepsController = (StepsBottomBarView)view.findViewById(R.id.steps_controller);
        // Hiding the list controls goes with leaving onAllSteps and onAllProcedures empty below.
        mStepsController.setListControlsPresent(false);
        mStepsController.setActionsListener(new StepsBottomBarView.IBarActions()
        {
            @Override
            public void onPreviousStep()
            {
                // ViewPager clamps out-of-range indexes, so previous on the first step (0 − 1 =
                // −1) stays on step 0, and next on the last step stays there too.
                int newStepIdx = mStepsViewPager.getCurrentItem() - 1;
                mStepsViewPager.setCurrentItem(newStepIdx, true);
            }

            @Override
            public void onNextStep()
            {
                int newStepIdx = mStepsViewPager.getCurrentItem() + 1;
                mStepsViewPager.setCurrentItem(newStepIdx, true);
            }

            @Override
            public void onAllSteps()
            {

            }

            @Override
            public void onAllProcedures()
            {

            }
        });
    }

    /**
     * Example: an emission with 5 steps and index 2 sets the bar total to 5, moves the pager to
     * page 2 and shows step 3.
     */
    private void updateUI(int pageToSet, boolean shouldAnimatePager){
        mStepsViewPager.setAdapter(mContainerPagerAdapter);
        mStepsController.setTotalSteps(mContainerPagerAdapter.getCount());
        mStepsViewPager.setCurrentItem(pageToSet, shouldAnimatePager);
        updatePageControls(pageToSet);
        // When animating, the current fragment is not set here; only onPageSelected in the page
        // listener does that.
        if(!shouldAnimatePager){
            updateCurrentFragment(pageToSet);
        }
    }

    /**
     * Pager positions are 0-based while the bar counts from 1.
     */
    private void updatePageControls(int newPosition){
        mStepsController.setCurrentStep(newPosition + 1);
    }

    @Override
    protected int getActionBarMenuID() {
        // Supplies the custom search menu for the action bar.
        return R.menu.menu_search_custom;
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

        // Home runs the same back path and then hides the keyboard again; its analytics event is
        // sent after navigation, and every other item goes to the base class.
        if (item.getItemId() == android.R.id.home) {
            eventName = GoogleAnalyticsConstants.SharedEvents.actionBarBackButton;
            onBackPressed();
            SoftKeyboardUtil.hideKeyboard(this);
            itemHandled = true;
        }

        if (eventName != null)
            sendAnalyticsEvent(eventName);

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return mProcedureName;
    }

    @Override
    protected String getAnalyticsCategory() {
        return "ProcedureStepsContainer Screen";
    }

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);
        mFragmentEventListener = ((MainKnowledgeFragment) getParentFragment()).getFragmentNavigationManager();
    }

    /**
     * Package-private so ProcedureStepFragment pages in the pager can trigger the procedure
     * download by id.
     */
    void syncData() {
        GetProcedureJob.scheduleJob(mProcedureId);
    }

    private void updateCurrentFragment(int position){
        if(mStepsSearchViewController != null && mContainerPagerAdapter != null){
            // instantiateItem returns the fragment already held for that position or creates one
            // through getItem, so the cast holds for every page of StepsContainerPagerAdapter.
            Fragment itemFragment = (Fragment) mContainerPagerAdapter.instantiateItem(mStepsViewPager, position);
            mStepsSearchViewController.setProcedureStepFragment((ProcedureStepFragment) itemFragment);
        }
    }
}
