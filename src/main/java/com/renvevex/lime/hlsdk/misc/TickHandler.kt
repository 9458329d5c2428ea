package com.renvevex.lime.hlsdk.misc

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn

private const val TICK_INTERVAL_MS = 1000L

/**
 * A once-a-second tick for values that are polled rather than observed. Ticking runs in the given
 * scope and only while someone collects.
 */
class TickHandler(scope: CoroutineScope) {
    val tickFlow: SharedFlow<Unit> = flow {
        while (true) {
            emit(Unit)
            delay(TICK_INTERVAL_MS)
        }
    }.shareIn(scope, SharingStarted.WhileSubscribed())
}
