/*
 * Provides an ArrayAdapter whose filter keeps items whose toString contains the typed text,
 * ignoring case. tempItems mirrors every public add and clear, so it holds the full list. The
 * displayed list is replaced with filter results through superClear and superAddAll, which bypass
 * that mirror. Filtering reads tempItems from a snapshot taken under its lock because Filter runs
 * performFiltering on a background thread.
 */
package com.talsatra.baseclient.utils.view

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter
import java.util.Locale

class ContainsFilterAdapter<T>(
    context: Context,
    resource: Int,
    internal var items: List<T> = ArrayList()
) : ArrayAdapter<T>(context, resource, items) {
    private val tempItems: MutableList<T> = items.toMutableList()

    override fun addAll(collection: MutableCollection<out T>) {
        super.addAll(collection)
        synchronized(tempItems) { tempItems.addAll(collection) }
    }

    override fun addAll(vararg items: T) {
        super.addAll(*items)
        synchronized(tempItems) { tempItems.addAll(items) }
    }

    override fun add(`object`: T) {
        super.add(`object`)
        // A null object is shown but never enters tempItems, so later filtering cannot bring it
        // back.
        `object`?.let { synchronized(tempItems) { tempItems.add(it) } }
    }

    override fun clear() {
        super.clear()
        synchronized(tempItems) { tempItems.clear() }
    }

    /**
     * Bypasses the tempItems mirror so that showing filter results does not shrink the full list.
     */
    private fun superClear() {
        super.clear()
    }

    private fun superAddAll(collection: Collection<T>){
        super.addAll(collection)
    }

    override fun getFilter(): Filter = filter

    private val filter: Filter = object : Filter() {

        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val filterResults = FilterResults()
            // Check that the constraint isn't null.
            if (constraint != null) {
                val results: ArrayList<T> = ArrayList()
                results.clear()
                // Keep the items of the full list whose text contains the constraint, ignoring case.
                for (`object` in synchronized(tempItems) { tempItems.toList() }) {
                    // Example: the item "Pump A" and the constraint "pu" both lowercase, and "pump
                    // a" contains "pu", so the item is kept.
                    val sequence: CharSequence = `object`.toString().lowercase(Locale.getDefault())

                    if (sequence.contains(constraint.toString().lowercase(Locale.getDefault()))) {
                        results.add(`object`)
                    }
                }

                // Set values for the Filtered List and return to calling Publish Results.
                filterResults.values = results
                filterResults.count = results.size
            }
            // A null constraint returns a count of 0 and null values, which leaves the display
            // unchanged.
            return filterResults
        }

        override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults) {
            // Only the displayed items are replaced; tempItems keeps the full list.
            val filteredItems = filterResults.values as? List<T>

            // With zero matches the displayed items are left as they were rather than emptied.
            if (filterResults.count > 0) {
                superClear()
                filteredItems?.let { superAddAll(it) }
            }

        }
    }
}
