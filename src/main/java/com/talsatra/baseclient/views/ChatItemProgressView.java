/*
 * Switches between an indeterminate ProgressBar and an AnimatedDonutProgress for one chat item.
 * The first setProgress call hides the static bar for good and shows the donut with the given
 * percentage. stopAnimatedProgress hides the donut without bringing the static bar back. hide and
 * show toggle the whole view.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.talsatra.baseclient.R;

public class ChatItemProgressView extends ConstraintLayout {

    private AnimatedDonutProgress mAnimatedProgressView;
    private ProgressBar mStaticProgressView;

    public ChatItemProgressView(final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
        bindView();
    }

    public ChatItemProgressView(final Context context) {
        super(context);
        bindView();
    }

    private void bindView() {
        LayoutInflater.from(getContext()).inflate(R.layout.chat_progress_view, this, true);
        initView();
    }

    private void initView() {
        mAnimatedProgressView = findViewById(R.id.animated_progress_bar);
        mStaticProgressView = findViewById(R.id.progress_bar);
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void setProgress(final int percentage) {
        // The null check guards against a layout without the animated bar.
        if (mAnimatedProgressView == null) {
            return;
        }
        showAnimatedProgress();
        mAnimatedProgressView.setProgress(percentage);
    }

    /**
     * Only GONE is changed to VISIBLE; an INVISIBLE donut is left as it is.
     */
    private void showAnimatedProgress() {
        mStaticProgressView.setVisibility(View.GONE);
        if (mAnimatedProgressView.getVisibility() == View.GONE) {
            mAnimatedProgressView.setVisibility(View.VISIBLE);
        }
    }

    public void stopAnimatedProgress() {
        if (mAnimatedProgressView == null) {
            return;
        }
        // The static bar stays GONE after this, so neither indicator is visible.
        mAnimatedProgressView.setVisibility(View.GONE);
    }
}
