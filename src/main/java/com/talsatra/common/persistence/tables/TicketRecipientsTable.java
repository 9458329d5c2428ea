/*
 * Describes the TicketRecipients table of eight columns and exposes its name and ordered column
 * array through static getters.
 */
package com.talsatra.common.persistence.tables;

import com.talsatra.common.persistence.TableColumn;

public class TicketRecipientsTable {

    public static TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    /**
     * The only column here built with extra flags, true and false, the same flags used for
     * qb_message_id in the chat tables.
     */
    public static TableColumn COLUMN_USER_ID = new TableColumn("user_id", "INTEGER", true, false);
    public static TableColumn COLUMN_DISPLAY_NAME = new TableColumn("display_name", "TEXT");
    public static TableColumn COLUMN_ORGANIZATION = new TableColumn("organization", "TEXT");
    public static TableColumn COLUMN_TYPE = new TableColumn("type", "TEXT");
    public static TableColumn COLUMN_ROLE = new TableColumn("role", "TEXT");
    public static TableColumn COLUMN_ONLINE_STATUS = new TableColumn("online_status", "TEXT");//can be with null value!
    public static TableColumn COLUMN_GROUPS = new TableColumn("groups", "TEXT");

    /**
     * Captures the column objects at class initialization. The fields are non-final, but
     * reassigning one later would leave this array pointing at the old object.
     */
    private static TableColumn[] mTableColumns = new TableColumn[]{
            COLUMN_ID,
            COLUMN_USER_ID,
            COLUMN_DISPLAY_NAME,
            COLUMN_ORGANIZATION,
            COLUMN_TYPE,
            COLUMN_ROLE,
            COLUMN_ONLINE_STATUS,
            COLUMN_GROUPS
    };

    public static String getTableName() {
        return "TicketRecipients";
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }
}
