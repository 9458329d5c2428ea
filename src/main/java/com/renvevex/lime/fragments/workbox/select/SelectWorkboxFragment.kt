/*
 * Lets the user pick a workbox for the procedure and knowledge lists passed in through the
 * fragment arguments. Those arguments become the default state of the view model's
 * SavedStateHandle, so the fragment itself never reads them. It displays the workbox list, the
 * sync spinner and the progress bar from view model streams, and passes clicks back to the view
 * model. One-shot events (toast, navigation, participant dialog) are acknowledged through the view
 * model's consumed methods right after they are handled. Injection in onCreate must run before the
 * lazy view model is first touched.
 */
package com.renvevex.lime.fragments.workbox.select

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import com.talsatra.baseclient.utils.extension.setVisible
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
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

class SelectWorkboxFragment : ContainerChildFragment(), WorkboxesAdapter.OnWorkboxClickListener {

    companion object {
        const val ARG_PROCEDURES_TO_SHARE = "procedures_to_share"
        const val ARG_KNOWLEDGE_TO_SHARE = "knowledge_to_share"

        /**
         * Both lists are stored under the ARG_ keys; the view model reads them from its
         * SavedStateHandle, because the bundle is handed to the factory as default arguments.
         */
        fun newInstance(procedures: ArrayList<KnowledgeProcedureEntityDB>, knowledge: ArrayList<KnowledgeBaseEntityDB>): SelectWorkboxFragment {
            return SelectWorkboxFragment().apply {
                arguments = bundleOf(
                    ARG_PROCEDURES_TO_SHARE to procedures,
                    ARG_KNOWLEDGE_TO_SHARE to knowledge
                )
            }
        }
    }

    @Inject
    lateinit var viewModelFactory: SelectWorkboxViewModel.Factory

    private lateinit var adapter: WorkboxesAdapter

    /**
     * Built on first access, which happens in onViewCreated, after onCreate has injected
     * viewModelFactory. ViewModelProvider keeps one instance per fragment, so the factory's create
     * runs only when no instance exists yet.
     */
    private val viewModel: SelectWorkboxViewModel by lazy {
        ViewModelProvider(
            this,
            object : AbstractSavedStateViewModelFactory(this, arguments) {
                override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                    // Unchecked cast that relies on the injected factory producing a
                    // SelectWorkboxViewModel.
                    return viewModelFactory.create(handle) as T
                }
            }
        )[SelectWorkboxViewModel::class.java]
    }

    private lateinit var progress: View

    private val workboxRouter = WorkboxRouter()

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injecting before super.onCreate sets viewModelFactory before any later callback can
        // resolve viewModel.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.workbox_active_list_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTitle(getString(R.string.select_workbox))

        view.findViewById<View>(R.id.create_workbox).setOnClickListener {
            viewModel.createWorkbox()
        }

        val swipeRefreshLayout = view.findViewById<SwipeRefreshLayout>(R.id.swipe_refresh_layout)
        // The spinner started by this pull stays visible until the workboxesSyncState observer
        // below sees the sync finish.
        swipeRefreshLayout.setOnRefreshListener {
            viewModel.syncWorkboxes()
        }

        progress = view.findViewById(R.id.progress_bar)

        val workboxesList = view.findViewById<RecyclerView>(R.id.workbox_list)
        adapter = WorkboxesAdapter(this@SelectWorkboxFragment)
        workboxesList.setAdapter(adapter)

        viewModel.workboxes.observe(viewLifecycleOwner) { workboxes ->
            adapter.updateData(workboxes, null) {
                // Keep the list pinned to the top when it was already scrolled there
                val layoutManager = workboxesList.layoutManager as LinearLayoutManager
                // Auto-scrolls only when the first item is fully visible, so a user who has
                // scrolled down keeps their place. post waits until the layout pass for the new
                // data has run.
                if (layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                    workboxesList.post { workboxesList.smoothScrollToPosition(0) }
                }
            }
        }

        viewModel.workboxesSyncState.observe(viewLifecycleOwner) { workInfos ->
            val workInfo = workInfos.firstOrNull()
            val state = workInfo?.state

            if (state == WorkInfo.State.SUCCEEDED || state == WorkInfo.State.FAILED) {
                swipeRefreshLayout.isRefreshing = false
            }
        }

        observeUiState()
    }

    private fun observeUiState() {
        // LiveData gives its last value again to a new observer, for example after the view is
        // recreated. Clearing the message here stops the toast from showing twice.
        viewModel.showToastLiveData.observe(viewLifecycleOwner) { toastMessage ->
            if (toastMessage != null) {
                Toaster.handleToast(requireView(), toastMessage)
                viewModel.onToastMessageConsumed()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED. It is cancelled on stop and
            // starts again on the next start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.workboxesUiState.collect { state ->
                    progress.setVisible(state.showProgress)

                    state.navigateToWorkboxEvent?.let { workbox ->
                        workboxRouter.openWorkbox(requireContext(), workbox,false)
                        // Clearing the event stops the workbox from opening again when collection
                        // restarts or a new state is emitted.
                        viewModel.onNavigateToWorkboxEventConsumed()
                    }

                    // The callback passes the user's choices to the view model together with the
                    // same event object, so the forward keeps the procedure context it was raised
                    // with.
                    state.showSelectWorkboxParticipantDialog?.let { selectWorkboxUiEvent ->
                        DialogFactory.createSelectProcedureOwnerDialog(requireContext(), selectWorkboxUiEvent) { inviteesToNotify, isGroup ->
                            viewModel.forwardProcedureToWorkbox(selectWorkboxUiEvent, inviteesToNotify, isGroup)
                        }.show()

                        // The event is cleared as soon as the dialog is shown, not when the user
                        // responds, so the dialog is not rebuilt on the next emission.
                        viewModel.onShowSelectParticipantDialogEventConsumed()
                    }
                }
            }
        }
    }

    override fun onWorkboxClicked(workbox: Workbox) {
        timber.log.Timber.d("Navigate to workbox: $workbox")
        // Only logs and hands the chosen workbox to the view model.
        viewModel.onWorkboxSelected(workbox)
    }

    /**
     * A long press only writes a debug log.
     */
    override fun onWorkboxLongClicked(workbox: Workbox) {
        timber.log.Timber.d("Show options menu for workbox: $workbox")
    }
}
