/*
 * Runs a message search screen. Search intents, from launch or from onNewIntent, hand their query
 * to the view model, but only while the network is available; otherwise a snackbar is shown. The
 * view model's LiveData then fills the list adapter and toggles the loading indicator. A message
 * selected in the UI state opens the messaging screen and is cleared again. The toolbar SearchView
 * restores the last query, takes focus only once per view model, and clears the results when its
 * text is emptied.
 */
package com.renvevex.lime.controllers

import android.app.SearchManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.widget.SearchView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.lime.R
import com.renvevex.lime.adapters.SearchedMessagesDataAdapter
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.core.android_util.setupSystemBarsInsets
import com.renvevex.lime.viewmodels.SearchMessagesViewModel
import timber.log.Timber

class SearchMessagesActivity : ClientActivity() {

    val viewModel: SearchMessagesViewModel by viewModels()
    private lateinit var adapter: SearchedMessagesDataAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_messages)

        setupBasicActionBar(R.string.search_messages)

        val loadingIndicator = findViewById<View>(R.id.searched_messages_loading)

        // Runs before the adapter exists, which works because search only calls the view model;
        // the observers attached next receive whatever state it has already set.
        handleIntent(intent)
        setupRecyclerView()
        observeData()

        // Setup edge-to-edge using the utility
        setupSystemBarsInsets(
            findViewById<View>(R.id.search_appbar),
            findViewById<View>(R.id.searched_messages_recycler_view)
        )
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Kept as the activity's intent, so a recreation (rotation) re-runs this newest search.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        if (Intent.ACTION_SEARCH == intent.action) {
            // An ACTION_SEARCH intent without a query string is ignored.
            intent.getStringExtra(SearchManager.QUERY)?.let { query ->
                search(query)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search_messages, menu)

        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        // The menu must contain an item with id search whose action view is a SearchView,
        // otherwise this cast throws.
        val searchView = menu.findItem(R.id.search)?.actionView as SearchView

        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        searchView.setIconifiedByDefault(false)

        // The view model survives recreation, so after rotation the previous text is put back;
        // passing false does not submit it again.
        if (!TextUtils.isEmpty(viewModel.uiState.value?.lastQuery)) {
            searchView.setQuery(viewModel.uiState.value?.lastQuery ?: "", false)
        }

        // The flag lives in the view model, so focus is requested on first creation but not after
        // each recreation.
        if (viewModel.uiState.value?.hasFocusedSearch != true) {
            searchView.requestFocus()
            viewModel.hasFocusedSearch()
        }

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // Returning false leaves submission to the SearchView, which uses the searchable
                // info to send an ACTION_SEARCH intent that handleIntent then processes.
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                // Null or empty text clears the results, while typing other text starts no search.
                if (TextUtils.isEmpty(newText)) {
                    viewModel.clearSearch()
                }
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onUserRefreshed(event: RefreshUserEvent) {
        Timber.d("onUserRefreshed")
    }

    private fun search(q: String) {
        // With no network the view model is never called, so the loading state stays as it was.
        if (NetworkAndInternetStateManager.networkAvailable) {
            viewModel.searchMessages(q)
        } else {
            Snackbar.make(
                findViewById(R.id.searched_messages_loading),
                R.string.network_unavailable_action, Snackbar.LENGTH_SHORT
            ).show()
        }
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.searched_messages_recycler_view)
        recyclerView.layoutManager = linearLayoutManager
        adapter = SearchedMessagesDataAdapter()
        recyclerView.adapter = adapter
    }

    private fun observeData() {
        viewModel.searchedMessages.observe(this) { messages ->
            adapter.submitList(messages)
        }

        viewModel.uiState.observe(this) { uiState ->
            val loadingIndicator = findViewById<ContentLoadingProgressBar>(R.id.searched_messages_loading)
            if (uiState.loadingMessages) {
                loadingIndicator.show()
            } else {
                loadingIndicator.hide()
            }
            // The list is hidden while loading, so old results never appear under the spinner.
            findViewById<View>(R.id.searched_messages_recycler_view).visibility =
                if (uiState.loadingMessages) View.GONE else View.VISIBLE


            // Every uiState emission reaches this line, so a selection has to be cleared once
            // handled or it would launch the screen again.
            uiState.selectedMessage?.let { onMessageSelected(it) }
        }
    }

    private fun onMessageSelected(sessionMessage: SessionMessage) {
        Intent(this@SearchMessagesActivity, MessagingActivity::class.java).also {
            it.putExtra("SESSION_ID", sessionMessage.sessionId)
            it.putExtra("SESSION_MESSAGE_ID", sessionMessage.id)
            startActivity(it)
        }
        // Clearing the selection emits a new state with no selection, which stops this method from
        // running again for the same message.
        viewModel.clearSelection()
    }
}
