/*
 * Text field value that counts as empty when blank.
 */
package com.renvevex.lime.customfields.data.value

import com.renvevex.lime.customfields.data.BaseCustomField

class TextCustomFieldValue(value: String, id: Int): BaseCustomFieldValue<String>(value, id, BaseCustomField.Type.TEXT) {
    override fun isEmpty(): Boolean = value.isBlank()

    /**
     * A null other compares as an empty string, so whitespace-only text counts as empty but does
     * not match it.
     */
    override fun isValueSame(other: BaseCustomFieldValue<*>?): Boolean = value == (other?.value?: "")
}
