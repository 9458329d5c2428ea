/*
 * Holds the selected list options, and an empty list counts as empty.
 */
package com.renvevex.lime.customfields.data.value

import com.renvevex.lime.customfields.data.BaseCustomField
import com.renvevex.lime.customfields.data.ListCustomField

class ListCustomFieldValue(value: List<ListCustomField.Option>, id: Int) : BaseCustomFieldValue<List<ListCustomField.Option>>(value, id, BaseCustomField.Type.LIST) {
    override fun isEmpty(): Boolean = value.isEmpty()

    /**
     * A null other compares as an empty list, so an empty selection matches it.
     */
    override fun isValueSame(other: BaseCustomFieldValue<*>?): Boolean = value == (other?.value ?: listOf<ListCustomField.Option>())

    /**
     * List equality depends on order, so reordered options count as edited.
     */
    override fun isValueEdited(other: BaseCustomFieldValue<*>): Boolean = value != other.value
}
