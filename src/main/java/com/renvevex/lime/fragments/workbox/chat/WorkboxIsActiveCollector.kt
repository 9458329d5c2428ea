/*
 * Maps each emitted workbox to whether it is active; a null workbox becomes false.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.misc.ext.isActive
import com.renvevex.lime.workbox.Workbox
import kotlinx.coroutines.flow.FlowCollector

class WorkboxIsActiveCollector(private val collector: FlowCollector<Boolean>) :
    FlowCollector<Workbox?> {
    override suspend fun emit(value: Workbox?) {
        val active: Boolean = value != null && value.isActive()
        this.collector.emit(active)
    }

}
