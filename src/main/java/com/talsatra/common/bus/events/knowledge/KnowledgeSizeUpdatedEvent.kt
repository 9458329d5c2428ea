/*
 * Immutable event value pairing an item id with a Long size.
 */
package com.talsatra.common.bus.events.knowledge

data class KnowledgeSizeUpdatedEvent
    (
    val itemId :Int,
    val size: Long
)
