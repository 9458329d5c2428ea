/*
 * Reads a parent's custom field values as a Flow and bulk writes or deletes them by parent id.
 */
package com.renvevex.lime.data.database.entities.customField

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface CustomFieldValuesDao {
    @Query("SELECT * " +
            "FROM ${CustomFieldValueDbEntity.TABLE_NAME} " +
            "WHERE ${CustomFieldValueDbEntity.COLUMN_PARENT_ID} = :parentId")
    /**
     * The Flow re-queries and emits whenever the table changes; only parent_id is matched, not
     * parent_type.
     */
    fun getCustomFieldValues(parentId: Int): Flow<List<CustomFieldValueDbEntity>>

    @Insert(entity = CustomFieldValueDbEntity::class, onConflict = OnConflictStrategy.REPLACE)
    fun insertAll(participants: List<CustomFieldValueDbEntity>)

    @Query("DELETE FROM ${CustomFieldValueDbEntity.TABLE_NAME} " +
            "WHERE ${CustomFieldValueDbEntity.COLUMN_PARENT_ID} IN (:parentIds)")
    /**
     * An empty list deletes nothing.
     */
    fun deleteParentsCustomFieldValues(parentIds: List<Int>)
}
