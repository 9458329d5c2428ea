/*
 * Shows enterprise directory contacts in a paged list and lets the user pick several of them
 * through a contextual action mode to start a chat. The view model owns the selection. The action
 * mode shows its size as the title. Its start_chat item creates a session from the selected ids
 * and, once that completes, asks the host MessagingActivity to open the session. Ending the action
 * mode clears the selection.
 */
package com.renvevex.lime.fragments

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.viewModels
import androidx.paging.PagedList
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.EnterpriseDirectoryDataViewModel
import com.renvevex.lime.contactdata.EnterpriseDirectoryDataViewModelFactory
import com.renvevex.lime.contactdata.UiCallable
import com.renvevex.lime.controllers.MessagingActivity
import com.renvevex.lime.hlsdk.client.HLClient

class EnterpriseDirectoryCollectionFragment : ContactCollectionFragment(), ActionMode.Callback {

    override val viewModel: EnterpriseDirectoryDataViewModel by viewModels {
        EnterpriseDirectoryDataViewModelFactory(mode)
    }

    /* ------- Life cycle methods ------- */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The refresh spinner stops 400 pixels below the top, with no scaling.
        swipeRefreshLayout.setProgressViewEndTarget(false, 400)
    }

    /* ------- overridden methods ------- */

    override fun onContactsDataChanged(briefContacts: PagedList<UiCallable>?) {
        // The callback runs after the new list is committed. A requested jump to the top therefore
        // happens once, after the data is in place, and the flag is then cleared so later page
        // loads keep the position.
        mDataAdapter?.submitList(briefContacts) {
            if (resetPosition) {
                mRecyclerView.scrollToPosition(0)
                resetPosition = false
            }
            swipeRefreshLayout.visibility = View.VISIBLE
        }
    }


    /**
     *
     * Methods for ActionModeCallback
     *
     */
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val inflater = requireActivity().menuInflater
        actionMode = mode
        inflater.inflate(R.menu.start_chat_menu, menu)
        // The title is the selected count, for example "3" when three contacts are picked.
        actionMode?.title = "" + viewModel.selectedContacts.size
        return true
    }


    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        // Returning false means the menu needs no update.
        return false
    }


    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId == R.id.start_chat) {
            val selectedContacts = viewModel.selectedContacts
            // Each selected contact id is cast to Int to build the id array.
            val promise = HLClient.createSessionWithContacts(selectedContacts.map { it.id as Int } .toTypedArray())
            // This runs when the session is created; nothing opens if the session or its id is
            // null or the fragment has no activity.
            promise.done {
                it?.id?.let { it1 ->
                    val act = (this.activity as MessagingActivity?)
                    act?.setupMessageViewWithCheck(it1)
                }
            }
            // Finishing triggers onDestroyActionMode, which clears the selection; the ids were
            // already copied into the array.
            mode.finish()
            return true
        }
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // The null check makes the selection clear only once per action mode.
        if (actionMode != null) {
            actionMode = null
            viewModel.clearSelectedContacts()
        }
    }

}
