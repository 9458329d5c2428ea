/*
 * Schema constants for the CosmicSpaces table: an autoincrement _id, the space_id, a name, the
 * serialized body and its update time.
 */
package com.talsatra.common.persistence.cosmic.tables;

import com.talsatra.common.persistence.TableColumn;

public class CosmicSpacesTable {

    public static final TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumn COLUMN_SPACE_ID = new TableColumn("space_id", "INTEGER", true, true);
    public static final TableColumn COLUMN_UPDATED = new TableColumn("updated", "INTEGER");
    public static final TableColumn COLUMN_NAME = new TableColumn("name", "TEXT");
    public static final TableColumn COLUMN_BODY = new TableColumn("body", "TEXT");

    /**
     * Updated sits last here although declared before name; getTableColumns returns this one
     * shared array to every caller.
     */
    private static TableColumn[] mTableColumns = {
            COLUMN_ID, COLUMN_SPACE_ID,
            COLUMN_NAME, COLUMN_BODY, COLUMN_UPDATED
    };

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "CosmicSpaces";
    }
}
