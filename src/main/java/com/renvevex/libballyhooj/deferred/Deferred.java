/*
 * Extends the jdeferred DeferredObject so each Callback or Errback result decides what the next
 * handler receives. Every then call adds one done and one fail handler, keeping the two lists
 * index-aligned so a hand-off moves the same range from both. The trigger loops run handlers in
 * order until one hands off; promise, done and fail then follow the next Deferred.
 */
package com.renvevex.libballyhooj.deferred;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jdeferred2.DoneCallback;
import org.jdeferred2.FailCallback;
import org.jdeferred2.Promise;
import org.jdeferred2.impl.DeferredObject;

/**
 * Chainable deferred. Each resolved or rejected value is queued, and each Callback or Errback
 * reads the current value and puts back the next one. A handler that returns a Deferred hands
 * every remaining handler over to that Deferred. Handlers are added under the same lock that
 * resolve and reject hold, so one added from another thread during a hand-off follows it.
 */
public class Deferred extends DeferredObject<Object, Throwable, Object> {
    /**
     * Milliseconds a handler waits on its queue; with nothing queued a Callback fails and an
     * Errback receives null.
     */
    private static final int WAIT_TIME_OUT = 100;
    /**
     * Pass-through partners for a lone Callback or Errback so both lists grow together; returning
     * the input re-queues it unchanged.
     */
    private static final Callback DEFAULT_DONE_CALLBACK = response -> response;
    private static final Errback DEFAULT_FAIL_CALLBACK = ex -> ex;

    /**
     * Set once, by the first handler that hands off; later registrations go to it.
     */
    private Deferred mNextDeferredObject = null;
    private BlockingQueue<Object> mResolvedValues;
    private BlockingQueue<Throwable> mRejectedValues;

    public Deferred() {
        this.mResolvedValues = new LinkedBlockingQueue<>();
        this.mRejectedValues = new LinkedBlockingQueue<>();
    }

    @Override
    public Promise<Object, Throwable, Object> promise() {
        return mNextDeferredObject == null? super.promise() : mNextDeferredObject.promise();
    }

    @Override
    public org.jdeferred2.Deferred<Object, Throwable, Object> resolve(Object resolved) {
        // A null is not queued, so the first Callback then waits the timeout, finds nothing and
        // turns the chain to rejection.
        if (resolved != null) this.mResolvedValues.add(resolved);
        return super.resolve(resolved);
    }

    @Override
    public org.jdeferred2.Deferred<Object, Throwable, Object> reject(Throwable rejected) {
        this.mRejectedValues.add(rejected);
        return super.reject(rejected);
    }

    @Override
    public synchronized Promise<Object, Throwable, Object> done(DoneCallback callback) {
        return mNextDeferredObject == null? super.done(callback) : mNextDeferredObject.promise().done(callback);
    }

    @Override
    public synchronized Promise<Object, Throwable, Object> fail(FailCallback callback) {
        return mNextDeferredObject == null? super.fail(callback) : mNextDeferredObject.promise().fail(callback);
    }

    @Override
    public synchronized Promise<Object, Throwable, Object> then(DoneCallback callback) {
        done(callback);
        fail(DEFAULT_FAIL_CALLBACK);
        return promise();
    }

    @Override
    public synchronized Promise<Object, Throwable, Object> then(DoneCallback doneCallback, FailCallback failCallback) {
        done(doneCallback);
        fail(failCallback);
        return promise();
    }

    public Deferred addCallback(Callback<?> callback) {
        then(callback);
        return this;
    }

    /**
     * For addCallback(a), addErrback(b), addCallback(c) the done list is a, default, c and the
     * fail list default, b, default.
     */
    public void addErrback(Errback eb) {
        then(DEFAULT_DONE_CALLBACK, eb);
    }

    public Deferred addBlocks(Callback<?> callback, Errback eb) {
        then(callback, eb);
        return this;
    }

    @Override
    protected void triggerDone(Object resolved) {
        for (DoneCallback callback : doneCallbacks) {
            triggerDone(callback, resolved);

            // After a hand-off the remaining handlers already belong to the next Deferred, so the
            // loop stops and the list is emptied.
            if (mNextDeferredObject !=null) break;
        }
        doneCallbacks.clear();
    }

