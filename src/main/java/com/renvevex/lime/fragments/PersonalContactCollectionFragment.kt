/*
 * Shows the user's personal contacts and lets them select several in an action mode and delete
 * them together. When the list is empty for a user outside an enterprise, it swaps the refreshable
 * list for a guide with an app description and a looping video. The video plays only while that
 * guide is visible. Deletions run as asynchronous client calls, and the list reloads only once all
 * of them have completed.
 */
package com.renvevex.lime.fragments

import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.viewModels
import androidx.paging.PagedList
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.contactdata.PersonalContactDataViewModel
import com.renvevex.lime.contactdata.PersonalContactDataViewModelFactory
import com.renvevex.lime.contactdata.UiCallable
import com.renvevex.lime.controllers.AppMainScreen
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository
import java.util.concurrent.atomic.AtomicInteger
import javax.inject.Inject

class PersonalContactCollectionFragment : ContactCollectionFragment(), ActionMode.Callback {

    @Inject
    lateinit var appNameRepository: AppNameRepository

    override val viewModel: PersonalContactDataViewModel by viewModels {
        PersonalContactDataViewModelFactory(0)
    }

    private lateinit var noContactsGuideLayout: View
    private lateinit var appDescription: TextView
    private lateinit var videoView: VideoView

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injected before super.onCreate, so appNameRepository is set by the time initViews reads
        // it.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)

        super.onCreate(savedInstanceState)
    }

    override fun initViews(view: View) {
        super.initViews(view)
        noContactsGuideLayout = view.findViewById(R.id.no_contacts_guide_layout)
        appDescription = view.findViewById(R.id.app_description)
        videoView = view.findViewById<VideoView>(R.id.video_view).apply {
            // Builds a resource URI from the package name and the raw resource id, pointing at the
            // video bundled with the app.
            val uri = Uri.parse("android.resource://" + requireActivity().packageName + "/" + R.raw.no_contacts_video_interface);
            setVideoURI(uri)
        }

        // Places the refresh spinner's resting position 400 pixels down, without scaling it.
        swipeRefreshLayout.setProgressViewEndTarget(false, 400)
        appDescription.text = getString(
                R.string.app_description,
                appNameRepository.appName
        )
    }

    override fun onResume() {
        super.onResume()
        // Resumes the video only while the empty-list guide is shown; onPause pauses it
        // regardless.
        if (videoView.visibility == View.VISIBLE) {
            videoView.start()
        }
    }

    override fun onPause() {
        super.onPause()
        videoView.pause()
    }

    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val inflater = requireActivity().menuInflater
        actionMode = mode
        inflater.inflate(R.menu.context, menu)
        // The title is the selection count, so three selected contacts give "3".
        actionMode?.title = "" + viewModel.selectedContacts.size
        return true
    }

    /**
     * Returning false tells the action mode that the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean = false

    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        if (item.itemId == R.id.remove) {
            // Each completed deletion decrements this counter, and only the callback that brings
            // it to 0 reloads. With three contacts, the reload follows the third completion. An
            // empty selection starts no deletion and causes no reload.
            val remaining = AtomicInteger(viewModel.selectedContacts.size)
            for (i in 0 until viewModel.selectedContacts.size) {
                val isPromise = HLClient.deleteContact(viewModel.selectedContacts[i].id as Int)
                // Reload once every deletion has completed
                isPromise.done {
                    if (remaining.decrementAndGet() == 0) {
                        viewModel.loadData()
                    }
                }
            }
            // The mode ends before the deletions finish, and onDestroyActionMode clears the
            // selection, but the loop has already read every id.
            mode.finish()
            return true
        }
        return false
    }

    override fun onDestroyActionMode(mode: ActionMode) {
        val activity = activity
        if (activity != null && activity is AppMainScreen) {
            activity.setActionMode(false)
        }
        // The null check lets the selection be cleared only once per action mode.
        if (actionMode != null) {
            actionMode = null
            viewModel.clearSelectedContacts()
        }
    }

    override fun onContactsDataChanged(briefContacts: PagedList<UiCallable>?) {
        // This callback runs after the new list is committed, so itemCount reflects it.
        mDataAdapter?.submitList(briefContacts) {
            if (resetPosition) {
                mRecyclerView.scrollToPosition(0)
                resetPosition = false
            }
            if(!HLClient.currentUser.inEnterprise() && mDataAdapter?.itemCount == 0) {
                noContactsGuideLayout.visibility = View.VISIBLE
                videoView.start()
                // Restarting on completion makes the guide video loop.
                videoView.setOnCompletionListener {
                    videoView.start()
                }
                swipeRefreshLayout.visibility = View.GONE
            } else {
                noContactsGuideLayout.visibility = View.GONE
                videoView.pause()
                // With an empty list outside the guide case, both the guide and the list stay
                // hidden.
                swipeRefreshLayout.visibility = if ((mDataAdapter?.itemCount ?: 0) > 0) View.VISIBLE else View.GONE
            }
        }
    }
}
