/*
 * Shows a fixed list of title/value string pairs in a RecyclerView, one row per pair. The list
 * given to the constructor is submitted once when the adapter is built. Each view holder looks up
 * its two TextViews, and bind copies the pair's first and second strings into them. The diff
 * callback counts two pairs as the same row only when both strings match.
 */
package com.renvevex.lime.fragments.workbox.details.view

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.R

class DetailsInfoAdapter(info: List<Pair<String, String>>) :
    ListAdapter<Pair<String, String>, DetailsInfoAdapter.DetailsInfoViewHolder>(
        DetailPairDiffCallback
    ) {

    init {
        // Submitting in init means the rows come from the constructor argument; a later submitList
        // call from outside replaces the whole list.
        submitList(info)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailsInfoViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.item_details_info, parent, false)
            .run { DetailsInfoViewHolder(this) }
    }

    override fun onBindViewHolder(holder: DetailsInfoViewHolder, position: Int) {

        return holder.bind(getItem(position))
    }

    inner class DetailsInfoViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Both TextViews are looked up once per holder rather than on every bind, because
         * RecyclerView reuses holders across positions.
         */
        private val title = view.findViewById<TextView>(R.id.title)
        private val value = view.findViewById<TextView>(R.id.value)

        fun bind(info: Pair<String, String>) {
            title.text = info.first
            value.text = info.second
        }
    }

    object DetailPairDiffCallback : DiffUtil.ItemCallback<Pair<String, String>>() {
        override fun areItemsTheSame(
            oldItem: Pair<String, String>,
            newItem: Pair<String, String>
        ): Boolean {
            // Identity is the whole pair, so a pair whose value changed is treated as one row
            // removed and another inserted, not as the same row updated in place.
            return oldItem == newItem
        }

        override fun areContentsTheSame(
            oldItem: Pair<String, String>,
            newItem: Pair<String, String>
        ): Boolean {
            return oldItem.first == newItem.first && oldItem.second == newItem.second
        }

    }

}
