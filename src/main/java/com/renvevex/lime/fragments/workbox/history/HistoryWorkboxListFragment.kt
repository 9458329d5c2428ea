/*
 * Shows the history of workboxes as a searchable list with pull-to-refresh, opening a workbox on
 * tap and offering details or reopen on long press. The view model supplies the workbox LiveData,
 * the sync work state, toast messages and a UI state flow. The fragment passes each new list to
 * WorkboxesAdapter along with the current search query. Reopening is a round trip: a long-press
 * request goes to the view model, a confirmation dialog appears when the UI state carries a dialog
 * event, and reopenWorkbox runs only after the user confirms.
 */
package com.renvevex.lime.fragments.workbox.history

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import com.talsatra.baseclient.utils.extension.setVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.container.ContainerChildFragment
import com.renvevex.lime.fragments.workbox.WorkboxRouter
import com.renvevex.lime.fragments.workbox.adapter.WorkboxesAdapter
import com.renvevex.lime.misc.dialog.DialogFactory
import com.renvevex.lime.misc.toast.Toaster
import com.renvevex.lime.workbox.Workbox
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

class HistoryWorkboxListFragment : ContainerChildFragment(), WorkboxesAdapter.OnWorkboxClickListener {

    // Workbox options
    companion object {
        /**
         * These values are item positions in R.array.history_workbox_list_options, which the
         * options dialog reports when an item is tapped, so reordering that array changes which
         * action runs.
         */
        private const val WORKBOX_OPTION_DETAILS = 0
        private const val WORKBOX_OPTION_REOPEN = 1
    }

    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Created lazily on first access through the injected factory, so injection in onCreate must
     * happen before anything reads viewModel.
     */
    private val viewModel: HistoryWorkboxListViewModel by viewModels { viewModelFactory }

