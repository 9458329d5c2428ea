/*
 * Shows the recent chat sessions, or an offline section in their place, based on the state the
 * view model publishes. onViewCreated wires up the two floating buttons, the list and
 * pull-to-refresh, and then starts observing. The observer turns each session list into UI rows
 * and hands them to the adapter. The buttons are shown on resume and hidden on pause.
 */
package com.renvevex.lime.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.lime.R
import com.renvevex.lime.controllers.MessagingActivity
import com.renvevex.lime.controllers.SearchMessagesActivity
import com.renvevex.lime.misc.Util
import java.util.Date
import java.util.concurrent.TimeUnit

class RecentSessionChatsCollectionFragment : Fragment(R.layout.contact_collection_section) {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: RecentSessionChatsAdapter
    private lateinit var offlineView: View
    private lateinit var contentView: View
    private lateinit var fabNewMessage: FloatingActionButton
    private lateinit var fabSearch: FloatingActionButton
    private lateinit var viewModel: RecentSessionChatsViewModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to this fragment, so the same view model and its connectivity registration are
        // reused while the fragment lives.
        viewModel = ViewModelProvider(this)[RecentSessionChatsViewModel::class.java]
        fabNewMessage = view.findViewById(R.id.fab_new_message)
        fabNewMessage.setOnClickListener {
            startActivity(Intent(context, MessagingActivity::class.java))
        }
        fabSearch = view.findViewById(R.id.fab_search_message)
        fabSearch.setOnClickListener {
            startActivity(Intent(context, SearchMessagesActivity::class.java))
        }
        offlineView = view.findViewById(R.id.offline_section)
        contentView = view.findViewById(R.id.content_section)
        // The layout is shared, so the offline subtitle is set here to the messages-specific text.
        view.findViewById<TextView>(R.id.offline_subtitle).setText(R.string.offline_subtitle_messages)
        setupRecyclerView(view)
        setupRefreshLayout(view)
        // Runs last because the observer reads the adapter, the recycler view and both sections,
        // which the calls above assign; lateinit fields would throw if read first.
        observeData()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, so the buttons appear only while this fragment is resumed.
        fabSearch.show()
        fabNewMessage.show()
    }

    override fun onPause() {
        super.onPause()
        fabSearch.hide()
        fabNewMessage.hide()
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.contact_list)
        recyclerView.layoutManager = LinearLayoutManager(context)
        // The adapter gets a callback that shows the network-unavailable snackbar; the adapter
        // decides when to call it.
        adapter = RecentSessionChatsAdapter {
            Util.showNetworkUnavailableSnack(this)
        }
        recyclerView.adapter = adapter
    }

    private fun setupRefreshLayout(view: View) {
        val layout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh)
        layout.setOnRefreshListener {
            // The spinner is cleared at once rather than when data arrives; refreshed sessions
            // reach the list through the observed LiveData.
            layout.isRefreshing = false
            viewModel.loadRecentChats()
        }
    }

    private fun observeData() {
        val recentSessionStateLiveData: MediatorLiveData<RecentSessionChatsState> = viewModel.recentSessionStateLiveData
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // never touches views from a discarded layout.
        recentSessionStateLiveData.observe(viewLifecycleOwner) { state ->
            when (state) {
                is NetworkUnavailable -> {
                    showContent(false)
                }
                is RecentSessionChats -> {
                    showContent(true)
                    // Sessions with no latest message are dropped, so the later !! on
                    // latestMessage holds for every kept session. The timestamp is read as
                    // seconds, so a value of 1000 becomes Date(1000000) in milliseconds.
                    val sanitizedChats: List<RecentSessionChatUI> = state.data.filter { galdrSession: GaldrSession -> galdrSession.latestMessage != null }
                        .map { galdrSession: GaldrSession ->
                            RecentSessionChatUI(
                                galdrSession.id.toString(),
                                galdrSession.token,
                                galdrSession.latestMessage!!,
                                galdrSession.users.toList(),
                                Date(TimeUnit.SECONDS.toMillis(galdrSession.latestMessage!!.timestamp.toLong())),
                                galdrSession.unreadMessageCount
                            )
                        }
                    // The scroll runs in the commit callback, after the diffed list is applied, so
                    // position 0 refers to the new first entry.
                    adapter.submitList(sanitizedChats) {
                        (recyclerView.layoutManager as LinearLayoutManager).scrollToPosition(0)
                    }
                }
            }
        }
    }

    private fun showContent(show: Boolean) {
        // Exactly one section is visible: show true displays the content, and false displays the
        // offline section.
        offlineView.visibility = if (!show) View.VISIBLE else View.GONE
        contentView.visibility = if (!show) View.GONE else View.VISIBLE
    }
}
