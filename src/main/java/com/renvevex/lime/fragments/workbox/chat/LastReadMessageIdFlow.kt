/*
 * A Flow that collects an upstream workbox flow through LastReadMessageIdCollector, so its
 * collectors receive last-read ids instead of workboxes.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workbox.Workbox
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastReadMessageIdFlow(private val upstream: Flow<Workbox?>) :
    Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        this.upstream.collect(
            LastReadMessageIdCollector(collector))
    }

}
