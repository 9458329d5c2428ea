/*
 * Holds a custom field's typed value, id and type; subclasses define emptiness and comparison.
 */
package com.renvevex.lime.customfields.data.value

import com.renvevex.lime.customfields.data.BaseCustomField

abstract class BaseCustomFieldValue <T>(val value: T, val id: Int, val type: BaseCustomField.Type) {

    abstract fun isEmpty(): Boolean
    abstract fun isValueSame(other: BaseCustomFieldValue<*>?): Boolean
    /**
     * Returns false unless a subclass overrides it.
     */
    open fun isValueEdited(other: BaseCustomFieldValue<*>): Boolean = false
}
