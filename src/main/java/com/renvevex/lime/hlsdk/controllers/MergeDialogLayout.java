/*
 * ConstraintLayout that owns one merged camera preview and forwards its own attach and detach to
 * it after the superclass has handled them. The preview's refresh therefore starts and stops with
 * the layout's time in a window.
 */
package com.renvevex.lime.hlsdk.controllers;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renvevex.lime.hlsdk.R;

public class MergeDialogLayout extends ConstraintLayout {

    /**
     * The preview looks up its image view by this id inside this layout, so the layout's content
     * must include that view.
     */
    private final LiveViewLayout liveViewLayout = new GiverCameraControlLiveView(R.id.merged_view_container);

    public MergeDialogLayout(Context context) {
        super(context);
    }

    public MergeDialogLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }



    public MergeDialogLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        liveViewLayout.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        liveViewLayout.onAttachedToWindow(MergeDialogLayout.this);
    }
}
