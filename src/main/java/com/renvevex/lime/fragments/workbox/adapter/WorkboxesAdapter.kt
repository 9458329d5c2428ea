package com.renvevex.lime.fragments.workbox.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.talsatra.common.utils.DateUtils
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.hlsdk.misc.extensions.show
import com.renvevex.lime.misc.ext.isMemo
import com.renvevex.lime.misc.ext.participantsTitle
import com.renvevex.lime.workbox.Workbox

private const val MAX_COUNTER_VALUE = 99

class WorkboxesAdapter(private val clickListener: OnWorkboxClickListener) :
        ListAdapter<Workbox, WorkboxesAdapter.WorkboxViewHolder>(WorkboxDiffCallback), Filterable {

    private val originalList = ArrayList<Workbox>()
    private val filter = WorkboxFilter()

    object WorkboxDiffCallback : DiffUtil.ItemCallback<Workbox>() {
        override fun areItemsTheSame(oldItem: Workbox, newItem: Workbox) =
                oldItem.id == newItem.id

        // A row is rebound only when one of these fields differs, so a field newly shown in bind
        // must be added here too.
        override fun areContentsTheSame(oldItem: Workbox, newItem: Workbox) =
                oldItem.reportedAt.time == newItem.reportedAt.time &&
                        oldItem.title == newItem.title &&
                        oldItem.participantsTitle == newItem.participantsTitle &&
                        oldItem.isMemo == newItem.isMemo &&
                        oldItem.unreadMessageCount == newItem.unreadMessageCount
    }

    interface OnWorkboxClickListener {
        fun onWorkboxClicked(workbox: Workbox)
        fun onWorkboxLongClicked(workbox: Workbox)
    }

    inner class WorkboxViewHolder(val view: View) : RecyclerView.ViewHolder(view) {

        private val id = view.findViewById<TextView>(R.id.workbox_id)
        private val date = view.findViewById<TextView>(R.id.workbox_date)
        private val title = view.findViewById<TextView>(R.id.workbox_participants)
        private val description = view.findViewById<TextView>(R.id.workbox_description)
        private val unreadMessagesCount = view.findViewById<TextView>(R.id.count)

        fun bind(workbox: Workbox) {
            id.text = workbox.id.toString()
            date.text = DateUtils.toDateTimeSortLocalized(workbox.lastActiveAt.time)
            title.text = if (workbox.isMemo)
                view.context.getString(R.string.workbox_me)
            else
                workbox.participantsTitle
            setupUnreadCounter(workbox)
            description.text = workbox.title
            view.setOnClickListener { clickListener.onWorkboxClicked(workbox) }
            // Returning true consumes the long press so the plain click listener does not fire as
            // well.
            view.setOnLongClickListener { clickListener.onWorkboxLongClicked(workbox); true }
        }

        private fun setupUnreadCounter(workbox: Workbox) {
            if(workbox.unreadMessageCount > 0) {
                unreadMessagesCount.show()
                // Counts of 99 or more show the max badge string; 98 shows "98", 0 hides the
                // badge.
                if (workbox.unreadMessageCount >= MAX_COUNTER_VALUE) {
                    unreadMessagesCount.text = unreadMessagesCount.context.getString(R.string.max_badge_value)
                } else {
                    unreadMessagesCount.text = workbox.unreadMessageCount.toString()
                }
            } else {
                unreadMessagesCount.hide()

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkboxViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.workbox_list_item, parent, false)
        return WorkboxViewHolder(view)
    }

    override fun onBindViewHolder(holder: WorkboxViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Blocked so that every list goes through updateData, keeping originalList in step with what
     * the filter searches.
     */
    override fun submitList(list: MutableList<Workbox>?) {
        throw UnsupportedOperationException("Use updateData method")
    }

    override fun submitList(list: MutableList<Workbox>?, commitCallback: Runnable?) {
        throw UnsupportedOperationException("Use updateData method")
    }

    /**
     * The full list is stored first as the filter source. With a query of two or more trimmed
     * characters, the shown list arrives later through publishResults and commitCallback is not
     * run.
     */
    fun updateData(list: List<Workbox>, query: String?, commitCallback: Runnable?) {
        originalList.clear()
        originalList.addAll(list)
        if (filter.enoughToFilter(query)) {
            filter.filter(query)
        } else {
            super.submitList(list, commitCallback)
        }
    }

    private fun onFilterResult(list: MutableList<Workbox>) {
        super.submitList(list)
    }

    override fun getFilter(): Filter {
        return filter
    }

    inner class WorkboxFilter : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val list = if (enoughToFilter(constraint)) doFiltering(constraint) else originalList
            return FilterResults().apply {
                values = list
            }
        }

        private fun doFiltering(constraint: CharSequence?): MutableList<Workbox> {
            val filtered = mutableListOf<Workbox>()

            // Checks go id, participants, then title, each only if the earlier one failed, so a
            // workbox is added at most once.
            originalList.forEach {
                // search numeric id
                if (!match(filtered, it, it.id.toString(), constraint.toString())) {
                    // search participants
                    val participants = it.participantsTitle
                    // Matching uses the untrimmed query, although the length check trims it.
                    if (participants.isNotEmpty() && match(filtered, it, participants, constraint.toString()))
                        return@forEach

                    // search title
                    val title: String? = it.title
                    if (!title.isNullOrEmpty())
                        match(filtered, it, title, constraint.toString())
                }
            }

            return filtered
        }

        private fun match(filtered: MutableList<Workbox>, workbox: Workbox, field: String, query: String): Boolean {
            if (field.contains(query, true)) {
                filtered.add(workbox)
                return true
            }
            return false
        }

        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // The cast holds because performFiltering only ever stores a MutableList: either a new
            // list or originalList.
            onFilterResult(results.values as MutableList<Workbox>)
        }

        /**
         * Null, empty or one-character input after trimming means no filtering; for example " a "
         * fails and "ab" passes.
         */
        fun enoughToFilter(constraint: CharSequence?) = constraint != null && constraint.trim().length >= 2
    }
}
