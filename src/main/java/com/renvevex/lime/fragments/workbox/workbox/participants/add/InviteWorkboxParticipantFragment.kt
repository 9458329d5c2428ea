/*
 * Shows the invite-participants screen as a tab strip over a ViewPager2 whose pages come from
 * InviteWorkboxParticipantScreensAdapter. Injection in onCreate must run before the lazy view
 * model is first read, because the lazy block calls the injected factory. The view model is built
 * from the fragment arguments. It decides whether the external tab exists, when to leave the
 * screen and which tab opens first. Page changes are passed on to the internal invite page so it
 * knows whether it is showing.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import androidx.viewpager2.widget.ViewPager2.OnPageChangeCallback
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.controllers.container.ContainerChildFragment
import javax.inject.Inject

class InviteWorkboxParticipantFragment : ContainerChildFragment() {

    @Inject
    lateinit var viewModelFactory: InviteWorkboxParticipantViewModel.Factory
    private val viewModel: InviteWorkboxParticipantViewModel by lazy {
        // Builds the view model through the assisted factory, passing it the saved state handle
        val factory = object : AbstractSavedStateViewModelFactory(this, arguments) {
            override fun <VM : ViewModel> create(
                key: String,
                modelClass: Class<VM>,
                handle: SavedStateHandle
            ): VM {
                @Suppress("UNCHECKED_CAST")
                return viewModelFactory.create(handle) as VM
            }
        }
        ViewModelProvider(this, factory)[InviteWorkboxParticipantViewModel::class.java]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Runs before super.onCreate so viewModelFactory is set before anything later in the
        // lifecycle reads the lazy viewModel.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_invite_workbox_participant, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupTitle(getString(R.string.invite_participants))

        val tabLayout = view.findViewById<TabLayout>(R.id.invite_tabs)
        val viewPager = view.findViewById<ViewPager2>(R.id.invite_view_pager)
        val screenAdapter =
            InviteWorkboxParticipantScreensAdapter(
                viewModel.workboxId,
                this,
                viewModel.externalParticipantsEnabled
            )
        viewPager.adapter = screenAdapter
        // With a single page there is nothing to switch between, so the strip is hidden, though
        // the mediator below is still attached.
        tabLayout.isVisible = viewModel.externalParticipantsEnabled
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            @StringRes
            val tabNameRes: Int? = when (position) {
                InviteWorkboxParticipantScreensAdapter.TAB_EXTERNAL -> R.string.external_invite
                InviteWorkboxParticipantScreensAdapter.TAB_INTERNAL -> R.string.internal_contacts
                else -> null
            }
            tabNameRes?.let(tab::setText)
        }.attach()
        viewPager
            .registerOnPageChangeCallback(object : OnPageChangeCallback() {
                // True only at position 1. The adapter finds the internal page by tag, so the call
                // does nothing until that page has been created.
                override fun onPageSelected(position: Int) {
                    screenAdapter.internalInviteFragment
                        ?.onNavigationChanged(
                            selectedCurrently =
                            position == InviteWorkboxParticipantScreensAdapter.TAB_INTERNAL
                        )
                }
            })
        viewModel.leaveScreenLiveData.observe(viewLifecycleOwner) { leaveScreen ->
            if (leaveScreen) exitFragment()
        }
        // initialTab works as a one-shot event, where null means already consumed. A later view
        // attached to the same view model therefore does not force the tab again.
        viewModel.initialTab.observe(viewLifecycleOwner) { initialTab ->
            initialTab ?: return@observe
            // Deferred with post so the current item is set after the pending layout pass rather
            // than during view setup.
            viewPager.post {
                viewPager.currentItem = initialTab
            }
            // Cleared right after scheduling, so the tab is applied once per event.
            viewModel.onInitialTabEventConsumed()
        }
    }

    companion object {
        const val ARG_WORKBOX_ID = "arg_workbox_id"
        const val ARG_INITIAL_TAB = "arg_initial_tab"

        /**
         * By default the external tab opens. The view model treats any workboxId above 0 as
         * invite-to-workbox mode and watches that workbox.
         */
        fun newInstance(
            workboxId: Int,
            initialTab: Int = InviteWorkboxParticipantScreensAdapter.TAB_EXTERNAL
        ): InviteWorkboxParticipantFragment = InviteWorkboxParticipantFragment().apply {
            arguments = bundleOf(
                ARG_WORKBOX_ID to workboxId,
                ARG_INITIAL_TAB to initialTab
            )
        }

        /**
         * Without arguments the view model falls back to workboxId -1, so it is not in invite
         * mode, and initialTab is null, so the pager stays on its first page.
         */
        fun newInstanceForResult(): InviteWorkboxParticipantFragment =
            InviteWorkboxParticipantFragment()
    }
}
