/*
 * Abstract base fragment that shows a searchable, pull-to-refresh contact list driven by a
 * ContactDataViewModel, with subclasses supplying the view model and rendering the paged data.
 * onViewCreated runs initViews, initRecyclerView, configureSearchView and then the observers, and
 * this order matters because the observers touch views that initViews assigns. Each state update
 * switches between the offline and content sections; an online state also passes the PagedList to
 * onContactsDataChanged and syncs search visibility, action mode and progress. Event streams from
 * the view model refresh single rows, show toasts, place calls, open MessagingActivity or show a
 * network snackbar. Search edits and refreshes set resetPosition and hand the work back to the
 * view model.
 */
package com.renvevex.lime.fragments

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.core.view.isVisible
import androidx.paging.PagedList
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.renvevex.lime.R
import com.renvevex.lime.adapters.ContactsDataAdapter
import com.renvevex.lime.contactdata.ContactDataViewModel
import com.renvevex.lime.contactdata.OfflineState
import com.renvevex.lime.contactdata.OnlineState
import com.renvevex.lime.contactdata.UiCallable
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.controllers.MessagingActivity
import com.renvevex.lime.hlsdk.misc.extensions.hide
import com.renvevex.lime.misc.Util

import timber.log.Timber

/**
 * This class manages the contact lists of different kinds.
 *
 * This fragment contains a [SwipeRefreshLayout] that reloads the contact data.
 **/

abstract class ContactCollectionFragment : RecyclerViewFragment(), ActionMode.Callback, SearchView.OnQueryTextListener {
    /**
     * Falls back to CALL_MODE when there are no arguments; getInt also returns 0, which equals
     * CALL_MODE, when the "type" key is missing.
     */
    protected val mode by lazy { arguments?.getInt("type") ?: CALL_MODE }
    private lateinit var mSearchView: SearchView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    abstract val viewModel: ContactDataViewModel
    private lateinit var contentView: View
    private lateinit var offlineView: View
    private lateinit var progress: View
    /**
     * Set to true on every pull-to-refresh and on every real change of search text; nothing in
     * this class sets it back to false.
     */
    var resetPosition: Boolean = false

    var actionMode: ActionMode? = null

    /**
     * Kept across view recreation, because initRecyclerView builds an adapter only while this is
     * null and otherwise reattaches the same instance.
     */
    var mDataAdapter: ContactsDataAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        Timber.d("onCreateView")
        return inflater.inflate(R.layout.contact_collection_search_section, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        initRecyclerView()
        configureSearchView()
        observerViewModel()
    }


    private fun observerViewModel() {
        // Only OfflineState and OnlineState are handled; any other state value leaves the views as
        // they were.
        viewModel.state.observe(viewLifecycleOwner, { state ->
            if (state is OfflineState) {
                contentView.visibility = View.GONE
                offlineView.visibility = View.VISIBLE
                progress.hide()
            } else if (state is OnlineState) {
                contentView.visibility = View.VISIBLE
                offlineView.visibility = View.GONE

                onContactsDataChanged(state.list)
                updateSearchViewVisibility(state.searchViewVisible)
                updateActionMode(state.inActionMode, state.actionModeTitle)
                progress.visibility = if (state.showProgress) View.VISIBLE else View.GONE
            }
        })
        viewModel.itemChangedEvent.observe(viewLifecycleOwner, { event ->
            event?.contentIfNotHandled?.toInt()?.let {
                mDataAdapter?.notifyItemChanged(it)
            }
        })
        viewModel.toastMessageEvent.observe(viewLifecycleOwner, { event ->
            event?.contentIfNotHandled?.toInt()?.let { resId ->
                Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
            }
        })
        viewModel.callEvent.observe(viewLifecycleOwner, { event ->
            event?.contentIfNotHandled?.let { callData ->
                callCallable(callData.callable, callData.videoCall)
            }
        })
        viewModel.messageStartEvent.observe(viewLifecycleOwner, { event ->
            event?.contentIfNotHandled?.let { id ->
                context?.let {
                    val i = Intent(it, MessagingActivity::class.java)
                    i.putExtra("SESSION_ID", id)
                    it.startActivity(i)
                }
            }
        })
        viewModel.networkNotAvailableEvent.observe(viewLifecycleOwner, { event ->
            event?.contentIfNotHandled?.let {
                Util.showNetworkUnavailableSnack(this)
            }
        })
    }

