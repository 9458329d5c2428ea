/*
 * DiffUtil callback for UiCallable lists. Items match by callable id, and their contents count as
 * equal when name, avatar URL and favorite flag all agree, so changes to other fields cause no
 * rebind.
 */
package com.renvevex.lime.adapters

import androidx.recyclerview.widget.DiffUtil
import com.renvevex.lime.contactdata.UiCallable

object CallableWithFavoriteDiffCallback : DiffUtil.ItemCallback<UiCallable>() {
    override fun areItemsTheSame(oldItem: UiCallable, newItem: UiCallable): Boolean {
        return oldItem.callable.id == newItem.callable.id
    }

    override fun areContentsTheSame(oldItem: UiCallable, newItem: UiCallable): Boolean {
        return oldItem.callable.name == newItem.callable.name
                && oldItem.callable.avatarUrl == newItem.callable.avatarUrl
                && oldItem.callable.isFavorite == newItem.callable.isFavorite
    }

}
