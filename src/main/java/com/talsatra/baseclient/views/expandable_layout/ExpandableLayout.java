/*
 * expand and close both go through animateContent, which cancels any running animator, sets the
 * running state and animates the content's height. The end listener then sets the resting state,
 * restores WRAP_CONTENT and calls the listener. mExpandState and mAnimator are shared by all these
 * paths, so a call made mid-animation starts from the current height. The first resting state and
 * visibility are set only in onFinishInflate. A layout built in code stays PRE_INIT, and neither
 * expand nor close refuses to run from that state.
 */
package com.talsatra.baseclient.views.expandable_layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Vertical layout whose last child is the content, opened and closed by animating its height; any
 * children before it (a header) always show.
 */
public class ExpandableLayout extends LinearLayout {

    /**
     * Told with the new state once an expand or close has finished.
     */
    public interface OnExpandListener {
        void onExpand(boolean expanded);
    }

    private final Settings mSettings = new Settings();
    private int mExpandState = ExpandState.PRE_INIT;
    private ValueAnimator mAnimator;
    private OnExpandListener mOnExpandListener;

    public ExpandableLayout(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(VERTICAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getContent();
        if (content != null && mExpandState == ExpandState.PRE_INIT) {
            mExpandState = mSettings.initiallyExpanded ? ExpandState.EXPANDED : ExpandState.CLOSED;
            content.setVisibility(mSettings.initiallyExpanded ? VISIBLE : GONE);
        }
    }

    public void setOnExpandListener(OnExpandListener onExpandListener) {
        mOnExpandListener = onExpandListener;
    }

    public boolean isExpanded() {
        return mExpandState == ExpandState.EXPANDED;
    }

    public void toggle() {
        if (mExpandState == ExpandState.EXPANDED || mExpandState == ExpandState.EXPANDING) {
            close();
        } else {
            expand();
        }
    }

    public void expand() {
        View content = getContent();
        // Repeat calls are ignored, so an expand that is already running is not restarted.
        if (content == null || mExpandState == ExpandState.EXPANDED || mExpandState == ExpandState.EXPANDING) {
            return;
        }
        content.setVisibility(VISIBLE);
        // The content is measured at this layout's exact width when that width is known, so
        // wrapping content reports its real height; before the first layout the width is
        // unspecified. The unbounded height gives the full target height.
        int widthSpec = MeasureSpec.makeMeasureSpec(Math.max(getMeasuredWidth(), 0),
                getMeasuredWidth() > 0 ? MeasureSpec.EXACTLY : MeasureSpec.UNSPECIFIED);
        content.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // At rest the height is WRAP_CONTENT, so the growth starts from 0; a fixed height means a
        // close was interrupted, so the animation reverses from the current height.
        animateContent(content, content.getLayoutParams().height == ViewGroup.LayoutParams.WRAP_CONTENT
                ? 0 : content.getHeight(), content.getMeasuredHeight(), ExpandState.EXPANDING, ExpandState.EXPANDED);
    }

    public void close() {
        View content = getContent();
        if (content == null || mExpandState == ExpandState.CLOSED || mExpandState == ExpandState.CLOSING) {
            return;
        }
        animateContent(content, content.getHeight(), 0, ExpandState.CLOSING, ExpandState.CLOSED);
    }

    private void animateContent(View content, int from, int to, int runningState, int endState) {
        if (mAnimator != null) {
            // Cancelling also ends the old animator; its mCanceled flag makes its end callback
            // return early, so it cannot overwrite the new state.
            mAnimator.cancel();
        }
        mExpandState = runningState;
        mAnimator = ValueAnimator.ofInt(from, to);
        mAnimator.setDuration(mSettings.expandDuration);
        mAnimator.addUpdateListener(animation -> {
            content.getLayoutParams().height = (int) animation.getAnimatedValue();
            content.requestLayout();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCanceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCanceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCanceled) {
                    return;
                }
                // Returning to WRAP_CONTENT lets the open content follow its children's size and
                // lets the next expand start from 0.
                content.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                content.setVisibility(endState == ExpandState.EXPANDED ? VISIBLE : GONE);
                mExpandState = endState;
                if (mOnExpandListener != null) {
                    mOnExpandListener.onExpand(endState == ExpandState.EXPANDED);
                }
            }
        });
        mAnimator.start();
    }

    /**
     * With no children this is null, which makes expand and close do nothing.
     */
    private View getContent() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }
}
