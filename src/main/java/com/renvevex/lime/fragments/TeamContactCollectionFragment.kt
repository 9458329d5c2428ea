/*
 * Shows a paged list of team contacts from TeamContactDataViewModel and lets the user pick
 * contacts in an action mode to start a chat with them. The start_chat action sends the selected
 * ids to HLClient to create a session and passes the new session id to the hosting
 * MessagingActivity, and ending the action mode clears the selection.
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
import com.renvevex.lime.contactdata.TeamContactDataViewModel
import com.renvevex.lime.contactdata.TeamContactDataViewModelFactory
import com.renvevex.lime.contactdata.UiCallable
import com.renvevex.lime.controllers.MessagingActivity
import com.renvevex.lime.hlsdk.client.HLClient

class TeamContactCollectionFragment : ContactCollectionFragment() {
    override val viewModel: TeamContactDataViewModel by viewModels {
        // The second argument is true only for mode 0 or 2; mode 1, for example, gives false.
        TeamContactDataViewModelFactory(mode, mode == 0 || mode == 2)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        swipeRefreshLayout.setProgressViewEndTarget(false, 400)
    }

    override fun onContactsDataChanged(briefContacts: PagedList<UiCallable>?) {
        // The callback runs once the new list is applied, so the scroll to the top acts on the new
        // data, and resetting the flag limits it to one scroll.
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
        inflater.inflate(R.menu.start_chat_menu, menu)
        // The title is the count of selected contacts, such as "3".
        actionMode?.title = "" + viewModel.selectedContacts.size
        return true
    }

    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.start_chat -> {
                val recipientIdsArray = viewModel.selectedContacts.map {
                    it.id as Int
                }.toTypedArray()
                // Session creation finishes asynchronously, and the action mode is closed right
                // away without waiting for it.
                HLClient.createSessionWithContacts(recipientIdsArray).done {
                    it?.id?.apply {
                        (activity as MessagingActivity?)?.setupMessageViewWithCheck(this)
                    }
                }
                mode.finish()
                return true
            }
        }
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        // The null check means the selection is cleared only once for each action mode.
        if (actionMode != null) {
            actionMode = null
            viewModel.clearSelectedContacts()
        }
    }
}
