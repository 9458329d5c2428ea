/*
 * Extends the subsampling zoomable image view so that gestures are reported to an
 * ICustomEventsCallback, which shows or hides an action view and can exit on a vertical fling.
 * Each touch first goes to a GestureDetector and a pinch check, then always to the parent view so
 * zooming and panning keep working. Thresholds that depend on the image's minimum scale are
 * computed when the image loads.
 */
package com.talsatra.baseclient.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class CustomTouchImageView extends SubsamplingScaleImageView {


    /**
     * Multiplied by the minimum scale to get the grace threshold:
     * if the {@link #getScale()} is higher than it, dismiss the actionView;
     * else, if it's equal to the minimum scale, show the actionView;
     * otherwise, do nothing
     */
    private static final float ON_MOVE_GRACE_VALUE = 1.5f;
    /**
     * Compared with the absolute vertical fling velocity that GestureDetector reports, not with a
     * distance.
     */
    private static final int MINIMUM_VERTICAL_DISTANCE = 200;
    /**
     * The vertical velocity must be at least four times the horizontal one; for example, 1200
     * against 200 gives a ratio of 6 and passes.
     */
    private static final int MINIMUM_VERTICAL_VELOCITY_RATIO = 4;


    private ICustomEventsCallback mEventsCallback;
    /**
     * The scale that the double-tap check compares against: the average of xdpi and ydpi divided
     * by 160, so 320 and 320 dpi give 2.0.
     */
    private double mDoubleTapZoomScale;
    private double mGrace;

    public CustomTouchImageView(Context context, AttributeSet attr) {
        super(context, attr);
    }


    public void setCustomEventsCallback(ICustomEventsCallback callback) {
        this.mEventsCallback = callback;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.mEventsCallback != null) {
            // The detector and the pinch check run only when a callback is set, while the parent
            // always receives the event.
            gestureDetector.onTouchEvent(event);

            // A move with two or more pointers counts as a pinch. With a minimum scale of 0.5 the
            // grace is 0.75, so going above 0.75 hides the action view and coming back to exactly
            // 0.5 shows it.
            boolean onMove = event.getAction() == MotionEvent.ACTION_MOVE & event.getPointerCount() > 1;
            if (onMove) {
                if (getScale() > mGrace) {
                    mEventsCallback.dismissActionView();
                } else if (getScale() == getMinScale()) {
                    mEventsCallback.showActionView();
                }
            }
        }
        return super.onTouchEvent(event);
    }


    @Override
    protected void onImageLoaded() {
        // The minimum scale depends on the loaded image, so the thresholds are computed here,
        // before the parent's own load handling runs.
        defineHelperValues();
        super.onImageLoaded();
    }

    private void defineHelperValues() {
        DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        mDoubleTapZoomScale = (displayMetrics.xdpi + displayMetrics.ydpi) / 2f /
                (float) DisplayMetrics.DENSITY_DEFAULT;

        mGrace = getMinScale() * ON_MOVE_GRACE_VALUE;
    }

    /**
     * Built as a field initializer, which runs after the parent constructor, so getContext is
     * already available.
     */
    final GestureDetector gestureDetector = new GestureDetector(getContext(),
            new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapConfirmed(MotionEvent event) {
                    if (mEventsCallback != null) {
                        mEventsCallback.toggleActionViewVisibility();
                    }
                    return super.onSingleTapConfirmed(event);
                }

                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    if (mEventsCallback != null) {
                        // A double tap while fully zoomed out hides the action view, and one at or
                        // above mDoubleTapZoomScale shows it; at scales in between nothing
                        // changes.
                        if (getScale() == getMinScale()) {
                            mEventsCallback.dismissActionView();
                        } else if (getScale() >= mDoubleTapZoomScale) {
                            mEventsCallback.showActionView();
                        }
                    }
                    return super.onDoubleTap(event);
                }

                @Override
                public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                    // A fling counts as an exit only while the image is fully zoomed out, so
                    // panning a zoomed image never triggers it.
                    if (mEventsCallback != null && getScale() == getMinScale() &&
                            Math.abs(velocityY) >= MINIMUM_VERTICAL_DISTANCE && Math.abs(velocityY / velocityX) >= MINIMUM_VERTICAL_VELOCITY_RATIO) {
                        mEventsCallback.onExitAsScrollVertical();
                    }
                    return super.onFling(start, end, velocityX, velocityY);
                }
            });

    public interface ICustomEventsCallback {
        void showActionView();

        void dismissActionView();

        void toggleActionViewVisibility();

        void onExitAsScrollVertical();
    }
}
