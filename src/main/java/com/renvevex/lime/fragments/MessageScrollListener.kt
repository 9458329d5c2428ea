package com.renvevex.lime.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Asks for more messages whenever a scroll reaches the first or last item the layout manager
 * holds.
 */
abstract class MessageScrollListener(var layoutManager:LinearLayoutManager) : RecyclerView.OnScrollListener() {

    protected abstract fun loadOlderMessages()

    protected abstract fun loadNewerMessages()

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastItemPosition = layoutManager.findLastVisibleItemPosition()

        when {
            // A dy of 0 also matches, so a layout pass with the first item in view can load older
            // messages without any user scroll.
            dy <= 0 && firstVisibleItemPosition == 0 -> {
                //recyclerView is scrolling up or isn't scrolling, and first visible item is at the top of the recyclerView
                loadOlderMessages()
            }
            dy > 0 && lastItemPosition == layoutManager.itemCount - 1 -> {
                //recyclerView is scrolling down and last visible item is the last message loaded
                loadNewerMessages()
            }
        }
    }
}
