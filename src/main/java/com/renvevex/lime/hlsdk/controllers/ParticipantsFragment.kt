/*
 * Shows the call's participant list in a recycler and handles its top app bar. The view model's
 * participant LiveData drives two things on each non-null update: the adapter's rows and whether
 * the add-people menu action is visible. Tapping a row opens a detail fragment for that
 * participant on top of the settings container. When the view model's leave event turns true, the
 * fragment exits through the hosting context and then reports the event consumed.
 */
package com.renvevex.lime.hlsdk.controllers

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.viewModels
import com.renvevex.lime.hlsdk.R
import com.renvevex.lime.hlsdk.controllers.base.ConfigurationAwareFragment
import com.renvevex.lime.hlsdk.databinding.ParticipantMenuLayoutBinding
import com.renvevex.lime.hlsdk.fragments.ParticipantDetailViewFragment
import com.renvevex.lime.hlsdk.views.actionbar.ParticipantMenuAdapter

class ParticipantsFragment : ConfigurationAwareFragment() {
    private var showChatOnSide = false
    private lateinit var binding: ParticipantMenuLayoutBinding
    private val viewModel by viewModels<ParticipantsDialogViewModel>()
    private lateinit var adapter: ParticipantMenuAdapter

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Read from a boolean resource, so the value can differ by device configuration; it must
        // be set here because onViewCreated uses it to hide the navigation icon.
        showChatOnSide = resources.getBoolean(R.bool.in_call_chat_by_side)
        binding = ParticipantMenuLayoutBinding.inflate(LayoutInflater.from(context))
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.topAppBar.setNavigationOnClickListener {
            (requireActivity() as InCallActivity).onBackPressed()
        }
        // Returning true marks the add-people click as handled; any other item returns false so it
        // is left to other handlers.
        binding.topAppBar.setOnMenuItemClickListener { menuItem ->
            when (menuItem.itemId) {
                R.id.actions_add_people -> {
                    viewModel.inviteAnotherParticipant()
                    true
                }
                else -> false
            }
        }
        // hide back arrow when displayed on the side
        if (showChatOnSide) binding.topAppBar.setNavigationIcon(null)
        // The adapter is lateinit, so setAdapter must run before the next line reads it, or that
        // read throws.
        setAdapter()
        binding.recyclerParticipantMenu.adapter = adapter
        // Null lists are skipped, and the add-people action's visibility is recalculated on every
        // list update rather than once.
        viewModel.remoteParticipantList.observe(viewLifecycleOwner) {
            if (it != null) {
                adapter.updateParticipants(it)
                binding.topAppBar.menu.findItem(R.id.actions_add_people).isVisible =
                    viewModel.shouldShowAddPeopleAction()
            }
        }
        // The event is reported consumed only after a true value has triggered exitFragment; false
        // values do nothing.
        viewModel.shouldLeaveScreenEvent.observe(viewLifecycleOwner) {
            if (it) {
                exitFragment()
                viewModel.onLeaveEventConsumed()
            }
        }
    }

    private fun setAdapter() {
        // The click callback receives the tapped participant and passes it to the detail fragment
        // under the "participant" key.
        adapter = ParticipantMenuAdapter(viewModel.getAiBotParticipantId()) {
            val participantDetailFragment = ParticipantDetailViewFragment()
            val args = Bundle()
            args.putSerializable("participant", it)
            participantDetailFragment.arguments = args
            // The fragment is added, not replaced, and put on the back stack so a back press pops
            // it and returns to this list.
            requireActivity().supportFragmentManager.beginTransaction()
                .add(R.id.settings_fragment_container, participantDetailFragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * If the context does not implement BackPressListener, nothing happens and the fragment stays
     * on screen.
     */
    private fun exitFragment() {
        if (context is BackPressListener) {
            (context as BackPressListener).onBackPressed()
        }
    }

    companion object {
        const val TAG = "Participants"
    }
}
