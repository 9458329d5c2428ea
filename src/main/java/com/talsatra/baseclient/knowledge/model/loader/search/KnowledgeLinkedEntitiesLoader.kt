/*
 * Builds a raw-query selection that limits results to items linked from one owner item, adding the
 * base search filter when the search key qualifies.
 */
package com.talsatra.baseclient.knowledge.model.loader.search

import android.content.Context

import com.talsatra.common.persistence.knowledge.KnowledgeLinkingTable
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable

class KnowledgeLinkedEntitiesLoader(context: Context, private val itemOwnerId: Int) : AbsKnowledgeSearchEntitiesLoader(context) {
    override fun isRawQuery(): Boolean {
        return true
    }

    /**
     * For owner 7, keeps items whose id appears as a linked id of item 7.
     */
    override fun getSelectionString(): String {
        return (KnowledgeBaseEntityTable.getTableName() + '.' + KnowledgeBaseEntityTable.COLUMN_ITEM_ID
                + " IN (SELECT " + KnowledgeLinkingTable.COLUMN_LINKED_ITEM_ID + " FROM "
                + KnowledgeLinkingTable.getTableName() + " WHERE " + KnowledgeLinkingTable.COLUMN_ITEM_ID
                + '=' + itemOwnerId + ')'
                + if (isCustomFieldsSearchRequired())
                    " AND (" + getBaseSearchSelectionString() + ")"
                else
                    "")
    }

    /**
     * Needs a key of at least three characters that is not the literal "NULL"; "ab" skips the
     * search filter.
     */
    override fun isCustomFieldsSearchRequired(): Boolean {
        return mSearchKey != null
                && mSearchKey != "NULL"
                && mSearchKey!!.length >= 3
    }
}
