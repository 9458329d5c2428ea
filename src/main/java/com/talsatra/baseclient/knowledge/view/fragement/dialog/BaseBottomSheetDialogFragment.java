/*
 * Provides a base bottom sheet dialog whose content comes from a layout that a subclass supplies.
 * setupDialog inflates the layout into the dialog and passes it to onViewInflated. It then hooks
 * the sheet's BottomSheetBehavior so that hiding the sheet dismisses the fragment and, while
 * dragging is blocked, a drag snaps back to expanded. When the fragment is embedded instead of
 * shown as a dialog, onCreateView inflates the same layout itself. Subclasses can override boolean
 * hooks for background dim, outside taps, full expansion and drag blocking.
 */
package com.talsatra.baseclient.knowledge.view.fragement.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.talsatra.baseclient.R;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A base bottom sheet dialog implementation class it's only to make custom bottom sheet dialogs and
 * it will make it simpler to use bottom sheets
 */
public abstract class BaseBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Stays null until setupDialog finds a BottomSheetBehavior on the layout params of the
     * content's parent.
     */
    @Nullable
    protected BottomSheetBehavior mSheetBehavior;

    /**
     * A swipe that ends in STATE_HIDDEN dismisses the fragment. While isDraggingBlocked returns
     * true, any STATE_DRAGGING is overridden by forcing STATE_EXPANDED, so the sheet cannot be
     * pulled down.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior.BottomSheetCallback() {

        @Override
        public void onStateChanged(@Nonnull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            } else if (isDraggingBlocked() && newState == BottomSheetBehavior.STATE_DRAGGING) {
                mSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }

        @Override
        public void onSlide(@Nonnull View bottomSheet, float slideOffset) {

        }
    };

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        View view = inflateDialogView();
        dialog.setContentView(view);

        // Subclass setup runs before the behavior lookup below, so onViewInflated cannot rely on
        // mSheetBehavior on the first setup.
        onViewInflated(view);

        // The cast requires the content's parent to sit in a CoordinatorLayout, as the sheet
        // container of BottomSheetDialog does.
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) view.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = layoutParams.getBehavior();
        if (behavior instanceof BottomSheetBehavior) {
            mSheetBehavior = (BottomSheetBehavior) behavior;
            mSheetBehavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);

            if (isFullExpandedDialog()) {
                // Peek height is set only once the dialog is shown, because getHeight is still 0
                // before layout. Using the full view height makes the collapsed state show all of
                // the content.
                dialog.setOnShowListener(di -> ((BottomSheetBehavior) behavior).setPeekHeight(view.getHeight()));
            }
        }

        // On ACTION_UP, returning true consumes the release, so the dialog's own outside-tap
        // handling never sees it. All other actions pass through unchanged.
        dialog.findViewById(R.id.touch_outside).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                return shouldProcessWithTouchOutside();
            }
            return false;
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // When the fragment is not shown as a dialog, setupDialog does not build the content, so
        // the layout is inflated and initialised here.
        if (getShowsDialog()) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            View view = inflateDialogView();
            onViewInflated(view);
            return view;
        }
    }

    @Nonnull
    protected View inflateDialogView() {
        return View.inflate(getContext(), getLayoutId(), null);
    }

    @Nonnull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Dim is on by default. Clearing FLAG_DIM_BEHIND leaves the screen behind the sheet
        // undimmed.
        if (!isBackgroundDimNeeded()) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        return dialog;
    }

    protected abstract int getLayoutId();

    protected abstract void onViewInflated(@Nonnull View view);

    // overrides for the main view class (if it's needed):
    protected boolean isBackgroundDimNeeded() {
        return true;
    }

    /**
     * With the default false, a tap released outside the sheet keeps the dialog's normal
     * outside-touch behaviour. Returning true swallows it.
     */
    public boolean shouldProcessWithTouchOutside() {
        return false;
    }

    /**
     * With the default true, the peek height is set to the full content height once the dialog is
     * shown.
     */
    protected boolean isFullExpandedDialog() {
        return true;
    }

    protected boolean isDraggingBlocked() {
        return false;
    }
}
