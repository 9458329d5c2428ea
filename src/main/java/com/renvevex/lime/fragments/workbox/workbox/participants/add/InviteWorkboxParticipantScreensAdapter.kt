/*
 * Supplies the invite screen's pages. With external participants enabled there are two pages,
 * external then internal; otherwise there is only the internal page at position 0. Positions are
 * shifted onto the TAB_ constants, and the internal page is found again in the host's child
 * fragment manager by tag.
 */
package com.renvevex.lime.fragments.workbox.workbox.participants.add

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.renvevex.lime.fragments.workbox.workbox.participants.add.external.InviteWorkboxExternalParticipantFragment
import com.renvevex.lime.fragments.workbox.workbox.participants.add.internal.InviteWorkboxInternalParticipantFragment

class InviteWorkboxParticipantScreensAdapter(
    private val workboxId: Int,
    private val fragment: Fragment,
    private val externalParticipantsEnabled: Boolean
) : FragmentStateAdapter(fragment) {

    /**
     * FragmentStateAdapter tags each page "f" plus its item id, which by default is the position.
     * That gives "f1" with two pages and "f0" when only the internal page exists.
     */
    private val internalInviteFragmentTag: String
        get() = "f${if (externalParticipantsEnabled) TAB_INTERNAL else 0}"

    val internalInviteFragment: InviteWorkboxInternalParticipantFragment?
        get() =
            fragment.childFragmentManager
                .findFragmentByTag(internalInviteFragmentTag)
                    as InviteWorkboxInternalParticipantFragment?

    override fun getItemCount(): Int = if (externalParticipantsEnabled) 2 else 1

    /**
     * Example: with external disabled, position 0 becomes 0 + TAB_INTERNAL = 1, which gives the
     * internal page.
     */
    override fun createFragment(position: Int): Fragment = when (
        position +
                if (externalParticipantsEnabled) 0
                else TAB_INTERNAL
    ) {
        TAB_EXTERNAL -> InviteWorkboxExternalParticipantFragment.newInstance(workboxId)
        TAB_INTERNAL -> InviteWorkboxInternalParticipantFragment.newInstance(workboxId)
        else -> throw IllegalArgumentException("Invalid fragment position: $position while item count = $itemCount")
    }

    companion object {
        const val TAB_EXTERNAL = 0
        const val TAB_INTERNAL = 1
    }
}
