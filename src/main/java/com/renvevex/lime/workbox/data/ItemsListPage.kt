package com.renvevex.lime.workbox.data

/**
 * One page of items plus the [after] cursor, which may be null.
 */
data class ItemsListPage(val items: List<Any>, val after: String?)