    private fun updateActionMode(inActionMode: Boolean, actionModeTitle: String?) {
        // Action mode is started only when none is active and the state asks for it, and it is
        // finished only when one is active and the state no longer wants it, so repeated states do
        // not stack modes.
        if (actionMode == null && inActionMode) {
            activity?.let {
                actionMode = (it as AppCompatActivity).startSupportActionMode(this)
                if (it is AppMainScreen) {
                    it.setActionMode(true)
                }
            }
        } else if (actionMode != null && !inActionMode) {
            actionMode?.finish()
        }
        // Runs after the start branch, so the same state that opens action mode also sets its
        // title; a null title keeps the current one.
        if (actionModeTitle != null) {
            actionMode?.title = actionModeTitle
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
    }

    protected open fun initViews(view: View) {
        contentView = view.findViewById(R.id.content_section)
        offlineView = view.findViewById(R.id.offline_section)
        view.findViewById<TextView>(R.id.offline_subtitle).setText(R.string.offline_subtitle_contacts)
        mRecyclerView = view.findViewById(R.id.contact_search_list)
        mSearchView = view.findViewById(R.id.search)
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh)
        swipeRefreshLayout.setOnRefreshListener {
            // The swipe spinner is cleared at once, because loading is shown through the separate
            // progress view driven by state.showProgress.
            swipeRefreshLayout.isRefreshing = false
            resetPosition = true
            viewModel.loadData()
        }
        progress = view.findViewById(R.id.progress_bar)
    }

    private fun initRecyclerView() {
        if (mDataAdapter == null) {
            // Defaults to true both when there are no arguments and when the flag is absent.
            val showFavorites = arguments?.getBoolean(ARG_SHOW_FAVORITES, true) ?: true
            mDataAdapter = ContactsDataAdapter(showFavorites)
        }
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mDataAdapter
        updateBackgroundColor()
    }

    protected abstract fun onContactsDataChanged(briefContacts: PagedList<UiCallable>?)

    override fun onQueryTextSubmit(query: String): Boolean {
        mSearchView.clearFocus()
        return false
    }

    /*
    * It dynamically runs the search query on character change in the [SearchView].
    **/
    override fun onQueryTextChange(newText: String): Boolean {
        // TextUtils.equals also handles a null searchText, so text that matches the current value
        // neither resets the position nor triggers a new search.
        if (!TextUtils.equals(newText, viewModel.searchText)) {
            resetPosition = true
            viewModel.searchText = newText
        }
        return false
    }

    private fun configureSearchView() {
        mSearchView.setOnQueryTextListener(this)
        mSearchView.isSubmitButtonEnabled = false
        mSearchView.setIconifiedByDefault(false)
    }

    private fun updateSearchViewVisibility(searchVisible: Boolean) {
        // Padding is recalculated only when the search container's visibility actually changes.
        if (searchVisible == (mSearchView.parent as View).isVisible) {
            return
        }
        (mSearchView.parent as View).visibility = if (searchVisible) View.VISIBLE else View.GONE
        // With the search bar shown, the top padding uses list_padding_bottom; with it hidden, it
        // uses list_padding_top. The bottom padding is always list_padding_bottom.
        val resId =
            if (searchVisible) R.dimen.list_padding_bottom else R.dimen.list_padding_top

        mRecyclerView.setPadding(
            0,
            resources.getDimensionPixelSize(resId),
            0,
            resources.getDimensionPixelSize(
                R.dimen.list_padding_bottom
            )
        )
    }

    companion object {
        const val CALL_MODE = 0
        const val SELECT_FOR_CHAT_MODE = 1
        const val SEND_INVITE_TO_ACTIVE_CALL_MODE = 2
        const val ARG_SHOW_FAVORITES = "ARG_SHOW_FAVORITES"

        const val SPINNER_OFFSET_END = 400
    }
}
