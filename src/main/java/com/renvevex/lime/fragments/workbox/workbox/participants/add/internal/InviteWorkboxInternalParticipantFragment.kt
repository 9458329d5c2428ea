/*
 * Shows a contact list for choosing internal participants to invite into a workbox, and serves as
 * the callback for the selection action mode. Dependencies are injected in onCreate, and the lazy
 * view model is then built with the fragment arguments, which carry the workbox id, as its
 * saved-state defaults. The fragment watches three view-model streams. Toast messages are shown
 * and then reported as consumed, a finished invite closes the fragment, and a non-empty list of
 * selected ids goes back to the host activity as an int array with RESULT_OK.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add.internal

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.core.os.bundleOf
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.paging.PagedList
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.UiCallable
import com.renvevex.lime.fragments.ContactCollectionFragment
import com.renvevex.lime.misc.toast.Toaster
import javax.inject.Inject

class InviteWorkboxInternalParticipantFragment : ContactCollectionFragment(), ActionMode.Callback {

    companion object {

        const val ARG_WORKBOX_ID = "arg_workbox_id"
        const val RESULT_PARTICIPANTS_IDS = "selected_participants_ids"

        /**
         * The id is stored under ARG_WORKBOX_ID, so it reaches the view model's SavedStateHandle
         * under that key through the saved-state factory defaults.
         */
        fun newInstance(workboxId: Int): InviteWorkboxInternalParticipantFragment {
            return InviteWorkboxInternalParticipantFragment().apply {
                arguments = bundleOf(ARG_WORKBOX_ID to workboxId)
            }
        }

    }

    @Inject
    lateinit var viewModelFactory: InviteWorkboxInternalParticipantViewModel.Factory

    // The view model is built by the injected assisted factory with the fragment arguments as defaults.
    override val viewModel: InviteWorkboxInternalParticipantViewModel by lazy {
        ViewModelProvider(
            this,
            object : AbstractSavedStateViewModelFactory(this, arguments) {
                override fun <T : ViewModel> create(
                    key: String,
                    modelClass: Class<T>,
                    handle: SavedStateHandle
                ): T {
                    @Suppress("UNCHECKED_CAST")
                    return viewModelFactory.create(handle) as T
                }
            }
        ).get(
            InviteWorkboxInternalParticipantViewModel::class.java
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        // Injection runs before super.onCreate so that the lateinit viewModelFactory is already
        // set whenever the lazy viewModel is first read.
        LimeApp.appComponent
            .limeFragmentComponent()
            .create()
            .inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The refresh spinner stops 400 pixels from the top and is not scaled.
        swipeRefreshLayout.setProgressViewEndTarget(false, 400)

        viewModel.showToastLiveData.observe(viewLifecycleOwner) { message ->
            if (message != null) {
                Toaster.handleToast(requireView(), message)
                // The message is reported as shown so the view model can clear it, and the null
                // check skips that cleared state.
                viewModel.onToastMessageConsumed()
            }
        }

        viewModel.onInviteDoneLiveData.observe(viewLifecycleOwner) {
            if (it) {
                exitFragment()
            }
        }

        viewModel.onParticipantsSelected.observe(viewLifecycleOwner) { list ->
            if (list.isNotEmpty()) {
                requireActivity().apply {
                    setResult(Activity.RESULT_OK, Intent().apply {
                        putExtra(RESULT_PARTICIPANTS_IDS, list.toIntArray())
                    })
                    finish()
                }
            }
        }

    }

    private fun exitFragment() {
        // With no back-stack entries this fragment is the activity's root, so the whole activity
        // closes. Otherwise popping returns to the previous fragment.
        if (requireActivity().supportFragmentManager.backStackEntryCount == 0) {
            requireActivity().finish()
        } else {
            requireActivity().supportFragmentManager.popBackStack()
        }
    }

    override fun onContactsDataChanged(briefContacts: PagedList<UiCallable>?) {
        // The callback runs after the new list is committed. A pending resetPosition scrolls to
        // the top once and is then cleared.
        mDataAdapter?.submitList(briefContacts) {
            if (resetPosition) {
                mRecyclerView.scrollToPosition(0)
                resetPosition = false
            }
            swipeRefreshLayout.visibility = View.VISIBLE
        }
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val inflater = requireActivity().menuInflater
        actionMode = mode

        inflater.inflate(R.menu.invite_menu, menu)

        // The title shows the selection count as text, for example "3" for three chosen contacts.
        actionMode?.title = "" + viewModel.selectedContacts.size

        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false means the menu was left unchanged.
        return false
    }

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {

            R.id.invite -> {
                viewModel.inviteSelectedParticipants()
                // Finishing the mode triggers onDestroyActionMode, which clears the selection
                // after the invite has started.
                mode.finish()
                return true
            }

        }
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // The null check makes the selection clear only once for each action mode.
        if (actionMode != null) {
            actionMode = null
            viewModel.clearSelectedContacts()
        }
    }

    fun onNavigationChanged(selectedCurrently: Boolean) {
        viewModel.onNavigationChanged(selectedCurrently)
    }

}
