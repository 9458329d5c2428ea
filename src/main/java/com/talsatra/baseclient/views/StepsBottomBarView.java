/*
 * Bottom bar for paging through numbered steps; it inflates its own layout and forwards button
 * taps to an IBarActions listener. The previous and next buttons change mCurrentStep, notify the
 * listener, then refresh both buttons and the pagination label through updateStepsControls. Both
 * step buttons start disabled until setCurrentStep runs, and setTotalSteps does not refresh
 * anything, so set the total first. The bar also shows or hides the list buttons and an
 * uncompleted-count badge.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.AnimationFactory;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.ViewUtils;

public class StepsBottomBarView extends FrameLayout {

    /**
     * Steps are 1-based; the buttons keep the value between 1 and mTotalSteps when both are set
     * consistently.
     */
    private int mCurrentStep = 1;
    private int mTotalSteps = 1;
    // Views
    private ImageButton mPrevStepBtn;
    private ImageButton mNextStepBtn;
    private TextView mCurrentStepTextView;
    private IBarActions mBarActionsListener;
    private TextView mTasksBadge;
    private ImageButton mAllProceduresBtn;
    private ImageButton mAllStepsBtn;

    public StepsBottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bind();
    }

    private void bind() {
        // Attaching to this FrameLayout makes the inflated views its children, which the
        // findViewById calls in initView depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_bar, this, true);

        initView();
    }

    public void setActionsListener(IBarActions barActionsListener) {
        mBarActionsListener = barActionsListener;
    }

    private void initView() {
        mCurrentStepTextView = findViewById(R.id.current_step_tv);
        mPrevStepBtn = findViewById(R.id.previous_step);
        mNextStepBtn = findViewById(R.id.next_step);
        mPrevStepBtn.setEnabled(false);
        mNextStepBtn.setEnabled(false);
        mAllProceduresBtn = (ImageButton) findViewById(R.id.all_procedures);
        mAllStepsBtn = (ImageButton) findViewById(R.id.all_steps);
        mTasksBadge = (TextView) findViewById(R.id.procedures_badge);

        // The handlers call mBarActionsListener without a null check, so setActionsListener must
        // run before the user can tap.
        mPrevStepBtn.setOnClickListener(view -> {
            // The counter changes before the listener is called, so the listener already sees the
            // new step.
            mCurrentStep--;
            mBarActionsListener.onPreviousStep();
            updateStepsControls();
        });
        mNextStepBtn.setOnClickListener(view -> {
            mCurrentStep++;
            mBarActionsListener.onNextStep();
            updateStepsControls();
        });
        mAllProceduresBtn.setOnClickListener(view -> {
            mBarActionsListener.onAllProcedures();
        });
        mAllStepsBtn.setOnClickListener(view -> {
            mBarActionsListener.onAllSteps();

        });
    }

    /**
     * E.g. total 5 and current 5 disables next and enables previous; the plural form is chosen by
     * the total, formatted as current and total.
     */
    private void updateStepsControls() {
        mNextStepBtn.setEnabled(mCurrentStep != mTotalSteps);
        mPrevStepBtn.setEnabled(mCurrentStep != 1);
        mCurrentStepTextView.setText(ResourcesManager.getQuantityString(R.plurals.steps_pagination_label,
                mTotalSteps, mCurrentStep, mTotalSteps));
    }


    /**
     * Does not refresh the controls; call setCurrentStep afterwards.
     */
    public void setTotalSteps(int totalSteps) {
        mTotalSteps = totalSteps;
    }

    public void setCurrentStep(int currentStep) {
        mCurrentStep = currentStep;
        updateStepsControls();
    }

    public void setListControlsPresent(boolean present) {
        if (present) {
            ViewUtils.showViews(mAllProceduresBtn, mAllStepsBtn);
        } else {
            ViewUtils.invisViews(mAllProceduresBtn, mAllStepsBtn);
        }
    }

    /**
     * Affects only the all-steps button and the label; INVISIBLE keeps the label's space in the
     * layout.
     */
    public void enableStepsControl(boolean enable) {
        mAllStepsBtn.setEnabled(enable);
        mCurrentStepTextView.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
    }

    public interface IBarActions {
        void onPreviousStep();

        void onNextStep();

        void onAllProcedures();

        void onAllSteps();
    }

    public void invalidateTasksBadge(int uncompleted) {
        // Zero pops the badge out; any other count, negative included, updates the text and pops
        // it in.
        if (uncompleted == 0) {
            AnimationFactory.popOut(mTasksBadge);
        } else {
            mTasksBadge.setText(String.valueOf(uncompleted));
            AnimationFactory.popIn(mTasksBadge);
        }
    }

}
