/*
 * Tests that getVertexIndicesForGSS returns null, rather than throwing, while another thread holds
 * the arrow's updateLock write lock. Two latches order the threads. held opens once the writer has
 * the lock, and done keeps the writer holding it until the reader's assertion has finished.
 */
package com.renvevex.lime.hlsdk.models.renderer.telestration;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.locks.Lock;

@RunWith(RobolectricTestRunner.class)
public class ARTelestrationDrawableArrowTest {

    /** While another thread writes the arrow, a reader gives up after its wait instead of throwing. */
    @Test
    public void readerThatCannotLockGetsNull() throws Exception {
        ARTelestrationDrawableArrow arrow = new ARTelestrationDrawableArrow("ar", "user", 0, "#FF0000", null);
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        Thread writer = new Thread(() -> {
            Lock writeLock = arrow.updateLock.writeLock();
            writeLock.lock();
            held.countDown();
            try {
                done.await();
            } catch (InterruptedException ignored) {
            } finally {
                writeLock.unlock();
            }
        });
        writer.start();
        held.await();
        try {
            assertNull(arrow.getVertexIndicesForGSS());
        } finally {
            // done is counted down in finally, so the writer unlocks and join returns even when
            // the assertion fails.
            done.countDown();
            writer.join();
        }
    }
}
