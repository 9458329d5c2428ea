/*
 * A Flow that collects an upstream workbox flow through WorkboxIsActiveCollector and emits an
 * active flag for each workbox.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.workbox.Workbox
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class WorkboxIsActiveFlow(private val upstream: Flow<Workbox?>) :
    Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        this.upstream.collect(
            WorkboxIsActiveCollector(collector))
    }

}
