/*
 * Hosts a ViewPager with one ToolbarProcedureStepFragment page per step of a procedure, plus a
 * bottom bar that shows the step number and moves the pager back and forward. parseArgs rebuilds
 * the procedure, the starting step index and the pager adapter from the arguments on attach.
 * onCreateView wires the pager and the bar through initUi and updateUI. Step pages call syncData,
 * which schedules GetProcedureJob. While started, the fragment listens for a sticky
 * KnowledgeProcedureUpdatedEvent and reloads the full procedure from the database. It stays on the
 * current step if that step still exists and rebuilds the pager. It then writes the new state back
 * into the arguments, so a recreated fragment starts from it.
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
import androidx.viewpager.widget.ViewPager;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.IFragmentActivity;
import com.talsatra.baseclient.activities.base.fragments.BaseActionBarFragment;
import com.talsatra.baseclient.activities.main_activity.FragmentNavigationManager;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.baseclient.knowledge.model.job.GetProcedureJob;
import com.talsatra.baseclient.views.StepsBottomBarView;
import com.talsatra.common.bus.FBEventBus;
import com.talsatra.common.bus.events.knowledge.KnowledgeProcedureUpdatedEvent;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.Toaster;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ToolbarProcedureStepsContainerFragment extends BaseActionBarFragment {

    public static final String TAG = "ProcedureStepsContainerFragment";

    private static final String ARG_KNOWLEDGE_PROCEDURE = "ARG_PROCEDURE";
    private static final String ARG_STEP_INDEX = "ARG_STEP_INDEX";

    private KnowledgeProcedureEntityDB mProcedure;

    /**
     * Zero-based index of the page selected whenever the adapter is set. It starts from the
     * arguments and is replaced after a procedure update.
     */
    private int mDefaultStepIndex;
    private ViewPager mStepsViewPager;
    private StepsBottomBarView mStepsController;
    private ToolbarStepsContainerPagerAdapter mContainerPagerAdapter;
    private StepsSearchViewController mStepsSearchViewController;

    /**
     * Obtained in initFragmentEventListener and used to pop the back stack.
     */
    protected FragmentNavigationManager mFragmentEventListener;

    public static Fragment newInstance(KnowledgeProcedureEntityDB procedure, KnowledgeProcedureStepEntityDB procedureStep) {
        ToolbarProcedureStepsContainerFragment f = new ToolbarProcedureStepsContainerFragment();
        // The step is turned into its index once here, so restoring needs only an int and the
        // procedure.
        Bundle args = populateArgs(new Bundle(), procedure, procedure.getStepIndex(procedureStep));
        f.setArguments(args);
        return f;
    }

    /**
     * Writes into the given bundle and returns it, so updateArgs can refresh the existing
     * arguments in place or fill a new bundle.
     */
    private static Bundle populateArgs(@NonNull Bundle args, KnowledgeProcedureEntityDB procedure, int defaultStepIndex) {
        args.putParcelable(ARG_KNOWLEDGE_PROCEDURE, procedure);
        args.putInt(ARG_STEP_INDEX, defaultStepIndex);
        return args;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a fresh creation, a sticky update left over from earlier is dropped, so the sticky
        // subscriber does not replay it at once. On recreation it is kept, so an update that
        // arrived meanwhile is still applied.
        if (savedInstanceState == null) {
            FBEventBus.getBus().removeStickyEvent(KnowledgeProcedureUpdatedEvent.class);
        }
    }

    @Override
    public void onAttach(Context context) {
        parseArgs();
        super.onAttach(context);
    }

    protected void parseArgs() {
        if (getArguments() != null) {
            mProcedure = getArguments().getParcelable(ARG_KNOWLEDGE_PROCEDURE);
            mDefaultStepIndex = getArguments().getInt(ARG_STEP_INDEX, 0);
            // Uses the child fragment manager, so the step pages are nested fragments, which lets
            // them reach this fragment through getParentFragment.
            mContainerPagerAdapter = new ToolbarStepsContainerPagerAdapter(getChildFragmentManager(), mProcedure);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_procedure_steps_container, container, false);
        initUi(v);
        updateCurrentFragment(mStepsViewPager.getCurrentItem());
        return v;
    }

    private void initUi(View view) {
        mStepsViewPager = (ViewPager) view.findViewById(R.id.steps_pager);

        mStepsViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageControls(position);
                updateCurrentFragment(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mStepsController = (StepsBottomBarView) view.findViewById(R.id.steps_controller);
        mStepsController.setListControlsPresent(false);
        mStepsController.setActionsListener(new StepsBottomBarView.IBarActions() {
            @Override
            public void onPreviousStep() {
                // At index 0 this asks for -1, and at the last page it asks for count. ViewPager
                // clamps both into range, so the buttons cannot leave the pager's bounds.
                mStepsViewPager.setCurrentItem(mStepsViewPager.getCurrentItem() - 1, true);
            }

            @Override
            public void onNextStep() {
                mStepsViewPager.setCurrentItem(mStepsViewPager.getCurrentItem() + 1, true);
            }

            @Override
            public void onAllProcedures() {

            }

            @Override
            public void onAllSteps() {

            }
        });

        updateUI(false);
    }

    /**
     * Used for the first setup and after each update. The adapter is set before the total and the
     * selection, so both come from the current procedure.
     */
    private void updateUI(boolean withAnimation) {
        mStepsViewPager.setAdapter(mContainerPagerAdapter);
        mStepsController.setTotalSteps(mContainerPagerAdapter.getCount());
        mStepsViewPager.setCurrentItem(mDefaultStepIndex, withAnimation);
        // The bar is updated directly because onPageSelected does not fire when the pager is
        // already on that index.
        updatePageControls(mDefaultStepIndex);
    }

    private void updatePageControls(int index) {
        // The bar counts from 1, so page index 2 shows as step 3.
        mStepsController.setCurrentStep(index + 1);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SoftKeyboardUtil.hideKeyboard(this);
    }

    @Override
    public boolean onBackPressed() {
        SoftKeyboardUtil.hideKeyboard(this);
        this.mFragmentEventListener.popBackStackImmediate();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;

        String sendEventName = null;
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

        return (processed || super.onOptionsItemSelected(item));
    }

    @Override
    protected boolean shouldShowBackButton() {
        return true;
    }

    @Override
    protected String getActionBarTitle() {
        return mProcedure.getName();
    }

    @Override
    protected String getAnalyticsCategory() {
        return "ProcedureStepsContainer Screen";
    }

    @Override
    protected void initFragmentEventListener(Activity activity) {
        super.initFragmentEventListener(activity);

        // The host activity must implement IFragmentActivity and return a
        // FragmentNavigationManager, or these casts throw ClassCastException.
        IFragmentActivity iFragmentActivity = (IFragmentActivity) activity;
        mFragmentEventListener = (FragmentNavigationManager) iFragmentActivity.getFragmentNavigationManager();
    }

    @Override
    protected int getActionBarMenuID() {
        return 0;
    }

    /**
     * Called by the step pages. It only schedules the job, and the result comes back as a
     * KnowledgeProcedureUpdatedEvent.
     */
    void syncData() {
        GetProcedureJob.scheduleJob(mProcedure.getItemId().intValue());
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscription lasts from start to stop. Because the event is sticky, one posted while
        // stopped is still delivered on the next register.
        FBEventBus.getBus().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FBEventBus.getBus().unregister(this);
    }

    /**
     * With sticky = true, the latest event is delivered as soon as the fragment registers, and
     * MAIN runs the handler on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onKnowledgeProcedureUpdatedEvent(KnowledgeProcedureUpdatedEvent procedureUpdatedEvent) {
        Log.d(TAG, "onKnowledgeProcedureUpdatedEvent(): " + procedureUpdatedEvent.getProcedureId());
        // Updates for other procedures are ignored, and their sticky event is left in place.
        if (mProcedure.getItemId().intValue() == procedureUpdatedEvent.getProcedureId()) {
            // Removed before reloading, so the same update is not applied again on the next
            // onStart.
            FBEventBus.getBus().removeStickyEvent(procedureUpdatedEvent);
            DataBaseManager.getInstance().getKnowledgeEntitiesDbManager().getFullProcedureEntityById(procedureUpdatedEvent.getProcedureId(),
                    updatedProcedure -> {
                        if (updatedProcedure != null) {
                            // Takes the step currently on screen from the old procedure and looks
                            // it up in the new list by equality. For example, if the user is on
                            // index 3 and that step is now at index 1, the pager moves to 1. If
                            // the step is gone, the toast shows position 4 with the step name, and
                            // the pager resets to 0.
                            KnowledgeProcedureStepEntityDB procedureStep = mProcedure.getProcedureSteps().get(mStepsViewPager.getCurrentItem());
                            int index = updatedProcedure.getProcedureSteps().indexOf(procedureStep);
                            if (index >= 0) {
                                Toaster.show(R.string.procedure_updated);
                                mDefaultStepIndex = index;
                            } else {
                                Toaster.show(ResourcesManager.getString(R.string.procedure_updated_with_step_removal
                                        , mStepsViewPager.getCurrentItem() + 1
                                        , procedureStep.getName()));
                                mDefaultStepIndex = 0;
                            }
                            mProcedure = updatedProcedure;
                            // A new adapter is built for the new procedure instead of mutating the
                            // old one, and updateUI swaps it in with animation.
                            mContainerPagerAdapter = new ToolbarStepsContainerPagerAdapter(getChildFragmentManager(), updatedProcedure);
                            updateUI(true);
                            // Keeps the arguments in step with the new procedure and index, so
                            // parseArgs on recreation does not fall back to the stale data.
                            updateArgs();
                        }
                    });
        }
    }

    private void updateArgs() {
        if (getArguments() == null) {
            // setArguments throws IllegalStateException once the fragment state is saved. The
            // failure is only logged, and the arguments stay null.
            try {
                setArguments(populateArgs(new Bundle(), mProcedure, mDefaultStepIndex));
            } catch (IllegalStateException e) {
                Log.e(TAG, "Current args are null and failed to set new:", e);
            }
        } else {
            // The existing bundle is updated in place, which needs no setArguments call.
            populateArgs(getArguments(), mProcedure, mDefaultStepIndex);
        }
    }

    private void updateCurrentFragment(int position) {
        // Points the search controller at the page fragment for this position, and does nothing
        // until both the controller and the adapter exist.
        if (mStepsSearchViewController != null && mContainerPagerAdapter != null) {
            ProcedureStepFragment procedureStepFragment = (ProcedureStepFragment)
                    mContainerPagerAdapter.instantiateItem(mStepsViewPager, position);
            mStepsSearchViewController.setProcedureStepFragment(procedureStepFragment);
        }
    }
}
