/*
 * Animates a view between its full size and a half-size dialog by rewriting its layout params
 * width and height, while moving it to a fixed offset or to the origin. The full size is learned
 * from layout passes, so isReady must be true before resizing, and each resize reports its end
 * through AnimationFinishedListener.
 */
package com.talsatra.baseclient.utils.window_mode;

import android.animation.Animator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

import com.talsatra.common.listeners.SimpleAnimatorListener;

public class DialogViewAnimator {

    /**
     * These property names are only keys for reading values back from the ValueAnimator, not view
     * properties.
     */
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    private static final int ANIMATE_DURATION = 300;

    private View mView;
    /**
     * Divisor for the dialog size: a 1080x1920 expanded view becomes 540x960.
     */
    private static final int DIALOG_RATIO = 2;
    private int mExpandedHeight;
    private int mExpandedWidth;

    DialogViewAnimator(View view){
        mView = view;
        // Keeps the largest measured height seen, with its width, as the expanded size; smaller
        // layouts, such as the dialog itself, don't overwrite it.
        view.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            if(v.getMeasuredHeight() > mExpandedHeight){
                mExpandedWidth = v.getMeasuredWidth();
                mExpandedHeight = v.getMeasuredHeight();
            }
        });
    }

    public void replaceViewReference(View view){
        mView = view;
    }

    // Recompute size and reset position of the view to starting offset
    public void animateToDialog(DialogViewAnimator.AnimationFinishedListener listener){
        // Starts from the stored expanded size, not the view's current size.
        int dialogWidth = mExpandedWidth / DIALOG_RATIO;
        int dialogHeight = mExpandedHeight / DIALOG_RATIO;
        animateSize(mExpandedWidth, dialogWidth, mExpandedHeight, dialogHeight, listener);
        animateToStartingOffset();
    }

    public void animateToStartingOffset(){
        mView.animate().x(DialogContainer.DEFAULT_DIALOG_X_OFFSET).setDuration(ANIMATE_DURATION).start();
        mView.animate().y(DialogContainer.DEFAULT_DIALOG_Y_OFFSET).setDuration(ANIMATE_DURATION).start();
    }

    // Recompute size and reset offset
    public void animateToFullScreen(DialogViewAnimator.AnimationFinishedListener listener){
        // Grows from the view's current measured size back to the stored expanded size.
        animateSize(mView.getMeasuredWidth(), mExpandedWidth, mView.getMeasuredHeight(), mExpandedHeight, listener);
        animateToZeroOffset();
    }

    public void animateToZeroOffset(){
        mView.animate().x(0).setDuration(ANIMATE_DURATION).start();
        mView.animate().y(0).setDuration(ANIMATE_DURATION).start();
    }

    public boolean isReady(){
        // Zero until the layout listener has seen a pass, so no full size is known yet.
        return mExpandedHeight > 0;
    }

    private void animateSize(int startWidth, int expandedWidth, int startHeight, int expandedHeight, AnimationFinishedListener listener){
        PropertyValuesHolder pvhW = PropertyValuesHolder.ofInt(WIDTH, startWidth, expandedWidth);
        PropertyValuesHolder pvhH = PropertyValuesHolder.ofInt(HEIGHT, startHeight, expandedHeight);
        ValueAnimator animator =  ValueAnimator.ofPropertyValuesHolder(pvhW, pvhH);
        // Each frame writes both animated values into the layout params and reapplies them, which
        // triggers a new layout.
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
            layoutParams.width = (int) animation.getAnimatedValue(WIDTH);
            layoutParams.height = (int) animation.getAnimatedValue(HEIGHT);
            mView.setLayoutParams(layoutParams);
        });

        animator.setDuration(ANIMATE_DURATION);
        animator.addListener(new SimpleAnimatorListener(){
            @Override
            public void onAnimationEnd(Animator animation) {
                // The listener must be non-null; it runs when the resize ends.
                listener.onFinished();
            }

        });
        animator.start();
    }

    public interface AnimationFinishedListener{
        void onFinished();
    }

}
