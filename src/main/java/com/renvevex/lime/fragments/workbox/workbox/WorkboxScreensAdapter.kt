/*
 * Supplies the pages of the workbox pager: a chat page always, and a tasks page only while
 * tasksTabEnabled is set. Positions map to pages through TAB_CHAT and TAB_TASKS. The live tasks
 * page is found by its pager tag in the host fragment's child fragment manager.
 */
package com.renvevex.lime.fragments.workbox.workbox

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.TasksFragment
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.renvevex.lime.fragments.workbox.chat.WorkboxChatFragment

class WorkboxScreensAdapter(private val workboxId: Int, private val startTaskUid: String?, private val knowledge: ArrayList<KnowledgeBaseEntityDB>?, private val fragment: Fragment): FragmentStateAdapter(fragment) {
    private val fullTabCount = 2
    private val baseTabCount = 1
    var tasksTabEnabled = false
    /**
     * With the flag off the count is 1, so only position 0, the chat page, is ever requested.
     */
    override fun getItemCount(): Int = if(tasksTabEnabled) fullTabCount else baseTabCount

    override fun createFragment(position: Int): Fragment {
        return when(position) {
            TAB_CHAT -> WorkboxChatFragment.newInstance(workboxId, knowledge)
            TAB_TASKS -> TasksFragment.newInstance("v2", workboxId, "", startTaskUid)
            else -> throw IllegalArgumentException("Invalid fragment position: $position while item count = ${itemCount}")
        }
    }

    fun getTasksFragment(): TasksFragment? {
        // Returns null while the tasks page hasn't been created, for example while tasksTabEnabled
        // is false; the tag is "f1" because item ids equal positions here.
        return fragment.childFragmentManager.findFragmentByTag(getProceduresFragmentTag()) as TasksFragment?
    }

    // FragmentStateAdapter tags its fragments with "f" followed by the item id
    private fun getProceduresFragmentTag(): String {
        return "f$TAB_TASKS"
    }

    companion object {
        const val TAB_CHAT = 0
        const val TAB_TASKS = 1
    }
}
