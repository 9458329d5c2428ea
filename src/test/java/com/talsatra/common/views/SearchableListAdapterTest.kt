/*
 * Fills a minimal searchable adapter with three knowledge entities parsed from JSON. A search in
 * another letter case is expected to mark the two names containing the text. The test then checks
 * forward and backward stepping between marks, with no wrap past the last one, and that removing
 * an item moves the marks with the items.
 */
package com.talsatra.common.views

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.utils.ParseUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchableListAdapterTest {

    private val adapter = object : SearchableSimpleRecyclerViewListAdapter<KnowledgeBaseEntityDB, RecyclerView.ViewHolder>() {
        override fun getItemType(item: KnowledgeBaseEntityDB?) = 0
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
    }

    private fun item(name: String) = ParseUtils.getParser().fromJson("""{"name":"$name"}""", KnowledgeBaseEntityDB::class.java)

    @Test
    fun searchResultsAreSteppedThroughInListOrder() {
        adapter.updateData(listOf(item("Pump manual"), item("Valve"), item("Spare pump")))

        assertEquals(2, adapter.searchAndMarkMessagesWithText("PUMP"))
        assertEquals(2, adapter.findNextSearchResultPosition(0))
        assertEquals(0, adapter.findPrevSearchResultPosition(2))
        assertNull(adapter.findNextSearchResultPosition(2))
        // Position 2 holds the second mark, so its index is 1, counting from 0.
        assertEquals(1, adapter.getSearchResultIndex(2))

        // Removing an item moves the marks with the items.
        adapter.removeItem(0)
        // Removing position 0 drops the first mark and moves "Spare pump" from position 2 to 1,
        // leaving no earlier mark.
        assertEquals(1, adapter.findFirstSearchResult())
        assertFalse(adapter.hasPrevSearchResult(1))
    }
}
