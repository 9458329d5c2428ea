/*
 * Builds the ContentValues for one row of the linking table, pairing an owner item id with the id
 * of an item linked to it.
 */
package com.talsatra.common.persistence.knowledge.tables.mappers

import android.content.ContentValues

import com.talsatra.common.persistence.knowledge.KnowledgeLinkingTable

object KnowledgeLinkingMapper
{
    fun getContentValues(ownerId: Int, linkedId: Int): ContentValues
    {
        val values = ContentValues()
        values.put(KnowledgeLinkingTable.COLUMN_ITEM_ID.COLUMN_NAME, ownerId)
        values.put(KnowledgeLinkingTable.COLUMN_LINKED_ITEM_ID.COLUMN_NAME, linkedId)
        return values
    }
}
