/*
 * Drives the custom fields list. Each item's field type maps to a view-type constant, which
 * chooses the layout and holder to create, and binding passes the item to that holder. Every
 * holder receives the single value-changed listener given to the adapter. List updates are diffed
 * by field id, and the content check decides whether a kept row is rebound.
 */
package com.renvevex.lime.fragments.workbox.details.customFields

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter

import com.renvevex.lime.R
import com.renvevex.lime.customfields.data.BaseCustomField

/**
 * These are view-type ids, and onCreateViewHolder must handle every value that getItemViewType can
 * return.
 */
private const val TYPE_BOOLEAN = 1
private const val TYPE_TEXT = 2
private const val TYPE_LIST = 3

class CustomFieldsAdapter(
    private val listener: OnCustomFieldValueChangedListener
) : ListAdapter<CustomFieldListItem, BaseCustomFieldViewHolder>(CustomFieldDiffCallback) {

    override fun getItemViewType(position: Int): Int {
        // This when is used as an expression without else, so it must cover every
        // BaseCustomField.Type value to compile.
        return when (getItem(position).field.type) {
            BaseCustomField.Type.BOOLEAN -> TYPE_BOOLEAN
            BaseCustomField.Type.TEXT -> TYPE_TEXT
            BaseCustomField.Type.LIST -> TYPE_LIST
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseCustomFieldViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_BOOLEAN -> BooleanCustomFieldViewHolder(
                inflater.inflate(R.layout.custom_field_boolean_item, parent, false),
                listener
            )

            TYPE_TEXT -> TextCustomFieldViewHolder(
                inflater.inflate(R.layout.custom_field_text_item, parent, false),
                listener
            )

            TYPE_LIST -> ListCustomFieldViewHolder(
                inflater.inflate(R.layout.custom_field_list_item, parent, false),
                listener
            )

            else -> throw IllegalArgumentException("Unknown view holder type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: BaseCustomFieldViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item)
    }

    object CustomFieldDiffCallback: DiffUtil.ItemCallback<CustomFieldListItem>() {
        /**
         * Rows are matched by field id alone, so a new item with the same id is treated as the
         * same row with possibly changed content.
         */
        override fun areItemsTheSame(
            oldItem: CustomFieldListItem,
            newItem: CustomFieldListItem
        ) = oldItem.field.id == newItem.field.id

        /**
         * A row is rebound when its name, mandatory flag, translation key, type, editable or
         * showErrorIfEmpty differs, or when isValueEdited returns true for the new value.
         */
        override fun areContentsTheSame(
            oldItem: CustomFieldListItem,
            newItem: CustomFieldListItem
        ) = oldItem.field.name == newItem.field.name &&
                oldItem.field.mandatory == newItem.field.mandatory &&
                oldItem.field.translationKey == newItem.field.translationKey &&
                oldItem.field.type == newItem.field.type &&
                !oldItem.value.isValueEdited(newItem.value) &&
                oldItem.editable == newItem.editable &&
                oldItem.showErrorIfEmpty == newItem.showErrorIfEmpty
    }
}
