/*
 * One page of untyped items plus the cursor for the next page.
 */
package com.renvevex.lime.workboxmessages.data

data class ItemsListPage(
    val items: List<Any>,
    val after: String?,
)
