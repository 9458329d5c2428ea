package com.renvevex.lime.workbox.util

/**
 * Alive means the work may still run, as with RUNNING, ENQUEUED or BLOCKED, while SUCCEEDED,
 * FAILED and CANCELLED return false.
 */
internal fun androidx.work.WorkInfo.State.isAlive() =
    this == androidx.work.WorkInfo.State.RUNNING || this == androidx.work.WorkInfo.State.ENQUEUED || this == androidx.work.WorkInfo.State.BLOCKED
