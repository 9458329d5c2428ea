/*
 * Shows contact lists as swipeable tabs whose number and order come from the view model, and
 * recolors the tab strip depending on whether the workbox tiles hint is shown. onViewCreated
 * connects a ViewPager2 to the inner adapter, labels the tabs through a TabLayoutMediator, then
 * observes uiState. On each state update the view model's contactTabsUtil list is brought in line
 * with the state's tab flags, and the adapter is notified of each removal and insertion. The tab
 * may then jump to Team, and the strip is restyled. The adapter reads positions and counts from
 * the view model, so that list must change before each notify call.
 */
package com.renvevex.lime.fragments

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.active.tiles.WorkboxTilesHintView
import com.renvevex.lime.misc.Util
import com.renvevex.lime.viewmodels.ContactsContainerUiState
import com.renvevex.lime.viewmodels.ContactsContainerViewModel

class ContactsContainerFragment : Fragment() {
    private val viewModel: ContactsContainerViewModel by viewModels()
    private lateinit var contactContainerAdapter: ContactContainerAdapter
    private lateinit var tabLayout: TabLayout
    private lateinit var viewPager: ViewPager2
    private lateinit var workboxesHint: WorkboxTilesHintView

    inner class ContactContainerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        /**
         * The enum ordinal serves as a stable id, so a tab keeps its fragment when other tabs
         * shift its position; containsItem must accept exactly these ids.
         */
        override fun getItemId(position: Int): Long = viewModel.getTabFromPosition(position).ordinal.toLong()

        /**
         * ViewPager2 asks this after data changes to decide which retained fragments still belong
         * to a live tab; the id is mapped back through ContactTab.entries.
         */
        override fun containsItem(itemId: Long): Boolean {
            // Favorites is always present; the other tabs only while the view model includes them
            return when (ContactTab.entries[itemId.toInt()]) {
                ContactTab.FAVORITES -> true
                ContactTab.TEAM -> viewModel.containsTeamTab()
                ContactTab.PERSONAL -> viewModel.containsPersonalTab()
                ContactTab.DIRECTORY -> viewModel.containsDirectoryTab()
            }
        }

        override fun getItemCount(): Int {
            // Favorites counts as one, plus one per optional tab. This must match the positions
            // getTabFromPosition serves; with Team and Directory enabled the count is 3.
            var count = 1
            if (viewModel.containsPersonalTab()) count++
            if (viewModel.containsTeamTab()) count++
            if (viewModel.containsDirectoryTab()) count++
            return count
        }

        override fun createFragment(position: Int): Fragment {
            val tab = viewModel.getTabFromPosition(position)

            return when (tab) {
                ContactTab.FAVORITES -> FavoritesCollectionFragment()
                ContactTab.TEAM -> TeamContactCollectionFragment()
                ContactTab.PERSONAL -> PersonalContactCollectionFragment()
                else -> EnterpriseDirectoryCollectionFragment()
            }
        }
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_contact_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        contactContainerAdapter = ContactContainerAdapter(this)
        workboxesHint = view.findViewById(R.id.workbox_tiles_hint)
        viewPager = view.findViewById<ViewPager2>(R.id.contact_container_view_pager)
        viewPager.adapter = contactContainerAdapter
        tabLayout = view.findViewById<TabLayout>(R.id.contact_container_tabs)

        // Tab titles come from the same position-to-tab mapping, so they follow the view model's
        // current order.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = getString(
                when (viewModel.getTabFromPosition(position)) {
                    ContactTab.FAVORITES -> R.string.tab_favorites_txt
                    ContactTab.TEAM -> R.string.team_contacts
                    ContactTab.PERSONAL -> R.string.personal
                    ContactTab.DIRECTORY -> R.string.tab_directory_txt
                }
            )
        }.attach()

        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Every selected page, whether swiped or set by code, is reported to the view model.
            override fun onPageSelected(position: Int) {
                viewModel.onContactsPageChanged()
            }
        })

        val tilesListener = activity

        // The hint gets a listener only when the host activity implements the interface; otherwise
        // it has none.
        if (tilesListener is WorkboxTilesHintView.WorkboxTilesHintListener) {
            workboxesHint.listener = tilesListener
        }

        // init runs before observing, so the first emitted state follows initialization.
        viewModel.init()
        viewModel.uiState.observe(viewLifecycleOwner) { uiState ->
            updateTabs(uiState)
            updateTilesState(uiState.isTalsatraEnabled)
        }
    }

    private fun updateTilesState(workboxesEnabled: Boolean) {
        // Tiles show only in portrait, so in landscape the hint stays hidden and the default
        // colors apply even when enabled.
        val showTiles = workboxesEnabled && resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT

        // The two styles swap roles: with tiles, colorPrimary moves from the background to the
        // text and indicator.
        val tabBackgroundColor = if (showTiles) {
            resources.getColor(R.color.contacts_tabs_background, requireContext().theme)
        } else {
            Util.getAttributeColor(requireContext(), R.attr.colorPrimary)
        }
        val tabForegroundColor = if (showTiles) {
            Util.getAttributeColor(requireContext(), R.attr.colorPrimary)
        } else {
            Util.getAttributeColor(requireContext(), R.attr.colorOnSecondary)
        }
        tabLayout.setBackgroundColor(tabBackgroundColor)
        tabLayout.setTabTextColors(tabForegroundColor, tabForegroundColor)
        tabLayout.setSelectedTabIndicatorColor(tabForegroundColor)
        workboxesHint.isVisible = showTiles
    }

    private fun updateTabs(uiState: ContactsContainerUiState) {
        val newTabsUtil = ContactTabsUtil(uiState.hasTeamTab, uiState.hasDirectoryTab, uiState.hasPersonalTab)
        // Identical lists skip all adapter notifications.
        if (viewModel.contactTabsUtil.tabs != newTabsUtil.tabs) {
            val diffTabs = ContactTabsUtil.getDiff(viewModel.contactTabsUtil.tabs, newTabsUtil.tabs)
            // Removals come first, and each index is read before removal. For example, removing
            // TEAM from [FAVORITES, TEAM, PERSONAL] reports position 1, after which PERSONAL moves
            // to 1.
            diffTabs.filter { it.second == -1 }.forEach { (tab) ->
                val removalPosition = viewModel.contactTabsUtil.tabs.indexOf(tab)
                viewModel.contactTabsUtil.removeTab(tab)
                contactContainerAdapter.notifyItemRemoved(removalPosition)
            }
            // Insertions follow, with the position read after addTab because addTab decides where
            // the tab lands.
            diffTabs.filter { it.second == 1 }.forEach { (tab) ->
                viewModel.contactTabsUtil.addTab(tab)
                contactContainerAdapter.notifyItemInserted(viewModel.contactTabsUtil.tabs.indexOf(tab))
            }
        }
        // Runs on every update, even when the tabs did not change.
        scrollSilentlyToTeamTab(uiState)
    }

    private fun scrollSilentlyToTeamTab(uiState: ContactsContainerUiState) {
        // Only jumps while no page change has been recorded and a Team tab exists.
        if (!uiState.contactsPageChanged && uiState.hasTeamTab) {
            val teamPosition = viewModel.contactTabsUtil.getTeamTabPosition()
            // A negative position means Team is not in the list, so no jump happens.
            if (teamPosition >= 0) {
                // false moves without a scroll animation.
                viewPager.setCurrentItem(teamPosition, false)
            }
        }
    }
}
