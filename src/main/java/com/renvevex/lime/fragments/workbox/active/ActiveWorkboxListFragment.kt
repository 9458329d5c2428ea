/*
 * Shows the user's active workboxes in a list and starts the actions offered on it: creating a
 * workbox, calling, chatting, sharing knowledge, closing a workbox and picking participants. A
 * header adapter and the workbox adapter are joined in one ConcatAdapter, and a search box in the
 * options menu filters the workbox adapter. Titles are entered in an HLDialogFragment whose tag
 * decides which ViewModel action gets the text. The ViewModel answers with one-shot events in a UI
 * state flow; each handler acts on its event, then calls the matching consume method so the event
 * does not fire twice. Results from the participant and knowledge pickers come back through
 * activity-result launchers and go to the ViewModel.
 */
package com.renvevex.lime.fragments.workbox.active

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.core.view.MenuProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.ConcatAdapter
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkInfo
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity
import com.talsatra.baseclient.utils.extension.extractParcelable
import com.talsatra.baseclient.utils.extension.extractParcelableArrayList
import com.talsatra.baseclient.utils.extension.setVisible
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.fragments.HLDialogFragment
import com.renvevex.lime.fragments.workbox.WorkboxRouter
import com.renvevex.lime.fragments.workbox.active.tiles.WorkboxInviteTilesView
import com.renvevex.lime.fragments.workbox.adapter.WorkboxHeaderAdapter
import com.renvevex.lime.fragments.workbox.adapter.WorkboxesAdapter
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.misc.ext.getCalleeInfo
import com.renvevex.lime.misc.field_bit.HLCallManager
import com.renvevex.lime.misc.toast.ToastMessage
import com.renvevex.lime.misc.toast.Toaster
import com.renvevex.lime.models.analytics.VIPAnalytics
import com.renvevex.lime.workbox.Workbox
import javax.inject.Inject
import kotlinx.coroutines.launch
import timber.log.Timber

