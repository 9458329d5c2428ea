package com.renvevex.lime.hlsdk.models.gss;

import com.renvevex.libballyhooj.gss.models.GssStateCommand;

import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.Timer;
import java.util.TimerTask;

import timber.log.Timber;

/**
 * A processor that will take incoming state changes with revision and command id to determine if
 * it should pass these state changes to be processed immediately or queue them up so they can be
 * processed later.  The work is done by
 * calling the "handleStateChange()" method. The processor assumes a general naming scheme where
 * each batch of state changes has a unique revision and within that batch, each state change has
 * a batchOrder so it can be triggered in order. If any single change in a batch fails, the batch
 * is reported as failed.
 */

public class GssStateChangeProcessor {

    /**
     * Queue entry sorted by revision, then by batchOrder, so each batch is polled in arrival
     * order.
     */
    private static class StateCommandWithMetadata implements Comparable<StateCommandWithMetadata> {
        final String userId;
        final String sessionId;
        final String from;
        final GssStateCommand command;
        final int revision;
        final int batchOrder;

        public StateCommandWithMetadata(String userId, String sessionId, String from, GssStateCommand command, int revision) {
            this.userId = userId;
            this.sessionId = sessionId;
            this.from = from;
            this.command = command;
            this.revision = revision;
            // Single changes get batchOrder 0, the same as the first command of a batch.
            batchOrder = 0;
        }

        public StateCommandWithMetadata(String userId, String sessionId, String from, GssStateCommand command, int revision, int batchOrder) {
            this.userId = userId;
            this.sessionId = sessionId;
            this.from = from;
            this.command = command;
            this.revision = revision;
            this.batchOrder = batchOrder;
        }

        @Override
        public int compareTo(StateCommandWithMetadata other) {
            if (revision < other.revision) {
                return -1;
            } else if (revision > other.revision) {
                return 1;
            } else if (batchOrder < other.batchOrder) {
                return -1;
            }

            // handle comparing dupes - if there's a dupe, we choose to return > 0 to process
            // the dupe instead of dropping.
            return 1;
        }
    }

    private PriorityQueue<StateCommandWithMetadata> mCommandQueue = new PriorityQueue<>();
    private Timer mResetTimer;
    private OrderedGssStateChangeHandler mOrderedGssStateChangeHandler;
    private int mRevisionId;
    private int mCurrentBatchOrder;
    private int mPreviousChangeCount;

    /**
     * revisionId is the last revision treated as handled; only later revisions are accepted.
     */
    GssStateChangeProcessor(OrderedGssStateChangeHandler orderedGssStateChangeHandler, int revisionId) {
        mOrderedGssStateChangeHandler = orderedGssStateChangeHandler;
        mRevisionId = revisionId;
        mPreviousChangeCount = 0;
    }

    public synchronized void setOrderedGssStateChangeHandler(OrderedGssStateChangeHandler orderedGssStateChangeHandler) {
        mOrderedGssStateChangeHandler = orderedGssStateChangeHandler;
    }

    /**
     * Drops every queued entry and resets the position without processing anything.
     */
    public void clearQueue(int revisionId) {
        mCommandQueue.clear();
        mRevisionId = revisionId;
        mCurrentBatchOrder = 0;
        cancelResetTimer();
    }

    /**
     * Drops queued entries up to the new revision, then resumes. With cleanQueue(7) and revisions
     * 6, 8, 9 queued, 6 is dropped, then 8 and 9 run in order.
     */
    public void cleanQueue(int revisionId) {
        mRevisionId = revisionId;
        mCurrentBatchOrder = 0;
        cancelResetTimer();
        StateCommandWithMetadata metadata = mCommandQueue.peek();
        // The queue is sorted, so stopping at the first newer revision leaves no older one behind.
        while ((metadata != null) && metadata.revision <= revisionId) {
            mCommandQueue.remove();
            metadata = mCommandQueue.peek();
        }
        processCommandQueue();
    }

    /**
     * Old revisions are rejected without queueing. Otherwise every command is queued, failed ones
     * too, and the result says whether all succeeded; an empty list returns true.
     */
    public boolean handleBatchChange(String userId, String sessionId, String from, ArrayList<GssStateCommand> commands, String batchId, int revision) {
        if (isOldChange(revision)) {
            return false;
        }

        int batchOrder = 0;
        boolean isValidBatch = true;
        for (GssStateCommand command : commands) {
            mCommandQueue.add(new StateCommandWithMetadata(userId, sessionId, from, command, revision, batchOrder));
            batchOrder++;

            if (!command.isSuccessful()) {
                // if any single command in a batch fails, report the entire batch as failed
                Timber.d("state change failed");
                isValidBatch = false;
            }
        }

        processCommandQueue();
        return isValidBatch;
    }

