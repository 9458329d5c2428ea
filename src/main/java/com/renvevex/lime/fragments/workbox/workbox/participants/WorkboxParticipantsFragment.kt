/*
 * Lists the members of one workbox and lets the user invite people, remove participants or guests,
 * or resend a guest's invite, all through a view model. newInstance puts the workbox id in the
 * fragment arguments, and those arguments become the default values of the view model's
 * SavedStateHandle. onCreate injects the factory before anything reads the lazy view model;
 * onViewCreated then binds the views and adapter and registers observers tied to the view
 * lifecycle. observeUiState collects a UI state holding one-shot dialog events. Each event is
 * shown and then reported back as consumed, and removal happens only when the user confirms the
 * dialog.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants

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
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.talsatra.baseclient.utils.extension.setVisible
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.container.ContainerActivity
import com.renvevex.lime.controllers.container.ContainerChildFragment
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.misc.dialog.DialogFactory
import com.renvevex.lime.misc.toast.Toaster
import com.renvevex.lime.workbox.Guest
import com.renvevex.lime.workbox.Participant
import javax.inject.Inject
import kotlinx.coroutines.launch

class WorkboxParticipantsFragment : ContainerChildFragment(), WorkboxParticipantsAdapter.OnMemberClickListener {

    companion object {
        /**
         * Argument key for the workbox id; the whole arguments bundle is also handed to the
         * saved-state factory as the handle's defaults.
         */
        const val ARG_WORKBOX_ID = "workbox_id"
        fun newInstance(workboxId: Int) = WorkboxParticipantsFragment().apply {
            arguments = bundleOf(
                ARG_WORKBOX_ID to workboxId
            )
        }
    }

    /**
     * Must be injected before viewModel is first read, because the lazy factory below calls it.
     */
    @Inject
    lateinit var viewModelFactory: WorkboxParticipantsViewModel.Factory

    /**
     * Lazy so it is first built in onViewCreated, after injection. ViewModelProvider keeps one
     * instance per fragment across configuration changes, so create runs only when none exists
     * yet.
     */
    private val viewModel by lazy {
        val factory = object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <T : ViewModel> create(key: String, modelClass: Class<T>, handle: SavedStateHandle): T {
                // The cast is unchecked because the factory always builds a
                // WorkboxParticipantsViewModel whatever modelClass asks for, so only that class
                // may be requested from this provider.
                @Suppress("UNCHECKED_CAST")
                return viewModelFactory.create(handle) as T
            }
        }
        val viewModelProvider = ViewModelProvider(this, factory)
        viewModelProvider.get(WorkboxParticipantsViewModel::class.java)
    }

    /**
     * Assigned anew in each onViewCreated, so it belongs to the current view.
     */
    private lateinit var adapter: WorkboxParticipantsAdapter

    private lateinit var addUsersButton: FloatingActionButton
    private lateinit var progress: View

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection comes before super.onCreate so viewModelFactory is set before any later
        // lifecycle step can reach viewModel.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.workbox_participants_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupTitle(getString(R.string.participants))

        progress = view.findViewById(R.id.progress_bar)

        // The adapter gets this fragment as its click listener and the signed-in user's id from
        // HLClient, cast to Int.
        adapter = WorkboxParticipantsAdapter(this,
                                             HLClient.hlGaldrClient.currentUser.id as Int)
        addUsersButton = view.findViewById(R.id.add_participant)

        val participantsList: RecyclerView = view.findViewById(R.id.participants_list)
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        participantsList.addItemDecoration(dividerItemDecoration)
        participantsList.adapter = adapter
        addUsersButton.setOnClickListener {
            openInviteParticipantsScreen()
        }

        // Observers use viewLifecycleOwner, so they stop when the view is destroyed and are
        // registered again for each new view.
        viewModel.members.observe(viewLifecycleOwner, { members ->
            adapter.submitList(members)
        })
        viewModel.addParticipantsButtonShownLiveData.observe(viewLifecycleOwner, { show ->
            addUsersButton.visibility = if (show) {
                View.VISIBLE
            } else {
                View.GONE
            }
        })
        // Tells the adapter whether removal actions are allowed; the adapter's own code decides
        // how this shows.
        viewModel.editParticipantListEnabledLiveData.observe(viewLifecycleOwner, { enabled ->
            adapter.canRemoveParticipants = enabled
        })
        // Only true leaves the screen; a false value is ignored.
        viewModel.leaveScreenLiveData.observe(viewLifecycleOwner, { shouldExit ->
            if (shouldExit) {
                exitFragment()
            }
        })
        observeUiState()
    }

    private fun openInviteParticipantsScreen() {
        // Opens the invite screen inside ContainerActivity for this workbox's id.
        val intent = ContainerActivity.createInviteWorkboxParticipantsIntent(requireContext(),
                                                                             viewModel.workboxId,
                                                                             0)
        startActivity(intent)
    }

    private fun observeUiState() {
        // A null toast means nothing is pending. After showing a toast, the message is marked
        // consumed so a new view does not show it again.
        viewModel.showToastLiveData.observe(viewLifecycleOwner, { toast ->
            toast?.let { Toaster.handleToast(requireView(), it, addUsersButton); viewModel.onToastMessageConsumed() }
        })
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection restarts each time the view reaches STARTED and is cancelled when it
            // stops. Marking each event consumed stops a state collected again from reopening a
            // dialog.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.participantsUiState.collect { uiState ->

                    uiState.showLeaveConfirmationDialogEvent?.let { guest ->
                        DialogFactory.createLeaveWorkboxDialog(requireActivity(), object : DialogFactory.OnConfirmListener {
                            override fun onConfirmed() {
                                viewModel.removeParticipant(guest)
                            }
                        }
                        ).show()
                        // Marked consumed as soon as the dialog is shown, not when it is
                        // confirmed, so closing the dialog does not bring the event back.
                        viewModel.onLeaveWorkboxDialogEventConsumed()
                    }

                    uiState.showRemoveParticipantDialogEvent?.let { guest ->
                        DialogFactory.createRemoveWorkboxParticipantDialog(requireActivity(),
                                                                           guest.name,
                                                                           object : DialogFactory.OnConfirmListener {
                                                                                override fun onConfirmed() {
                                                                                    viewModel.removeParticipant(guest)
                                                                                }
                                                                           }
                                                                          ).show()
                        viewModel.onRemoveParticipantsDialogEventConsumed()
                    }

                    // Guests use removeGuest on confirmation rather than removeParticipant.
                    uiState.showRemoveGuestDialogEvent?.let { guest ->
                        DialogFactory.createRemoveWorkboxParticipantDialog(requireActivity(),
                                                                           guest.name,
                                                                           object : DialogFactory.OnConfirmListener {
                                                                                override fun onConfirmed() {
                                                                                    viewModel.removeGuest(guest)
                                                                                }
                                                                           }
                                                                          ).show()
                        viewModel.onRemoveGuestDialogEventConsumed()
                    }

                    // This event is a plain flag, not a nullable value. It opens a separate
                    // close-request screen instead of a dialog, then clears the flag.
                    if (uiState.showWorkboxCloseConfirmationDialogEvent) {
                        val intent = ContainerActivity.createCloseWorkboxRequestIntent(requireContext(), viewModel.workboxId)
                        startActivity(intent)
                        viewModel.onCloseWorkboxDialogEventConsumed()
                    }
                    // Progress visibility is applied on every emission, whether or not any dialog
                    // event is present.
                    progress.setVisible(uiState.showProgress)
                }
            }
        }
    }

    /**
     * Does not remove anything itself; in this fragment removal runs only from the dialog
     * callbacks in observeUiState.
     */
    override fun onRemoveParticipantClicked(participant: Participant) {
        viewModel.onRemoveParticipantRequested(participant)
    }

    override fun onRemoveGuestClicked(guest: Guest) {
        viewModel.onRemoveGuestRequested(guest)
    }

    override fun onResendGuestInviteClicked(guest: Guest) {
        val alertDialog = MaterialAlertDialogBuilder(requireContext()).apply {
            setTitle(R.string.resend_guest_invite)
            // -1 leaves no item preselected. Tapping either choice closes the dialog at once and
            // sends the resend request.
            setSingleChoiceItems(arrayOf<CharSequence>(getString(R.string.chat_invite),
                                                       getString(R.string.video_call_invite)), -1) { dialog, item ->
                dialog.dismiss()

                // Indexes follow the order of the array above: 0 is the chat invite, sent with an
                // empty second argument, and 1 is the video call invite, sent with "join_session".
                when (item) {
                    0 ->
                        viewModel.resendGuestInvite(guest, "")
                    1 ->
                        viewModel.resendGuestInvite(guest, "join_session")
                }
            }
        }.create()
        alertDialog.show()
    }

}
