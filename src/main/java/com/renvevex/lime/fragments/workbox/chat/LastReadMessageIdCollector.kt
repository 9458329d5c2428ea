/*
 * Maps each emitted workbox to the current user's last-read message id and forwards that id
 * downstream; a null workbox is forwarded as null.
 */
package com.renvevex.lime.fragments.workbox.chat

import com.renvevex.lime.misc.ext.lastReadMessageForCurrentUser
import com.renvevex.lime.workbox.Workbox
import kotlinx.coroutines.flow.FlowCollector

class LastReadMessageIdCollector(private val collector: FlowCollector<Int?>) :
    FlowCollector<Workbox?> {
    override suspend fun emit(value: Workbox?) {
        val lastRead: Int? =
            if (value != null) value.lastReadMessageForCurrentUser else null
        this.collector.emit(lastRead)
    }

}
