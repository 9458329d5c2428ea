/*
 * Drags a view with the finger, clamping its top-left corner to a bounding box, and treats a press
 * released within 150 ms as a click. ACTION_DOWN records the offset between finger and view, which
 * each ACTION_MOVE reuses; checkBounds applies the same clamp to a view's current position.
 */
package com.talsatra.baseclient.utils.window_mode;

import android.view.MotionEvent;
import android.view.View;

public class WindowTouchHandler implements View.OnTouchListener {

    private static final int BOUND_OFFSET = 5;
    private static final int CLICK_PERIOD_MS = 150;

    private int topBound;
    private int bottomBound;
    private int leftBound;
    private int rightBound;

    private float dX;
    private float dY;

    private OnClickListener mOnClickListener;
    private long mDownActionTime;

    WindowTouchHandler(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public void setBounds(int topBound, int rightBound, int bottomBound, int leftBound) {
        // Each edge is pulled inward by BOUND_OFFSET pixels, so x limits of 0 and 780 become 5 and
        // 775.
        this.topBound = topBound + BOUND_OFFSET;
        this.rightBound = rightBound - BOUND_OFFSET;
        this.bottomBound = bottomBound - BOUND_OFFSET;
        this.leftBound = leftBound + BOUND_OFFSET;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Offset between view position and raw screen touch, so the view keeps its place
                // relative to the finger instead of jumping its corner under it.
                dX = view.getX() - event.getRawX();
                dY = view.getY() - event.getRawY();
                mDownActionTime = System.currentTimeMillis();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float newX = event.getRawX() + dX;
                float newY = event.getRawY() + dY;

                if (newX < leftBound) {
                    newX = leftBound;
                } else if (newX > rightBound) {
                    newX = rightBound;
                }
                if (newY < topBound) {
                    newY = topBound;
                } else if (newY > bottomBound) {
                    newY = bottomBound;
                }

                // Zero duration moves the view immediately on each move event.
                view.animate().x(newX).y(newY).setDuration(0).start();
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Only press length is checked, not distance, so a quick short drag also counts as
                // a click.
                if((System.currentTimeMillis() - mDownActionTime) < CLICK_PERIOD_MS){
                    mOnClickListener.onClick();
                }
                break;
            }
            default:
                break;
        }

        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    public void checkBounds(View view) {
        float newX = view.getX();
        float newY = view.getY();

        if (newX < leftBound) {
            newX = leftBound;
        } else if (newX > rightBound) {
            newX = rightBound;
        }
        if (newY < topBound) {
            newY = topBound;
        } else if (newY > bottomBound) {
            newY = bottomBound;
        }

        // Animates back inside over 200 ms; a view already inside stays where it is.
        view.animate().x(newX).y(newY).setDuration(200).start();
    }

    public interface OnClickListener {
        void onClick();
    }

}
