/*
 * Shows a paged list of UiCallable rows and picks one of three row layouts per position: hidden
 * rows get an invisible layout, on-call groups get the group layout and the rest get the contact
 * layout. getItemViewType chooses the layout from the item's visibility and callable type.
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills it from the same
 * item.
 */
package com.renvevex.lime.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.model.Callable
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.UiCallable

class ContactsDataAdapter(private val isShowingFavorites: Boolean) :
        PagedListAdapter<UiCallable, RecyclerView.ViewHolder>(CallableWithFavoriteDiffCallback) {
    /**
     * The view type is a layout resource id, so it picks both the holder class and the layout to
     * inflate; any other value, including 0, falls through to the invisible holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            R.layout.contact_item -> ContactViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.contact_item, parent, false), isShowingFavorites)
            R.layout.group_item -> GroupViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.group_item, parent, false), isShowingFavorites)
            else -> ContactInvisibleViewHolder(LayoutInflater.from(parent.context)
                    .inflate(R.layout.invisible_item, parent, false))
        }
    }

    override fun onBindViewHolder(vh: RecyclerView.ViewHolder, position: Int) {
        when (vh) {
            is ContactViewHolder ->
                if (itemCount > 0) {
                    val ph = getItem(position)
                    // A null item, such as a page not yet loaded, clears the contact row so a
                    // recycled holder does not keep showing an earlier contact.
                    if (ph != null) {
                        vh.bindCallable(ph)
                    } else {
                        vh.cleanContact()
                    }
                }
            is GroupViewHolder -> {
                val ph = getItem(position)
                if (ph != null) {
                    vh.bindCallable(ph)
                }
            }
            is ContactInvisibleViewHolder -> {
            }
        }
    }

    /**
     * Visibility is checked first, so a hidden group still gets the invisible layout.
     */
    override fun getItemViewType(position: Int): Int {
        if (!isItemVisible(position)) {
            return R.layout.invisible_item
        } else {
            if (isPositionGroup(position)) {
                return R.layout.group_item
            }
            return if (itemCount > 0) {
                R.layout.contact_item
            } else {
                0
            }
        }
    }

    /**
     * A null item counts as not visible, as does any position while the list is empty.
     */
    private fun isItemVisible(position: Int): Boolean {
        return if (itemCount > 0) {
            getItem(position)?.isVisible == true
        } else {
            false
        }
    }

    private fun isPositionGroup(position: Int): Boolean {
        return if (itemCount > 0) {
            getItem(position)?.callable?.type == Callable.CallableType.ON_CALL_GROUP
        } else {
            false
        }
    }
}
