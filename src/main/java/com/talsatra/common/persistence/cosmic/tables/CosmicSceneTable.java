/*
 * Schema constants for the CosmicScene table, plus a suffix that ends the create statement with a
 * composite unique key on space and scene ids.
 */
package com.talsatra.common.persistence.cosmic.tables;

import com.talsatra.common.persistence.TableColumn;

public class CosmicSceneTable {

    public static final TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumn COLUMN_SPACE_ID = new TableColumn("space_id", "INTEGER", false, true);
    public static final TableColumn COLUMN_SCENE_ID = new TableColumn("scene_id", "INTEGER", false, true);
    public static final TableColumn COLUMN_UPDATED = new TableColumn("updated", "INTEGER");
    public static final TableColumn COLUMN_NAME = new TableColumn("name", "TEXT");
    public static final TableColumn COLUMN_BODY = new TableColumn("body", "TEXT");

    /**
     * Starts with a comma and ends with ");", so it is meant to follow the last column definition.
     * ON CONFLICT REPLACE makes SQLite drop the existing row with the same space_id and scene_id
     * pair before inserting the new one.
     */
    public final static String SUFFIX_CREATE_TABLE = ", UNIQUE(" + COLUMN_SPACE_ID.getColumnName() + "," + COLUMN_SCENE_ID.getColumnName() + ") ON CONFLICT REPLACE);";

    /**
     * The order here, not declaration order, is what getTableColumns returns, with updated last.
     * Every caller gets this same array, not a copy.
     */
    private static TableColumn[] mTableColumns = {
            COLUMN_ID, COLUMN_SPACE_ID, COLUMN_SCENE_ID,
            COLUMN_NAME, COLUMN_BODY, COLUMN_UPDATED
    };

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "CosmicScene";
    }
}
