/*
 * Lists the LogicProcedure table's five columns as plain descriptors without positional indexes,
 * and returns the table name and the column array through static getters.
 */
package com.talsatra.common.persistence.logic.tables;

import com.talsatra.common.persistence.TableColumn;

public class LogicProcedureTable {

    public static final TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumn COLUMN_PROCEDURE_ID = new TableColumn("procedure_id", "INTEGER", true, true);
    public static final TableColumn COLUMN_UPDATED = new TableColumn("updated", "INTEGER");
    public static final TableColumn COLUMN_NAME = new TableColumn("name", "TEXT");
    public static final TableColumn COLUMN_BODY = new TableColumn("body", "TEXT");

    /**
     * The array order differs from the declaration order and puts updated last, so code that reads
     * columns by position must follow this array, not the field list.
     */
    private static TableColumn[] mTableColumns = new TableColumn[] {
        COLUMN_ID,
        COLUMN_PROCEDURE_ID,
        COLUMN_NAME,
        COLUMN_BODY,
        COLUMN_UPDATED
    };

    public static String getTableName() {
        return "LogicProcedure";
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

}
