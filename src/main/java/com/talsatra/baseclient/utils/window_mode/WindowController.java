/*
 * Switches a container view between a draggable half-size window and full screen, notifying the
 * DialogView and DialogContainer before each animation starts and again when it finishes. Dragging
 * is attached only after the window transition ends and removed after the full-screen one, and a
 * short tap on the window requests full screen.
 */
package com.talsatra.baseclient.utils.window_mode;

import android.view.View;

public class WindowController extends DragController {

    private DialogContainer mDialogContainer;
    private DialogView mDialogView;
    private DialogViewAnimator mDialogAnimator;
    // One-shot flag, cleared once it has been read
    private boolean mRestoreToFullWhenPossible;

    public WindowController(View windowContainer, DialogView dialogView, DialogContainer dialogContainer) {
        // No click listener is passed because the handler built by the parent is replaced just
        // below with one that calls goFullscreen.
        super(windowContainer, null);
        mDialogView = dialogView;
        mDialogContainer = dialogContainer;
        mDialogAnimator = new DialogViewAnimator(windowContainer);
        mDragHandler = new WindowTouchHandler(this::goFullscreen);
    }

    @Override
    public void updateContainerReference(View windowContainer){
        super.updateContainerReference(windowContainer);
        // The animator keeps its own view reference, so both must be updated together.
        mDialogAnimator.replaceViewReference(windowContainer);
    }

    @Override
    public void setDragBounds(int topBound, int rightBound, int bottomBound, int leftBound) {
        // Uses the DialogView's reported window size instead of the container's measured size.
        mDragHandler.setBounds(topBound, rightBound - mDialogView.getWindowWidth(), bottomBound - mDialogView.getWindowHeight(), leftBound);
    }

    public void putWindowToStartingPosition(){
        mDialogAnimator.animateToStartingOffset();
    }

    public void putFullScreenToZeroPosition(){
        mDialogAnimator.animateToZeroOffset();
    }

    public void goWindow() {
        mDialogView.beforeWindowModeSet();
        mDialogContainer.beforeWindowModeSet();
        mDialogAnimator.animateToDialog(() -> {
            mDialogView.onWindowModeSet();
            mDialogContainer.onWindowModeSet();
            // The touch listener is attached only after the resize completes, so no drags are
            // handled during the animation.
            mWindowContainer.setOnTouchListener(mDragHandler);
        });
    }

    public void goFullscreen() {
        // Ignored until the animator has seen a layout, since the expanded size would otherwise be
        // zero.
        if (mDialogView.canGoFullScreen() && mDialogAnimator.isReady()) {
            mDialogView.beforeFullScreenModeSet();
            mDialogContainer.beforeFullScreenModeSet();
            mDialogAnimator.animateToFullScreen(() -> {
                mDialogView.onFullScreenModeSet();
                mDialogContainer.onFullScreenModeSet();
                mWindowContainer.setOnTouchListener(null);
            });
        }
    }

    public void setDialogView(DialogView view) {
        mDialogView = view;
    }

    public boolean isRestoreToFullWhenPossible() {
        if (mRestoreToFullWhenPossible) {
            mRestoreToFullWhenPossible = false;
            return true;
        }
        return false;
    }

    public void setRestoreToFullWhenPossible(boolean restore) {
        mRestoreToFullWhenPossible = restore;
    }
}
