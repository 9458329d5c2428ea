/*
 * Maps RealtimeTag to and from rows of the realtime tags table, using the same type for model and
 * entity. getContentValues writes every column, and createEntity rebuilds a tag from a cursor
 * through its positional constructor. getContentValuesForMetaDataUpdate builds a partial update
 * that always rewrites the descriptive metadata. It leaves the stored value, its update time, the
 * tag time and the state in place whenever the incoming tag carries nothing for them.
 */
package com.talsatra.common.persistence.knowledge.tables.spatial

import android.content.ContentValues
import android.database.Cursor
import android.text.TextUtils

import com.talsatra.common.communication.knowledgeServerInterface.response.RealtimeTag
import com.talsatra.common.persistence.DbEntityMapper

class RealtimeTagMapper : DbEntityMapper<RealtimeTag, RealtimeTag>()
{
    override fun getContentValues(model: RealtimeTag): ContentValues
    {
        val values = ContentValues()
        putInt(values, RealtimeTagsTable.COLUMN_ITEM_ID, model.itemId)
        putString(values, RealtimeTagsTable.COLUMN_EXTERNAL_ID, model.externalId)
        putString(values, RealtimeTagsTable.COLUMN_TOPIC, model.topic)
        putString(values, RealtimeTagsTable.COLUMN_TYPE, model.type)
        putString(values, RealtimeTagsTable.COLUMN_NAME, model.name)
        putString(values, RealtimeTagsTable.COLUMN_DESCRIPTION, model.description)
        putString(values, RealtimeTagsTable.COLUMN_ATTRIBUTES, model.attributes)
        putString(values, RealtimeTagsTable.COLUMN_UNITS, model.units)
        // A missing message time is stored as 0 rather than null.
        putLong(values, RealtimeTagsTable.COLUMN_UPDATE_TIME, model.messageTime ?: 0L)
        putString(values, RealtimeTagsTable.COLUMN_TAG_TIME, model.tagTime)
        putString(values, RealtimeTagsTable.COLUMN_VALUE, model.value)
        putEnum(values, RealtimeTagsTable.COLUMN_STATE, model.state)
        return values
    }

    override fun createEntity(cursor: Cursor): RealtimeTag
    {
        // The arguments are positional and follow the constructor order, not the column order, so
        // units come after value here. Swapping two string columns would compile but read data
        // into the wrong fields.
        return RealtimeTag(
                getIntColumn(cursor, RealtimeTagsTable.COLUMN_ITEM_ID),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_EXTERNAL_ID),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_TOPIC),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_TYPE),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_NAME),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_DESCRIPTION),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_ATTRIBUTES),
                getLongColumn(cursor, RealtimeTagsTable.COLUMN_UPDATE_TIME),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_TAG_TIME),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_VALUE),
                getStringColumn(cursor, RealtimeTagsTable.COLUMN_UNITS),
                getEnumColumn(cursor, RealtimeTagsTable.COLUMN_STATE, RealtimeTag.State::class.java)
        )
    }

    /**
     * The item id is left out, so the caller picks the row to update and its identity stays the
     * same.
     */
    fun getContentValuesForMetaDataUpdate(model: RealtimeTag): ContentValues
    {
        val values = ContentValues()
        putString(values, RealtimeTagsTable.COLUMN_EXTERNAL_ID, model.externalId)
        putString(values, RealtimeTagsTable.COLUMN_TOPIC, model.topic)
        putString(values, RealtimeTagsTable.COLUMN_TYPE, model.type)
        putString(values, RealtimeTagsTable.COLUMN_NAME, model.name)
        putString(values, RealtimeTagsTable.COLUMN_DESCRIPTION, model.description)
        putString(values, RealtimeTagsTable.COLUMN_ATTRIBUTES, model.attributes)
        putString(values, RealtimeTagsTable.COLUMN_UNITS, model.units)
        // The update time is set from the device clock at the moment a value arrives, not from the
        // tag's own message time. An empty or null value writes neither column, so the previous
        // value and its time are kept.
        if (!TextUtils.isEmpty(model.value))
        {
            putLong(values, RealtimeTagsTable.COLUMN_UPDATE_TIME, System.currentTimeMillis())
            putString(values, RealtimeTagsTable.COLUMN_VALUE, model.value)
        }

        // An empty tag time keeps the stored one instead of clearing it.
        if (!TextUtils.isEmpty(model.tagTime))
        {
            putString(values, RealtimeTagsTable.COLUMN_TAG_TIME, model.tagTime)
        }

        // UNKNOWN is treated as carrying no state information, so the stored state is kept.
        if (model.state != RealtimeTag.State.UNKNOWN)
        {
            putEnum(values, RealtimeTagsTable.COLUMN_STATE, model.state)
        }
        return values
    }
}
