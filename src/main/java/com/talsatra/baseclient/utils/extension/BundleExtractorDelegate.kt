/*
 * Caches a property value computed from its owner on first read; a later write replaces it, and
 * the initializer then never runs.
 */
package com.talsatra.baseclient.utils.extension

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class BundleExtractorDelegate<in R, T>(private val initializer: (R) -> T) :
    ReadWriteProperty<R, T> {

    /**
     * Sentinel distinct from null, so a null result is cached too.
     */
    private object EMPTY

    private var value: Any? = EMPTY

    override fun setValue(thisRef: R, property: KProperty<*>, value: T) {
        this.value = value
    }

    override
    fun getValue(thisRef: R, property: KProperty<*>): T {
        if (value == EMPTY) {
            value = initializer(thisRef)
        }
        return value as T
    }

}