    @Override
    protected void triggerDone(DoneCallback callback, Object resolved) {
        try {
            // Callbacks ignore the resolved argument and read the queue, so a previous handler's
            // result reaches them; plain DoneCallbacks get the original value from the base class.
            if(callback instanceof Callback) {
                handleChainedDoneCallbacks((Callback)callback);
            } else {
                super.triggerDone(callback, resolved);
            }
        } catch (Exception e) {
            if(callback instanceof Callback) {
                // A throwing Callback switches the chain to failure on a new Deferred rejected
                // with the exception.
                handleException(e, callback);
            } else {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void triggerFail(Throwable rejected) {
        for (FailCallback callback : failCallbacks) {
            triggerFail(callback, rejected);

            if (mNextDeferredObject !=null) break;
        }
        failCallbacks.clear();
    }

    @Override
    protected void triggerFail(FailCallback<? super Throwable> callback, Throwable rejected) {
        try {
            if(callback instanceof Errback) {
                handleChainedFailCallbacks((Errback) callback);
            } else {
                super.triggerFail(callback, rejected);
            }
        } catch (Exception e) {
            if(callback instanceof Errback) {
                handleException(e, callback);
            } else {
                e.printStackTrace();
            }
        }
    }

    private void handleChainedDoneCallbacks(Callback callback) throws Exception {
        // Example: resolve(2) queues 2; a Callback x -> x * 3 queues 6, and a following Callback
        // returning null re-queues 6 for the next one.
        Object resolved = this.mResolvedValues.poll(WAIT_TIME_OUT, TimeUnit.MILLISECONDS);

        if (resolved == null) {
            throw new NullPointerException("No resolved object in current deferred object");
        }
        Object result = callback.cb(resolved);
        // A returned Deferred takes over the remaining handlers; a returned Exception is thrown
        // and so rejects the chain through handleException.
        if (result instanceof Deferred) {
            setNextPromise((Deferred) result, callback);
        } else if (result instanceof Exception) {
            throw (Exception) result;
        } else if (result == null) {
            this.mResolvedValues.add(resolved);
        } else {
            this.mResolvedValues.add(result);
        }
    }

    private void handleChainedFailCallbacks(Errback callback) throws Exception {
        Object result = callback.eb(this.mRejectedValues.poll(WAIT_TIME_OUT, TimeUnit.MILLISECONDS));
        if (result instanceof Deferred) {
            setNextPromise((Deferred) result, callback);
        } else if (result instanceof Throwable) {
            this.mRejectedValues.add((Throwable) result);
        } else if (result == null) {
            this.mRejectedValues.add(new NullPointerException("No rejected object"));
        } else {
            // Any other value recovers the chain: a new Deferred takes the remaining handlers, and
            // its own first Callback passes the value to the next done handler.
            Deferred deferred = new Deferred();
            deferred.addCallback(new Callback<Object>() {
                @Override
                public Object cb(Object t) throws Exception {
                    return result;
                }
            });
            // Handlers move while the new Deferred is still pending, so its resolve runs them
            // after its own Callback, in order.
            setNextPromise(deferred, callback);
            deferred.resolve(result);
        }
    }

    private void transformCallbacks(int startIndex, int endIndex) {
        if (mNextDeferredObject == null) return;

        // Example: with three then pairs, a hand-off from index 0 moves indices 1 and 2 of both
        // lists; both lists are then cleared, dropping the handler that ran.
        for (DoneCallback callback : doneCallbacks.subList(startIndex, endIndex)) {
            mNextDeferredObject.done(callback);
        }
        this.doneCallbacks.clear();

        for (FailCallback callback : failCallbacks.subList(startIndex, endIndex)) {
            mNextDeferredObject.fail(callback);
        }
        this.failCallbacks.clear();
    }

    private void handleException(Exception e, Object callback) {
        Deferred deferred = new Deferred();
        setNextPromise(deferred, callback);
        deferred.reject(e);
    }

    private void setNextPromise(Deferred nextDeferred, Object callback) {
        // Only the first hand-off counts; the handler's position comes from the done list for a
        // DoneCallback, otherwise the fail list.
        if(this.mNextDeferredObject == null) {
            this.mNextDeferredObject = nextDeferred;

            if (callback instanceof DoneCallback) {
                transformCallbacks(doneCallbacks.indexOf(callback) + 1, doneCallbacks.size());
            } else if (callback instanceof FailCallback) {
                transformCallbacks(failCallbacks.indexOf(callback) + 1, failCallbacks.size());
            }
        }
    }
}
