/*
 * Describes the scene-node table. The companion holds a fixed table name and a set of column
 * definitions. Each instance instead copies its column list from the TalsatraContentProvider
 * singleton when constructed. The instance tableName forwards to the companion's value, so every
 * instance reports the same name.
 */
package com.talsatra.common.persistence.knowledge.tables

import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.persistence.INT_TYPE
import com.talsatra.common.persistence.TEXT_TYPE
import com.talsatra.common.persistence.TableColumn
import com.talsatra.common.persistence.TableColumnWithIdx

open class KnowledgeArSceneNodeTable() {
    val tableColumns: Array<TableColumn>

    val tableName: String
        get() = Companion.tableName

    /**
     * The provider's list is copied into an array once, at construction, so later changes to that
     * list do not reach this instance.
     */
    init {
        // A TalsatraContentProvider instance must exist before this table is built.
        val columnsForArSceneNodeTable = TalsatraContentProvider.getInstance().getColumnsForArSceneNodeTable();

        tableColumns = columnsForArSceneNodeTable.toTypedArray()
    }

    companion object {
        /**
         * Raw column names stay private, and other code reaches them through the COLUMN_ entries.
         */
        private const val ITEM_ID = "item_id"
        private const val HEALTH_LEVEL = "health_level"
        private const val HEALTH_STATUS = "health_status"
        private const val MOBILE_IDENTIFIER = "mobile_identifier"
        private const val COLOR = "color"
        private const val ASSET_PARENT = "asset_parent"
        private const val URL = "url"
        private const val ALERT = "alert"
        private const val COMMENTS_ID = "comments_id"
        private const val REALTIME_TAGS_IDS = "realtime_tags_ids"

        /**
         * The _id column passes its whole SQLite type clause as the type string rather than one of
         * the shared type constants.
         */
        @JvmStatic
        val COLUMN_ID = TableColumnWithIdx("_id",
                "INTEGER PRIMARY KEY AUTOINCREMENT")

        @JvmStatic
        val COLUMN_ITEM_ID = TableColumnWithIdx(ITEM_ID, INT_TYPE, true, true)

        @JvmStatic
        val COLUMN_HEALTH_LEVEL = TableColumnWithIdx(HEALTH_LEVEL, INT_TYPE)

        @JvmStatic
        val COLUMN_HEALTH_STATUS = TableColumnWithIdx(HEALTH_STATUS, TEXT_TYPE)

        @JvmStatic
        val COLUMN_MOBILE_IDENTIFIER = TableColumnWithIdx(MOBILE_IDENTIFIER, TEXT_TYPE)

        @JvmStatic
        val COLUMN_COLOR = TableColumnWithIdx(COLOR, TEXT_TYPE)

        @JvmStatic
        val COLUMN_ASSET_PARENT = TableColumnWithIdx(ASSET_PARENT, INT_TYPE)

        @JvmStatic
        val COLUMN_URL = TableColumnWithIdx(URL, TEXT_TYPE)

        @JvmStatic
        val COLUMN_ALERT = TableColumnWithIdx(ALERT, INT_TYPE)

        @JvmStatic
        val COLUMN_COMMENTS_ID = TableColumnWithIdx(COMMENTS_ID, INT_TYPE)

        @JvmStatic
        val COLUMN_REALTIME_TAGS_IDS = TableColumnWithIdx(REALTIME_TAGS_IDS, TEXT_TYPE)

        val tableName: String
            get() = "KnowledgeAssetNodeTable"
    }

}
