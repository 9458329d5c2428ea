/*
 * Reports a per-second event rate. incrementCount adds to a counter between go and stop, and each
 * one-second tick passes the count to onAverageCalculated and resets it. The timer spans
 * Long.MAX_VALUE ms, so ticks continue until stop cancels it.
 */
package com.talsatra.common.utils;

import android.os.CountDownTimer;

public abstract class AverageCalculator extends CountDownTimer {
    public static final int CHECK_TIME_SECONDS = 1;
    public static final int COUNT_DOWN_INTERVAL = 1000;
    private double mCount;
    private boolean mIsStarted;

    public AverageCalculator() {
        super(Long.MAX_VALUE, COUNT_DOWN_INTERVAL);
    }

    /**
     * Calls before go or after stop are ignored.
     */
    public synchronized void incrementCount() {
        if (mIsStarted) {
            mCount++;
        }
    }

    @Override
    public void onTick(long l) {
        double average = mCount / CHECK_TIME_SECONDS;
        onAverageCalculated(average);
        mCount = 0;
    }
    public synchronized void go() {
        if (!mIsStarted) {
            mIsStarted = true;
            AverageCalculator.this.start();
        }
    }

    public synchronized void stop() {
        if (mIsStarted) {
            mIsStarted = false;
            cancel();
            mCount = 0;
        }
    }


    @Override
    public void onFinish() {

    }

    protected abstract void onAverageCalculated(double average);
}
