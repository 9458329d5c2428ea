/*
 * A bar whose knob label slides horizontally by changing its constraint horizontal bias, and shows
 * "step X of count". Steps are 1-based. Step n maps to bias (n-1)/(count-1), so step 1 sits at the
 * left edge and step count at the right, and a single step is centred. count must be set before
 * step or skip, because every position is computed from it. Animated moves use a ValueAnimator
 * that applies a fresh ConstraintSet on each frame.
 */
package com.talsatra.baseclient.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.ResourcesManager;

public class BiasStepBar extends ConstraintLayout {

    private TextView knobView;
    private int count = 0;

    public BiasStepBar(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        bindView();
    }

    private void bindView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_step_bar, this, true);
        knobView = findViewById(R.id.knobView);
    }

    public void setCount(final int count) {
        this.count = count;
    }

    public int getCount() {
        return this.count;
    }

    /**
     * Stores the argument as the total count, then places the knob at step 1. step() animates only
     * above step 1, so the knob jumps there. For example, setStep(4) shows step 1 of 4 at the left
     * edge.
     */
    public void setStep(final int actualStepNumber) {
        count = actualStepNumber;
        step(1, true);
    }

    /**
     * With count 5 and step 3, the bias is 2*25 = 50, or 0.5, and the previous step's bias is
     * 0.25. The animation runs from 0.25 to 0.5. Step 1, or showAnimation false, sets the bias
     * directly.
     */
    public void step(final int actualStepNumber, final boolean showAnimation) {
        float actual = getActualStep(actualStepNumber);
        float actualBias = getActualBias(actual);
        if (showAnimation && actualStepNumber > 1) {
            animate(knobView, getBiasFracture(actualBias), getBiasFracture(getPreviousBias(actual)));
        } else {
            update(getBiasFracture(actualBias), knobView, getConstraintFor(knobView));
        }
        knobView.setText(ResourcesManager.getString(R.string.step_of_step, actualStepNumber, count));
    }

    /**
     * Because animate takes the destination before the start, the animated path runs from
     * destinyStep's position to currentStep's position. Without animation, the knob jumps to
     * destinyStep. In both cases the label shows currentStep.
     */
    public void skip(final int currentStep, final int destinyStep, final boolean showAnimation) {
        float current = getActualBias(getActualStep(currentStep));
        float destiny = getActualBias(getActualStep(destinyStep));
        if (showAnimation) {
            animate(knobView, getBiasFracture(current), getBiasFracture(destiny));
        } else {
            update(getBiasFracture(destiny), knobView, getConstraintFor(knobView));
        }
        knobView.setText(ResourcesManager.getString(R.string.step_of_step, currentStep, count));
    }

    /**
     * Returns a percentage. With count 5, index 4 gives 4*25 = 100. With count 1, the knob is
     * centred at 50.
     */
    private float getActualBias(final float actualStep) {
        if (count == 1) {
            return 50f;
        } else {
            return actualStep * (100f / (count - 1));
        }
    }

    private float getPreviousBias(final float actual) {
        return (actual - 1) * (100f / (count - 1));
    }

    /**
     * Clones the constraints of the knob's parent each time, so updates start from its current
     * layout. The parent must be a ConstraintLayout or the cast fails.
     */
    private ConstraintSet getConstraintFor(final View view) {
        ConstraintSet set = new ConstraintSet();
        set.clone((ConstraintLayout) view.getParent());
        return set;
    }

    private void update(final float bias, final View view, final ConstraintSet constraintSet) {
        constraintSet.setHorizontalBias(view.getId(), bias);
        constraintSet.applyTo((ConstraintLayout) view.getParent());
    }

    /**
     * The parameter order is destination first. The animator runs linearly from currentBias to
     * destinyBias over ValueAnimator's default duration.
     */
    private void animate(final View target, float destinyBias, float currentBias) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(currentBias, destinyBias);
        valueAnimator.addUpdateListener(animation -> update((Float) animation.getAnimatedValue(), target, getConstraintFor(target)));
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.start();
    }

    private float getActualStep(final int actualStepNumber) {
        return actualStepNumber - 1;
    }

    /**
     * ConstraintSet expects a bias from 0 to 1, so the percentage is scaled down.
     */
    private float getBiasFracture(float bias) {
        return bias / 100f;
    }
}
