/*
 * Makes DonutProgress move linearly from its current progress to each new value instead of
 * jumping.
 */
package com.talsatra.baseclient.views;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class AnimatedDonutProgress extends DonutProgress {
    private static final String DONUT_PROGRESS_PROPERTY = "donut_progress";

    /**
     * Static, so setAnimationDuration on one instance changes the duration for every instance.
     */
    private static int mAnimationDuration = 500; // default

    public void setAnimationDuration(int duration) {
        mAnimationDuration = duration;
    }

    public AnimatedDonutProgress(Context context) {
        this(context, null);
    }

    public AnimatedDonutProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AnimatedDonutProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setProgress(int progress) {
        // Each call creates a new animator starting at the value getProgress reports at that
        // moment.
        PropertyValuesHolder pvhProgress = PropertyValuesHolder.ofInt(DONUT_PROGRESS_PROPERTY, getProgress(), progress);
        ValueAnimator animator = new ValueAnimator();
        animator.setValues(pvhProgress);
        animator.setDuration(mAnimationDuration);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Calls the parent setter directly; calling this class's setProgress here would
                // start another animation on each frame.
                AnimatedDonutProgress.super.setProgress((int) animation.getAnimatedValue(DONUT_PROGRESS_PROPERTY));
                // Forces a redraw after each intermediate value.
                invalidate();
            }
        });

        animator.start();
    }
}
