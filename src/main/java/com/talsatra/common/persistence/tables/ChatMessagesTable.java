/*
 * Defines the ChatMessages table's eleven columns and exposes its name and ordered column array
 * through static getters.
 */
package com.talsatra.common.persistence.tables;

import com.talsatra.common.persistence.TableColumn;

public class ChatMessagesTable {

    /**
     * This field and the other non-final column fields can be reassigned. The array below keeps
     * the objects it captured at class initialization, so a reassignment would not reach
     * getTableColumns.
     */
    public static TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static TableColumn COLUMN_QB_MESSAGE_ID = new TableColumn("qb_message_id", "TEXT", true, false);
    public static TableColumn COLUMN_QB_DIALOG_ID = new TableColumn("qb_dialog_id", "TEXT");
    public static final TableColumn COLUMN_BODY = new TableColumn("body", "TEXT");
    public static final TableColumn COLUMN_SEND_STATUS = new TableColumn("status", "TEXT");
    public static final TableColumn COLUMN_IS_READ = new TableColumn("is_read", "INTEGER");
    public static final TableColumn COLUMN_IS_DELETED = new TableColumn("is_deleted", "INTEGER",false, false, "0");
    public static final TableColumn COLUMN_LAST_MODIFIED = new TableColumn("last_modified", "INTEGER");
    /**
     * Passes the default as the string -1, built from the long -1L, just as is_deleted passes 0.
     */
    public static final TableColumn COLUMN_MESSAGE_INDEX = new TableColumn("message_index", "INTEGER", false, false, String.valueOf(-1L));
    public static final TableColumn COLUMN_IS_COPY = new TableColumn("is_copy", "INTEGER");

    public static TableColumn COLUMN_TYPE = new TableColumn("type", "TEXT");

    /**
     * type sits second here although it is declared last. This initializer is placed after
     * COLUMN_TYPE so that it does not capture a null.
     */
    private static TableColumn[] mTableColumns = new TableColumn[]{
            COLUMN_ID,
            COLUMN_TYPE,
            COLUMN_QB_MESSAGE_ID,
            COLUMN_QB_DIALOG_ID,
            COLUMN_BODY,
            COLUMN_SEND_STATUS,
            COLUMN_IS_READ,
            COLUMN_IS_DELETED,
            COLUMN_LAST_MODIFIED,
            COLUMN_MESSAGE_INDEX,
            COLUMN_IS_COPY
    };

    public static String getTableName() {
        return "ChatMessages";
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }
}
