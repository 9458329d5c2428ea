/*
 * These tests exercise Deferred chains under two kinds of concurrency. In the first, a reply
 * thread resolves a call and its first callback hands off to another Deferred. A second thread
 * adds a callback during that hand-off, and the test expects that late callback to see the
 * handed-off value. In the second, a single-thread pool is kept busy while an FnCommand waits in
 * its queue, garbage collection is requested, and the call must still resolve once the pool frees.
 */
package com.renvevex.libballyhooj.deferred;

import static com.renvevex.libballyhooj.GaldrClientWireTest.await;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The chains every server call runs through: a reply resolves a call's Deferred on a pool thread while the caller may
 * still be adding its next steps, and a call waits in the pool when its threads are busy.
 */
@RunWith(RobolectricTestRunner.class)
public class DeferredTest {

    @Test
    public void aStepAddedWhileTheReplyHandsOffFollowsTheChain() throws Exception {
        Deferred call = new Deferred();
        Deferred next = new Deferred();
        next.resolve("user info");
        CountDownLatch handingOff = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // The first callback signals that it has started, then blocks until released, and returns
        // an already resolved Deferred, so the chain continues with "user info" rather than
        // "tokens".
        call.addCallback(tokens -> {
            handingOff.countDown();
            go.await(5, TimeUnit.SECONDS);
            return next;
        });
        Thread reply = new Thread(() -> call.resolve("tokens"));
        reply.start();
        handingOff.await(5, TimeUnit.SECONDS);
        AtomicReference<Object> seen = new AtomicReference<>();
        Thread caller = new Thread(() -> call.addCallback(value -> {
            seen.set(value);
            return value;
        }));
        caller.start();
        while (caller.getState() != Thread.State.BLOCKED && caller.isAlive()) Thread.sleep(1);
        // The hand-off is released only once the caller thread is blocked on a monitor or has
        // ended, so its addCallback overlaps the hand-off.
        go.countDown();
        reply.join(5000);
        caller.join(5000);
        // The late callback must get the value of the Deferred returned by the first callback, not
        // the original "tokens".
        assertEquals("user info", seen.get());
    }

    @Test
    public void aCallWaitingForAPoolThreadOutlivesAGarbageCollection() throws Exception {
        ExecutorService pool = Executors.newSingleThreadExecutor();
        CountDownLatch busy = new CountDownLatch(1);
        // This task holds the pool's only thread for up to 5 s, so the FnCommand task must wait in
        // the queue.
        pool.execute(() -> {
            try {
                busy.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        // new String makes the value its own object rather than the interned literal.
        String sent = new String("sent");
        Deferred call = new FnCommand<String>(pool).execute(() -> sent);
        // System.gc only requests collection, so it is asked three times while the call is still
        // queued.
        for (int i = 0; i < 3; i++) System.gc();
        busy.countDown();
        assertEquals("sent", await(call));
        pool.shutdown();
    }
}
