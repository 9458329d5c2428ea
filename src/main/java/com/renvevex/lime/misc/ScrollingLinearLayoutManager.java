/*
 * Makes smooth scrolls take a time derived from an estimated pixel distance.
 * smoothScrollToPosition measures how far the target lies from the first visible child and passes
 * that distance, along with the configured duration, to an inner LinearSmoothScroller. Short
 * distances scroll at the platform's per-pixel speed, while long ones use the fixed duration. Each
 * scroll step then gets that total time scaled by the share of the distance it covers.
 */
package com.renvevex.lime.misc;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class ScrollingLinearLayoutManager extends LinearLayoutManager {
    // duration of the scroll (not taking into account distance)
    private final int duration;

    public ScrollingLinearLayoutManager(Context context, int orientation, boolean reverseLayout, int duration) {
        super(context, orientation, reverseLayout);
        this.duration = duration;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

        View topView = recyclerView.getChildAt(0);
        // Without a laid-out child there is nothing to measure, so the default scroller is used.
        if (topView == null) {
            super.smoothScrollToPosition(recyclerView, state, position);
            return;
        }
        // Distance is estimated as the rows between the first visible child and the target times
        // that child's height, so items of differing heights make it approximate. Example: first
        // visible at 3, target 10 and height 100 give 700 px. When the target is that child
        // itself, its offset from the top is used instead.
        int scrollDiameter = topView.getHeight();
        int scrollDistance = Math.abs((recyclerView.getChildPosition(topView) - position) * scrollDiameter);

        if (scrollDistance == 0) {
            scrollDistance = (int) Math.abs(topView.getY());
        }

        SmoothScroller scroller = new SmoothScroller(recyclerView.getContext(), scrollDistance, duration);
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private class SmoothScroller extends LinearSmoothScroller {
        /*
         * Set to an arbitrary amount
         */
        private static final int TARGET_SEEK_SCROLL_DISTANCE_PX = 10000;

        private final float distanceInPixels;
        private final float duration;

        public SmoothScroller(Context context, int distanceInPixels, int duration) {
            super(context);
            this.distanceInPixels = distanceInPixels;
            // Below 10000 px the time is distance × milliseconds per pixel; at or above it, the
            // fixed duration keeps long jumps from taking proportionally longer.
            float millisecondsPerPx = calculateSpeedPerPixel(context.getResources().getDisplayMetrics());
            this.duration = distanceInPixels < TARGET_SEEK_SCROLL_DISTANCE_PX ?
                    (int) (Math.abs(distanceInPixels) * millisecondsPerPx) : duration;
        }

        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
            // Delegates to the layout manager so the direction follows its orientation and reverse
            // setting.
            return ScrollingLinearLayoutManager.this
                    .computeScrollVectorForPosition(targetPosition);
        }

        /*
         * Scales the total scroll duration by the share of the full distance
         * covered by dx.
         */
        @Override
        protected int calculateTimeForScrolling(int dx) {
            // Example: with distance 20000 and duration 800 ms, a step of dx 5000 gets 200 ms.
            float ratio = (float) dx / distanceInPixels;

            return (int) (duration * ratio);
        }
    }
}
