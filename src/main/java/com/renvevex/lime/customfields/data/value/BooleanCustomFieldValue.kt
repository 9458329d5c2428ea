/*
 * Boolean field value where false counts as empty.
 */
package com.renvevex.lime.customfields.data.value

import com.renvevex.lime.customfields.data.BaseCustomField

class BooleanCustomFieldValue(value: Boolean, id: Int): BaseCustomFieldValue<Boolean>(value, id, BaseCustomField.Type.BOOLEAN) {
    override fun isEmpty(): Boolean = !value

    /**
     * A null other counts as false, so false matches null and true does not.
     */
    override fun isValueSame(other: BaseCustomFieldValue<*>?): Boolean = value == ((other?.value)?: false)
}
