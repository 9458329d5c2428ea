/*
 * Attaches a WindowTouchHandler to a container view so it can be dragged within bounds, and turns
 * screen edges into limits for the view's top-left corner.
 */
package com.talsatra.baseclient.utils.window_mode;

import android.view.View;

public class DragController {
    protected WindowTouchHandler mDragHandler;
    protected View mWindowContainer;

    public DragController(View windowContainer, WindowTouchHandler.OnClickListener listener) {
        mWindowContainer = windowContainer;
        mDragHandler = new WindowTouchHandler(listener);
    }

    public void updateContainerReference(View windowContainer){
        mWindowContainer = windowContainer;
    }

    public void setDragBounds(int topBound, int rightBound, int bottomBound, int leftBound) {
        // Right and bottom limits subtract the view size: a 300px-wide view and a right edge of
        // 1080 give 780, before the handler's inset.
        mDragHandler.setBounds(topBound, rightBound - mWindowContainer.getWidth(), bottomBound - mWindowContainer.getHeight(), leftBound);
    }

    public void checkViewDragBounds() {
        mDragHandler.checkBounds(mWindowContainer);
    }

    public void setDraggingEnabled(boolean enabled) {
        if (enabled) mWindowContainer.setOnTouchListener(mDragHandler);
        else mWindowContainer.setOnTouchListener(null);
    }

}
