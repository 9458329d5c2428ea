/*
 * Room entity for the custom_field_values table; each row links a value to its owner through
 * parent_id and parent_type.
 */
package com.renvevex.lime.data.database.entities.customField

import androidx.room.ColumnInfo
import androidx.room.Entity

/**
 * The key is the pair (id, value), so field 5 may hold rows 'a' and 'b' at once, and re-inserting
 * (5, 'a') under REPLACE overwrites only that row.
 */
@Entity(
    tableName = CustomFieldValueDbEntity.TABLE_NAME,
    primaryKeys = [CustomFieldValueDbEntity.COLUMN_ID, CustomFieldValueDbEntity.COLUMN_VALUE]
)
data class CustomFieldValueDbEntity(
    @ColumnInfo(name = COLUMN_ID) val id: Int,
    @ColumnInfo(name = COLUMN_PARENT_ID) val parentId: Int,
    @ColumnInfo(name = COLUMN_TYPE) val type: String,
    @ColumnInfo(name = COLUMN_PARENT_TYPE) val parentType: String,
    @ColumnInfo(name = COLUMN_VALUE) val value: String,
) {
    companion object {
        const val TABLE_NAME: String = "custom_field_values"
        const val COLUMN_ID: String = "id"
        const val COLUMN_PARENT_ID: String = "parent_id"
        const val COLUMN_TYPE : String = "type"
        const val COLUMN_PARENT_TYPE: String = "parent_type"
        const val COLUMN_VALUE : String = "value"
    }
}
