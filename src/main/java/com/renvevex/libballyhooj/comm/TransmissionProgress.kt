/*
 * Tracks one upload's progress, total size and cancel callback; percentComplete reads the shared
 * progress holder, and finish clears it so the percentage drops back to 0.
 */
package com.renvevex.libballyhooj.comm

import com.renvevex.librcl.RequestProgress

import java.util.concurrent.atomic.AtomicReference

class TransmissionProgress {
    val requestProgressHolder: AtomicReference<RequestProgress?> = AtomicReference(null)
    var lastUploadResourceId: String? = null
    var totalSize: Long = 0
    var onCanceledRunnable: Runnable? = null
    var uid: Long = 0

    /**
     * @return An Int between 0 and 100, indicating the percentage of
     * the upload currently complete.
     */
    val percentComplete: Int
        get() {
            val rp: RequestProgress? = requestProgressHolder.get()
            // Without progress or a positive total the result is 0; otherwise 512 of 2048 bytes
            // gives 512*100/2048 = 25, and min caps overshoot at 100.
            return if (rp == null || totalSize <= 0) {
                0
            } else Math.min(100, (rp.getProcessedByteCount() * 100 / totalSize).toInt())
        }

    fun finish() {
        totalSize = 0
        requestProgressHolder.set(null)
    }

    fun cancel() {
        if (onCanceledRunnable != null) {
            onCanceledRunnable!!.run()
        }
    }

    /**
     * After this, cancel finds no callback and does nothing.
     */
    fun cleanLastUploadResources() {
        onCanceledRunnable = null
        lastUploadResourceId = null
    }
}
