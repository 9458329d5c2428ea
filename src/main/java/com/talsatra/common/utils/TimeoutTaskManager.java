/*
 * Tracks whether a time budget, counted from construction, has elapsed; callers poll isTimeout()
 * and may change the budget without restarting the clock.
 */
package com.talsatra.common.utils;

public class TimeoutTaskManager {
    private static String LOG_TAG = "TimeoutTaskManager";

    private int mTimeout;
    private long mStartTime;

    public TimeoutTaskManager(int timeoutInMillis) {
        mTimeout = timeoutInMillis;
        mStartTime = System.currentTimeMillis();
    }

    /**
     * Set a different timeout, still measured from construction time.
     */
    public void setTimeout(int timeoutInMillis) {
        mTimeout = timeoutInMillis;
    }

    public boolean isTimeout() {
        // Strictly greater, so elapsed time exactly equal to the timeout still reports false.
        return (System.currentTimeMillis() - mStartTime) > mTimeout;
    }
}
