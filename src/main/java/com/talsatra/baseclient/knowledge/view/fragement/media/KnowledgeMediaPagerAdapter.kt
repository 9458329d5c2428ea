/*
 * Builds one page fragment per knowledge item for a ViewPager. The
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT flag means only the visible page is resumed.
 */
package com.talsatra.baseclient.knowledge.view.fragement.media

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB

class KnowledgeMediaPagerAdapter(fragmentManager: FragmentManager, val items: List<KnowledgeBaseEntityDB>) : FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    override fun getItem(position: Int): Fragment {
        val item = items[position]
        if (item is KnowledgeImageEntityDB) {
            return KnowledgeImageMediaFragment.newInstance(item)
        }

        // Any item that is not a KnowledgeImageEntityDB makes page creation throw, so the list
        // must contain only images.
        throw IllegalArgumentException("Only image type is supported for now")
    }

    override fun getCount(): Int {
        return items.size
    }
}
