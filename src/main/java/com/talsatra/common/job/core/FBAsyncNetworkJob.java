/*
 * Lets a network job start several asynchronous tasks and block until they report back, using a
 * countdown latch sized by initAsyncTasksToWait. That call must come before any wait or countdown.
 * Each task calls onTaskFinished, and a failing task also calls onTaskFailed, which only clears a
 * shared success flag.
 */
package com.talsatra.common.job.core;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public abstract class FBAsyncNetworkJob extends FBNetworkJob {

    private CountDownLatch mCountDownLatch;
    private boolean mTasksFinishedSuccessfully = true;

    protected void initAsyncTasksToWait(int numTasksToWaitFor) {
        mCountDownLatch = new CountDownLatch(numTasksToWaitFor);
    }

    protected boolean areTasksPending() {
        return mCountDownLatch != null && mCountDownLatch.getCount() > 0;
    }

    /**
     * Returns after the timeout even if tasks are still pending, and an interrupt is swallowed;
     * check areTasksPending afterwards.
     */
    protected void waitTasksFinish(long timeout) {
        if (mCountDownLatch == null) {
            throw new RuntimeException("initAsyncTasksToWait must be called before.");
        }

        try {
            mCountDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            //Interrupted...
        }
    }

    protected void waitTasksFinish() {
        if (mCountDownLatch == null) {
            throw new RuntimeException("initAsyncTasksToWait must be called before.");
        }

        try {
            mCountDownLatch.await();
        } catch (InterruptedException e) {
            //Interrupted...
        }
    }

    protected void onTaskFinished() {
        if (mCountDownLatch == null) {
            throw new RuntimeException("initAsyncTasksToWait must be called before.");
        }

        mCountDownLatch.countDown();
    }

    /**
     * Does not count the latch down, so a failed task must still call onTaskFinished or the
     * untimed waitTasksFinish blocks. The flag stays false once cleared, since
     * initAsyncTasksToWait does not reset it.
     */
    protected void onTaskFailed() {
        mTasksFinishedSuccessfully = false;
    }

    protected boolean areTasksFinishedSuccessfully() {
        return mTasksFinishedSuccessfully;
    }

}