    /**
     * Returns false only for an already handled revision; the command's success is not checked
     * here.
     */
    public boolean handleStateChange(String userId, String sessionId, String from, GssStateCommand command, int revision) {
        if (isOldChange(revision)) {
            return false;
        }

        mCommandQueue.add(new StateCommandWithMetadata(userId, sessionId, from, command, revision));
        processCommandQueue();
        return true;
    }

    /**
     * Runs until the handler is missing or busy, or the head is out of order. A blocked non-empty
     * queue starts the reset timer; each processed command cancels it.
     */
    private synchronized void processCommandQueue() {
        boolean shouldLoop = true;
        while (shouldLoop) {
            if ((mOrderedGssStateChangeHandler != null) && mOrderedGssStateChangeHandler.canProcessCommands()) {
                if (isNextCommandReady()) {
                    StateCommandWithMetadata metadata = mCommandQueue.poll();
                    if (metadata != null) {
                        if (metadata.command.isSuccessful()) {
                            mOrderedGssStateChangeHandler.handleStateChange(metadata.userId, metadata.sessionId, metadata.from, metadata.command, metadata.revision);
                        } else {
                            // unsuccessful commands are only logged and skipped
                            Timber.d("ANDRSDK-1571 command %s not successful", metadata.command.getPath());
                        }
                        // Failed commands still advance the position, otherwise later commands
                        // would wait behind them.
                        bumpIds(metadata);
                    }
                    cancelResetTimer();
                } else {
                    if (!mCommandQueue.isEmpty()) {
                        startResetTimer();
                    }
                    shouldLoop = false;
                }
            } else {
                shouldLoop = false;
            }
        }
    }

    /**
     * Counts consecutive stale revisions and logs from the sixth in a row; any newer revision
     * resets the count.
     */
    private boolean isOldChange(int revision) {
        if (revision <= mRevisionId) {
            if (++mPreviousChangeCount > 5) {
                Timber.e("andr-1229 too many messages for old rev id!");
            }

            // changes with an already handled revision are ignored
            return true;
        }
        mPreviousChangeCount = 0;
        return false;
    }

    /**
     * Fires once after 10 seconds; while one is pending no second timer is started.
     */
    private void startResetTimer() {
        // report an invalid state if the queue stays blocked for too long
        if (mResetTimer == null) {
            final Timer timer = new Timer();
            mResetTimer = timer;
            mResetTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    OrderedGssStateChangeHandler handler;
                    synchronized (GssStateChangeProcessor.this) {
                        if (mResetTimer != timer) {
                            return;
                        }
                        mResetTimer = null;
                        handler = mOrderedGssStateChangeHandler;
                    }
                    timer.cancel();

                    if (handler != null) {
                        handler.handleInvalidState();
                    }
                }
            }, 10 * 1000);
        }
    }

    private synchronized void cancelResetTimer() {
        if (mResetTimer != null) {
            mResetTimer.cancel();
            mResetTimer = null;
        }
    }

    /**
     * Ready when the head opens the next revision, or continues the current one by exactly one
     * batchOrder. After revision 4 at batchOrder 0, revision 4 order 1 or revision 5 is ready;
     * revision 6 waits.
     */
    private boolean isNextCommandReady() {
        StateCommandWithMetadata metadata = mCommandQueue.peek();
        if (metadata == null) {
            return false;
        }
        if (metadata.revision == mRevisionId + 1) {
            return true;
        }

        // next command within the current revision
        return (metadata.revision == mRevisionId) && (metadata.batchOrder == mCurrentBatchOrder + 1);
    }

    private void bumpIds(StateCommandWithMetadata metadata) {
        // Entering a new revision resets the batch position to 0, matching its first command.
        if (mRevisionId != metadata.revision) {
            mRevisionId = metadata.revision;
            mCurrentBatchOrder = 0;
        } else if (mCurrentBatchOrder == (metadata.batchOrder - 1)) {
            mCurrentBatchOrder = metadata.batchOrder;
        }
    }
}
