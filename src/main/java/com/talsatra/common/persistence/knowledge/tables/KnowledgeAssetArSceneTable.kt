/*
 * Defines the SQLite table that stores AR scene data for knowledge assets: its name, its column
 * names and their SQL types. The companion's COLUMN_ objects are shared with the mapper, which
 * writes rows through their names and reads cursors through their indices. The instance-level
 * tableColumns array is not built from these objects but copied from the content provider
 * singleton each time an instance is created.
 */
package com.talsatra.common.persistence.knowledge.tables

import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.persistence.TableColumn
import com.talsatra.common.persistence.TableColumnWithIdx

open class KnowledgeAssetArSceneTable {
    /**
     * Forwards to the companion, so the instance and static accessors always return the same name.
     */
    val tableName: String
        get() = Companion.tableName

    companion object {

        /**
         * Queries use this string, not the class name, so changing it points every read and write
         * at a different table.
         */
        val tableName: String
            get() = "KnowledgeAssetSceneTable"
        private const val ITEM_ID = "item_id"
        /**
         * The constant is called URI but the stored column is named "url"; the mapper's uri field
         * reads and writes this column.
         */
        private const val URI = "url"
        private const val CORE_SCENE_URL = "core_scene_url"
        private const val HEALTH_LEVEL = "health_level"
        private const val HEALTH_STATUS = "health_status"
        private const val QR_DATA = "qr_data"
        private const val QR_URL = "qr_url"
        private const val IMAGE_URL = "image_url"
        private const val MOBILE_IDENTIFIER = "mobile_identifier"
        private const val NODES_COUNT = "nodes_count"
        private const val COMMENTS_COUNT = "comments_count"
        private const val ALERT = "alert"
        private const val MIGRATION_NEEDED = "migration_needed"

        @JvmStatic
        val COLUMN_ID = TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
        @JvmStatic
        val COLUMN_ITEM_ID = TableColumnWithIdx(ITEM_ID, "INTEGER",true, true)
        @JvmStatic
        val COLUMN_URI = TableColumnWithIdx(URI, "TEXT")
        @JvmStatic
        val COLUMN_CORE_SCENE_URL = TableColumnWithIdx(CORE_SCENE_URL, "TEXT")
        @JvmStatic
        val COLUMN_HEALTH_LEVEL = TableColumnWithIdx(HEALTH_LEVEL, "INTEGER")
        @JvmStatic
        val COLUMN_HEALTH_STATUS = TableColumnWithIdx(HEALTH_STATUS, "TEXT")
        @JvmStatic
        val COLUMN_QR_DATA = TableColumnWithIdx(QR_DATA, "TEXT")
        @JvmStatic
        val COLUMN_QR_URL = TableColumnWithIdx(QR_URL, "TEXT")
        @JvmStatic
        val COLUMN_IMAGE_URL = TableColumnWithIdx(IMAGE_URL, "TEXT")
        @JvmStatic
        val COLUMN_MOBILE_IDENTIFIER = TableColumnWithIdx(MOBILE_IDENTIFIER, "TEXT",true, true)
        @JvmStatic
        val COLUMN_NODES_COUNT = TableColumnWithIdx(NODES_COUNT, "INTEGER")
        @JvmStatic
        val COLUMN_COMMENTS_COUNT = TableColumnWithIdx(COMMENTS_COUNT, "INTEGER")
        /**
         * Stored as text; the mapper writes status strings here, such as "NONE" on reset or
         * "ANDROID_TO_IOS".
         */
        @JvmStatic
        val COLUMN_MIGRATION_NEEDED = TableColumnWithIdx(MIGRATION_NEEDED, "TEXT")
        /**
         * Declared INTEGER, while the mapper puts a Boolean into it and reads it back through
         * getBooleanColumn.
         */
        @JvmStatic
        val COLUMN_ALERT = TableColumnWithIdx(ALERT, "INTEGER")
    }

    val tableColumns: Array<TableColumn>

    /**
     * Each construction calls the provider singleton, and toTypedArray makes a new array, so later
     * changes to the provider's list do not reach an existing instance.
     */
    init {
        val contentProvider = TalsatraContentProvider.getInstance()
        // The column list is taken from TalsatraContentProvider.columnsForArSceneTable. This class
        // only copies it into an array and does not build it from the COLUMN_ constants.
        tableColumns = contentProvider.columnsForArSceneTable.toTypedArray()

    }
}
