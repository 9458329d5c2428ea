/*
 * Lets DiffUtil match Callable rows by id, and rebind a matched row only when its name or avatar
 * URL changed.
 */
package com.renvevex.lime.adapters

import androidx.recyclerview.widget.DiffUtil
import com.renvevex.libballyhooj.model.Callable

object CallableDiffCallback : DiffUtil.ItemCallback<Callable<*>>() {
    override fun areItemsTheSame(oldItem: Callable<*>, newItem: Callable<*>): Boolean {
        return oldItem.id == newItem.id
    }

    override fun areContentsTheSame(oldItem: Callable<*>, newItem: Callable<*>): Boolean {
        return oldItem.name == newItem.name && oldItem.avatarUrl == newItem.avatarUrl
    }
}