    private val workboxRouter = WorkboxRouter()
    /**
     * Both progress and adapter are assigned in onViewCreated; reading either one earlier throws
     * because they are lateinit.
     */
    private lateinit var progress: View
    private lateinit var adapter: WorkboxesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        // Inject
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        // Injection runs before super.onCreate, so viewModelFactory is already set when any later
        // lifecycle callback builds the view model.
        super.onCreate(savedInstanceState)
    }

    // Search menu
    private val menu = object : MenuProvider {
        // Holds the action view from the latest menu creation so the workboxes observer can reuse
        // its query. It stays null until the menu has been created.
        var searchView: SearchView? = null
        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            // Clearing before inflating keeps repeated menu creation from duplicating the search
            // item.
            menu.clear()
            menuInflater.inflate(R.menu.history_workboxes_list_menu, menu)

            val menuSearchItem = menu.findItem(R.id.action_search)
            searchView = menuSearchItem.actionView as SearchView?
            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(s: String): Boolean {
                    // Filtering already happens as the text changes, so submit is left to the
                    // SearchView's default handling.
                    return false
                }

                // Each text change re-filters the adapter; s may be null.
                override fun onQueryTextChange(s: String?): Boolean {
                    // Filter the workboxes based on the query.
                    adapter.getFilter().filter(s)
                    return false
                }
            })
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            // No item is handled here; returning false lets other handlers process the selection.
            return false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.workbox_history_list_fragment, container, false)
    }

    /**
     * Initialises the main workboxes list and adds relevant [observers][Observer].
     *
     * @see Fragment.onViewCreated
     */
    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setUpMenu()

        // Set title
        val title = getString(R.string.menu_history_workboxes)
        setupTitle(title)

        val workboxesRefreshLayout =
            view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // Pull-to-refresh only starts a sync; the spinner is stopped by the workboxesSyncState
        // observer below.
        workboxesRefreshLayout.setOnRefreshListener {
            viewModel.syncWorkboxes()
        }
        progress = view.findViewById(R.id.progress_bar)

        val workboxesList = view.findViewById<RecyclerView>(R.id.workbox_list)
        adapter = WorkboxesAdapter(this)
        workboxesList.adapter = adapter

        viewModel.workboxes.observe(viewLifecycleOwner) {
            // The current query goes with every data update so new data keeps the active search
            // filter; it is null before the menu exists.
            val query = menu.searchView?.query?.toString()
            adapter.updateData(it, query) {
                // Inside the callback given to updateData, the list scrolls back to position 0
                // only if the first item was fully visible. For example, a user scrolled down to
                // item 5 stays where they are. post defers the scroll until the pending layout has
                // run.
                val firstVisibleItem =
                    (workboxesList.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
                if (firstVisibleItem == 0) {
                    workboxesList.post {
                        workboxesList.smoothScrollToPosition(0)
                    }
                }
            }
        }

        viewModel.workboxesSyncState.observe(viewLifecycleOwner) {
            // Only the first WorkInfo is checked, and the spinner stops only on SUCCEEDED or
            // FAILED; an empty list or any other state leaves it running.
            val workStatus = it.firstOrNull()
            if (workStatus?.state == WorkInfo.State.SUCCEEDED || workStatus?.state == WorkInfo.State.FAILED) {
                workboxesRefreshLayout.isRefreshing = false
            }
        }

        observeUiState()
    }

    private fun observeUiState() {
        viewModel.showToastLiveData.observe(viewLifecycleOwner) {
            // A null value means there is no pending toast; after showing one, the fragment
            // reports it consumed to the view model.
            it?.let { showToastMessage ->
                Toaster.handleToast(requireView(), showToastMessage)
                viewModel.onToastMessageConsumed()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and restarts on each start,
            // so the latest UI state is applied again after returning to the screen.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.workboxesUiState.collect { uiState ->
                    uiState.showWorkboxReopenConfirmationDialogEvent?.let { reopenWorkboxVO ->
                        val dialog = DialogFactory.createReopenWorkboxDialog(
                            requireActivity(),
                            object : DialogFactory.OnConfirmListener {
                                override fun onConfirmed() {
                                    viewModel.reopenWorkbox(reopenWorkboxVO)
                                }
                            })
                        dialog.show()
                        // The event is marked consumed as soon as the dialog is shown, before the
                        // user answers; the reopen happens only if onConfirmed runs.
                        viewModel.onWorkboxReopenDialogEventConsumed()
                    }
                    // Progress visibility follows every emitted state, independent of the dialog
                    // event.
                    progress.setVisible(uiState.showProgress)
                }
            }
        }
    }

    private fun setUpMenu() {
        // Tied to the view lifecycle with RESUMED, the search menu appears only while the view is
        // resumed and is removed when the view is destroyed.
        requireActivity().addMenuProvider(
            menu,
            viewLifecycleOwner,
            Lifecycle.State.RESUMED
        )
    }

    /**
     * Opens the workbox when it is clicked.
     *
     * @param workbox The workbox which was clicked.
     */
    override fun onWorkboxClicked(workbox: Workbox) {
        Timber.d("Navigate to workbox: $workbox")
        workboxRouter.openWorkbox(requireContext(), workbox)
    }

    /**
     * Displays an options dialog when a workbox is long clicked.
     *
     * @param workbox The workbox which was clicked.
     */
    override fun onWorkboxLongClicked(workbox: Workbox) {
        Timber.d("Show options menu for workbox: $workbox")
        val optionDialogBuilder = MaterialAlertDialogBuilder(requireContext())
        // The tapped position is matched against the option constants; any other position does
        // nothing.
        optionDialogBuilder.setItems(
            R.array.history_workbox_list_options
        ) { _, option ->
            when (option) {
                WORKBOX_OPTION_DETAILS -> {
                    showWorkboxDetails(workbox)
                }

                WORKBOX_OPTION_REOPEN -> {
                    onReopenWorkboxRequested(workbox)
                }
            }
        }
        optionDialogBuilder.show()
    }

    /**
     * Opens workbox details screen.
     *
     * @param workbox [Workbox]
     */
    private fun showWorkboxDetails(workbox: Workbox) {
        Timber.d("Show details of workbox: $workbox")
        workboxRouter.openWorkboxDetails(requireContext(), workbox)
    }

    /**
     * Requests reopening of the workbox.
     *
     * @param workbox [Workbox]
     */
    private fun onReopenWorkboxRequested(workbox: Workbox) {
        Timber.d("onReopenWorkboxRequested: $workbox")
        // This only forwards the request; the actual reopen is reopenWorkbox, called from the
        // confirmation dialog built in observeUiState.
        viewModel.onReopenWorkboxRequested(workbox)
    }
}
