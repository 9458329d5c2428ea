/*
 * RecyclerView holder with no fields or binding that wraps the given view.
 */
package com.renvevex.lime.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class ContactInvisibleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
