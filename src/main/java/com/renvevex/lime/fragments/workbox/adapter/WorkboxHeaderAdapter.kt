/*
 * Gives a RecyclerView one header row that holds a WorkboxInviteTilesView wired to the listener
 * passed in.
 */
package com.renvevex.lime.fragments.workbox.adapter

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.lime.fragments.workbox.active.tiles.WorkboxInviteTilesView

class WorkboxHeaderAdapter(private val tilesListener: WorkboxInviteTilesView.OptionListener):
        RecyclerView.Adapter<WorkboxHeaderAdapter.WorkboxHeaderViewHolder>() {

    class WorkboxHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WorkboxHeaderViewHolder {
        /**
         * Each holder gets a new tiles view built in code, and every one shares the same listener.
         */
        val view = WorkboxInviteTilesView(parent.context, tilesListener)
        return WorkboxHeaderViewHolder(view)
    }

    /**
     * There is nothing to bind, because the tiles view has no per-position data and sets its click
     * handlers in its own init block.
     */
    override fun onBindViewHolder(holder: WorkboxHeaderViewHolder, position: Int) {
    }

    override fun getItemCount(): Int {
        return 1
    }
}