class ActiveWorkboxListFragment : Fragment(), WorkboxesAdapter.OnWorkboxClickListener,
    WorkboxInviteTilesView.OptionListener, HLDialogFragment.HLDialogListener {

    /**
     * Set by the injection in onCreate; the viewModel delegate below reads it on first access, so
     * nothing may touch viewModel before injection.
     */
    @Inject
    lateinit var viewModelFactory: ViewModelProvider.Factory
    /**
     * Lazy: the ViewModel is first created in onViewCreated, after the factory has been injected.
     */
    private val viewModel: ActiveWorkboxListViewModel by viewModels { viewModelFactory }

    /**
     * Opens a workbox or its details screen; used by list clicks and by call events.
     */
    private val workboxRouter = WorkboxRouter()

    /**
     * Assigned in onViewCreated and also handed to Toaster, so handleToast before onViewCreated
     * throws on the uninitialized lateinit.
     */
    private lateinit var createWorkboxButton: View
    lateinit var progress: View
    /**
     * The search listener in the menu reads this field; the menu provider is only active from
     * RESUMED, after onViewCreated has assigned it.
     */
    lateinit var adapter: WorkboxesAdapter

    //handle participant selection
    private val selectParticipantsLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                // Participant IDs win: guest info is read only when the int array extra is
                // missing, e.g. a result with both extras reports only the IDs, and one with
                // neither does nothing.
                result.data?.getIntArrayExtra("selected_participants_ids")
                    ?.let { participantIds ->
                        viewModel.onParticipantsSelected(participantIds)
                    } ?: result.data?.extras?.extractParcelable(
                    "guest_info",
                    WorkboxGuestInviteInfo::class.java
                )?.let { guestInfo ->
                    viewModel.onParticipantsSelected(intArrayOf(), guestInfo)
                }
            }
        }

    /**
     * Only RESULT_OK results are passed on; a cancelled picker is ignored.
     */
    private val selectKnowledgeRequest =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK)
                handleKnowledgeAttach(result.data)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so viewModelFactory is ready before anything in
        // the fragment reads viewModel.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(
            R.layout.workbox_active_list_fragment,
            container,
            false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The menu provider is bound to the view lifecycle here, so it is removed together with
        // the view.
        setUpMenu()

        createWorkboxButton = view.findViewById(R.id.create_workbox)
        createWorkboxButton.setOnClickListener {
            VIPAnalytics.getInstance().sendGAEvent(context, "Create Workbox")
            // The title entered in this dialog reaches viewModel.createWorkbox through
            // onDialogPositiveClick, matched by the create tag.
            showTitleDialog(DIALOG_TITLE_TAG_CREATE)
        }

        val pullToRefreshLayout: SwipeRefreshLayout =
            view.findViewById(R.id.swipe_refresh_layout)
        // The spinner is not stopped here; the sync state observer below clears it when the sync
        // work ends.
        pullToRefreshLayout.setOnRefreshListener { viewModel.syncWorkboxes() }

        progress = view.findViewById(R.id.progress_bar)

        val headerAdapter = WorkboxHeaderAdapter(this)
        adapter = WorkboxesAdapter(this)

        // The header adapter comes first, so adapter position 0 belongs to the header, not to the
        // first workbox.
        val recyclerView = view.findViewById<RecyclerView>(R.id.workbox_list).also {
            it.adapter = ConcatAdapter(headerAdapter, adapter)
        }

        // The current search query is passed with each list update so that a refreshed list stays
        // filtered.
        viewModel.workboxes.observe(viewLifecycleOwner) { workboxes ->
            adapter.updateData(
                workboxes,
                menu.searchView?.query?.toString()
            ) {
                // If the user was at the very top before the update, the list is scrolled back to
                // position 0 so items added at the top are visible; the post delays the scroll
                // until after the pending layout.
                if ((recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition() == 0)
                    recyclerView.post { recyclerView.scrollToPosition(0) }
            }
        }

        viewModel.workboxesSyncState.observe(viewLifecycleOwner) { workInfo ->
            workInfo.firstOrNull()?.state?.let {
                if (
                    it == WorkInfo.State.SUCCEEDED
                    || it == WorkInfo.State.FAILED
                )
                    pullToRefreshLayout.isRefreshing = false
            }
        }

        observeUiState()
    }

    private fun observeUiState() {
        viewModel.showToastLiveData.observe(viewLifecycleOwner) { event ->
            event?.let {
                handleToast(it)
                // Consuming the event stops the same toast from being shown again when the
                // observer is re-attached.
                viewModel.onToastMessageConsumed()
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection runs only while the view is at least STARTED and restarts on each return
            // to STARTED, so handlers never launch screens while stopped.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Every emission runs all handlers in this order; each one ignores its null or
                // false field, so one state can trigger several actions.
                viewModel.workboxesUiState.collect { uiState ->
                    handleWorkboxCloseConfirmation(uiState.showWorkboxCloseConfirmationDialogEvent)
                    handleNavigateToWorkbox(uiState.navigateToWorkboxEvent)
                    handleSelectParticipants(uiState.selectParticipantsEvent)
                    handleWorkboxCall(uiState.workboxCallEvent)
                    handleSelectKnowledge(uiState.selectKnowledgeEvent)
                    handleForwardKnowledge(uiState.forwardKnowledgeEvent)
                    progress.setVisible(uiState.showProgress)
                }
            }
        }
    }

    private fun handleToast(toastMessage: ToastMessage) {
        Toaster.handleToast(
            requireView(),
            toastMessage,
            createWorkboxButton
        )
    }

    /**
     * Holds the SearchView so the workboxes observer can read the current query; it stays null
     * until the menu is created.
     */
    private val menu = object : MenuProvider {
        var searchView: SearchView? = null

        override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
            // Clearing first keeps repeated menu creation from adding duplicate items.
            menu.clear()
            menuInflater.inflate(R.menu.active_workboxes_list_menu, menu)

            searchView =
                (menu.findItem(R.id.action_search).actionView as SearchView?)?.apply {
                    setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                        override fun onQueryTextSubmit(query: String): Boolean {
                            return false
                        }

                        override fun onQueryTextChange(newText: String?): Boolean {
                            // Filtering runs on every keystroke; returning false leaves the
                            // SearchView's default handling in place.
                            adapter.filter.filter(newText)
                            return false
                        }
                    })
                }
        }

        override fun onMenuItemSelected(menuItem: MenuItem): Boolean {
            // Only the history item is handled; false lets other menu providers handle the rest.
            return when (menuItem.itemId) {
                R.id.menu_history -> {
                    startActivity(
                        ContainerActivity.createWorkboxesHistoryIntent(
                            requireContext()
                        )
                    )
                    true
                }
                else -> false
            }
        }
    }

    internal fun handleWorkboxCloseConfirmation(workbox: Workbox?) {
        // A null workbox means no pending close request, so nothing happens.
        workbox?.let {
            startActivity(
                ContainerActivity.createCloseWorkboxRequestIntent(
                    requireContext(),
                    it.id
                )
            )
            viewModel.onWorkboxCloseDialogEventConsumed()
        }
    }

    internal fun handleNavigateToWorkbox(workbox: Workbox?) {
        workbox?.let {
            // Reuses the list-click path, so navigation from the ViewModel opens the workbox the
            // same way a tap does.
            onWorkboxClicked(it)
            viewModel.onNavigateToWorkboxEventConsumed();
        }
    }

    internal fun handleSelectParticipants(requestSelect: Boolean) {
        if (requestSelect) {
            selectParticipantsLauncher.launch(
                ContainerActivity.createSelectParticipantsForResultIntent(
                    requireContext()
                )
            )
            viewModel.onSelectParticipantsEventConsumed()
        }
    }

    internal fun handleWorkboxCall(workboxCallEvent: ActiveWorkboxListViewModel.WorkboxCallEvent?) {
        workboxCallEvent?.let {
            // The workbox screen is opened before the call is placed with the session carried in
            // the event.
            workboxRouter.openWorkbox(requireContext(), it.workbox)
            HLCallManager.makeCall(
                requireContext(),
                it.workbox.id,
                it.galdrSession,
                it.workbox.getCalleeInfo(),
                false,
                true
            )
            viewModel.onWorkboxCallEventConsumed()
        }
    }

    internal fun handleSelectKnowledge(selectRequested: Boolean) {
        if (selectRequested) {
            selectKnowledgeRequest.launch(
                AnnotationsViewContentRouterActivity.createIntentForKnowledgeSelect(
                    requireContext()
                )
            )
            viewModel.onSelectKnowledgeEventConsumed()
        }
    }

    internal fun handleForwardKnowledge(event: ActiveWorkboxListViewModel.ForwardKnowledgeEvent?) {
        // The knowledge list comes from the event, the target from its workbox id.
        event?.let {
            startActivity(
                ContainerActivity.createWorkboxKnowledgeShareDisplayIntent(
                    requireContext(),
                    it.workbox.id,
                    event.knowledge
                )
            )
            viewModel.onForwardKnowledgeEventConsumed()
        }
    }

    private fun setUpMenu() {
        // With RESUMED, the menu items exist only while the fragment is resumed.
        requireActivity().addMenuProvider(menu, viewLifecycleOwner, Lifecycle.State.RESUMED)
    }

    private fun showTitleDialog(tag: String) {
        // When offline, a toast is shown and no dialog opens, so no ViewModel action runs.
        if (!NetworkAndInternetStateManager.networkAvailable)
            handleToast(ToastMessage.MessageResource(R.string.network_unavailable_action))
        else
            HLDialogFragment.newChangeAccountStringInstance(
                "",
                getString(R.string.new_workbox_title),
                "",
                false,
                MAX_WORKBOX_TITLE_LENGTH,
                R.string.workbox_title_empty_error
            ).apply {
                setHlDialogListener(this@ActiveWorkboxListFragment)
                // The tag given here is the one onDialogPositiveClick later switches on.
                show(this@ActiveWorkboxListFragment.childFragmentManager, tag)
            }
    }

    override fun onWorkboxClicked(workbox: Workbox) {
        Timber.d("Navigate to workbox: $workbox")
        workboxRouter.openWorkbox(requireContext(), workbox)
    }

    override fun onWorkboxLongClicked(workbox: Workbox) {
        Timber.d("Show options menu for workbox: $workbox")
        MaterialAlertDialogBuilder(requireContext()).apply {
            // The index of the chosen item is matched to the option constants, so the order of
            // workbox_list_options must fit them; any other index does nothing.
            setItems(R.array.workbox_list_options) { _, which ->
                when (which) {
                    WORKBOX_OPTION_DETAILS -> showWorkboxDetails(workbox)
                    WORKBOX_OPTION_CLOSE -> onCloseWorkboxRequested(workbox)
                }
            }
        }.show()
    }

    private fun showWorkboxDetails(workbox: Workbox) {
        Timber.d("Show details of workbox: $workbox")
        workboxRouter.openWorkboxDetails(requireContext(), workbox)
    }

    private fun onCloseWorkboxRequested(workbox: Workbox) {
        Timber.d("onCloseWorkboxRequested: $workbox")
        // This only reports the request; a close screen opens only if the ViewModel later emits
        // showWorkboxCloseConfirmationDialogEvent.
        viewModel.onCloseWorkboxRequested(workbox)
    }

    /**
     * Each tile sends its analytics event and opens the title dialog under its own tag.
     */
    override fun onCallSelected() {
        VIPAnalytics.getInstance().sendGAEvent(context, "Workbox Tile: Start Video Call")
        showTitleDialog(DIALOG_TITLE_TAG_CALL)
    }

    override fun onChatSelected() {
        VIPAnalytics.getInstance().sendGAEvent(context, "Workbox Tile: Start Chat")
        showTitleDialog(DIALOG_TITLE_TAG_CHAT)
    }

    override fun onKnowledgeSelected() {
        VIPAnalytics.getInstance().sendGAEvent(context, "Workbox Tile: Send Quick Knowledge")
        showTitleDialog(DIALOG_TITLE_TAG_KNOWLEDGE)
    }

    private fun handleKnowledgeAttach(data: Intent?) {
        // A null intent, a missing extra and an empty list all end with no ViewModel call.
        val knowledgeToAttachList = data?.extras
            ?.extractParcelableArrayList("selected_items", KnowledgeBaseEntityDB::class.java)
        if (!knowledgeToAttachList.isNullOrEmpty())
            viewModel.onKnowledgeSelected(knowledgeToAttachList)
    }

    override fun onDialogPositiveClick(dialogFragment: HLDialogFragment) {
        // The dialog's tag picks the action, e.g. "call_tile_title" sends the entered text to
        // onCallRequest; an unknown tag is only logged.
        when (dialogFragment.tag) {
            DIALOG_TITLE_TAG_CREATE -> viewModel.createWorkbox(dialogFragment.changedAccountString)
            DIALOG_TITLE_TAG_KNOWLEDGE -> viewModel.onKnowledgeRequest(dialogFragment.changedAccountString)
            DIALOG_TITLE_TAG_CALL -> viewModel.onCallRequest(dialogFragment.changedAccountString)
            DIALOG_TITLE_TAG_CHAT -> viewModel.onChatRequest(dialogFragment.changedAccountString)
            else -> Timber.e("Unknown dialog tag: ${dialogFragment.tag}")
        }
    }

    /**
     * Negative, dismissed and cancelled dialogs trigger no action, so no workbox is created.
     */
    override fun onDialogNegativeClick(dialogFragment: HLDialogFragment) {
        //no op
    }

    override fun onDialogDismissed(dialogFragment: HLDialogFragment) {
        //no op
    }

    override fun onDialogCanceled(dialogFragment: HLDialogFragment) {
        //no op
    }

    companion object {
        /**
         * Largest title length passed to the title dialog.
         */
        private const val MAX_WORKBOX_TITLE_LENGTH = 255
        private const val DIALOG_TITLE_TAG_CREATE = "create_workbox_title"
        private const val DIALOG_TITLE_TAG_CALL = "call_tile_title"
        private const val DIALOG_TITLE_TAG_CHAT = "chat_tile_title"
        private const val DIALOG_TITLE_TAG_KNOWLEDGE = "knowledge_tile_title"

        /**
         * Indices into the workbox_list_options array, matched against the chosen position.
         */
        private const val WORKBOX_OPTION_DETAILS = 0
        private const val WORKBOX_OPTION_CLOSE = 1
    }
}
