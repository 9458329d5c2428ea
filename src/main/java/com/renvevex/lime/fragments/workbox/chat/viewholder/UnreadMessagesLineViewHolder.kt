/*
 * Wraps a row view for the list with no fields or binding of its own.
 */
package com.renvevex.lime.fragments.workbox.chat.viewholder

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class UnreadMessagesLineViewHolder(view: View) : RecyclerView.ViewHolder(view)
