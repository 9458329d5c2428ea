/*
 * Backs the dialog's RecyclerView with one checkbox per item and filters a full copy of the items
 * by name. Checked ids live in one list that every view holder shares. The items list passed in is
 * the displayed list, which updateDisplayedItems clears and refills, while allItems stays the
 * unfiltered source. Because selection is stored by id rather than by position, checks survive
 * filtering.
 */
package com.talsatra.baseclient.dialogs.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton

import androidx.recyclerview.widget.RecyclerView

import com.talsatra.baseclient.R
import com.talsatra.baseclient.dialogs.models.MultipleSelectModel
import com.talsatra.common.utils.ViewUtils

class MultipleSelectAdapter(
    val items: ArrayList<MultipleSelectModel>,
    selectedItemsIds: ArrayList<Int>
) : RecyclerView.Adapter<MultipleSelectAdapter.ViewHolder>() {

    /**
     * Snapshot taken at construction; filtering never changes it.
     */
    private val allItems = ArrayList(items)
    /**
     * Own copy of the preselected ids; each ViewHolder gets this same list and writes to it
     * directly, and getSelectedIds returns this list itself.
     */
    private val selectedItemsIds = ArrayList(selectedItemsIds)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.multiple_select_item, parent, false)
        return ViewHolder(view, selectedItemsIds)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(items[position])
    }

    fun getSelectedIds() = selectedItemsIds

    /**
     * Names come from allItems, the full list, in the order of getSelectedIds, so the two lists
     * pair up by index.
     */
    fun getSelectedTexts(): ArrayList<String> = ArrayList(
        selectedItemsIds
            .mapNotNull { id -> allItems.find { it.id == id } }
            .map { it.name }
    )

    /**
     * For the names Red and Blue this gives Red,Blue; with nothing selected it gives an empty
     * string.
     */
    fun getSelectedString(): String = with(getSelectedTexts()) { joinToString(",") }

    fun updateDisplayedItems(filteredText: String) {
        items.clear()
        // Only an exactly empty string restores the full list. Otherwise a case-insensitive
        // substring match keeps the allItems order, so "re" keeps Red and Green but drops Blue.
        if (filteredText.isEmpty()) {
            items.addAll(allItems)
        } else {
            allItems.forEach { model ->
                if (model.name.contains(filteredText, true)) {
                    items.add(model)
                }
            }
        }

        // Filtering can change every position, so all rows are rebound.
        notifyDataSetChanged()
    }

    inner class ViewHolder(
        private val view: View,
        private val selectedIds: ArrayList<Int>
    ) : RecyclerView.ViewHolder(view),
        CompoundButton.OnCheckedChangeListener {

        /**
         * Id of the item last bound to this holder; recycled holders take a new id on each bind.
         */
        private var currentId: Int = 0

        fun getView() = view

        fun bind(item: MultipleSelectModel) {
            val selectedCheckBox = view.findViewById<CheckBox>(R.id.selected_checkbox)
            // Set before the checkbox update so that any change callback records against the new
            // item, not the one bound before.
            currentId = item.id
            selectedCheckBox.text = item.name
            ViewUtils.setCheckedSilently(selectedCheckBox, this, selectedIds.contains(item.id))
        }

        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                // The contains check prevents a duplicate id; remove works by value and does
                // nothing if the id is absent.
                if (!selectedIds.contains(currentId)) selectedIds.add(currentId)
            } else {
                selectedIds.remove(currentId)
            }
        }
    }
}
