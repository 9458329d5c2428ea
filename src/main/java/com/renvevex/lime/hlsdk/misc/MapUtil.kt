/*
 * Copies a map into a LinkedHashMap in ascending value order; entries with equal values keep their
 * original relative order.
 */
package com.renvevex.lime.hlsdk.misc

import java.util.LinkedHashMap

object MapUtil {
    fun <K, V : Comparable<V>> sortByValue(map: Map<K, V>): Map<K, V> {
        return with(LinkedHashMap<K, V>()) {
            map.entries.sortedBy { it.value }.forEach { put(it.key, it.value) }
            this
        }
    }
}
