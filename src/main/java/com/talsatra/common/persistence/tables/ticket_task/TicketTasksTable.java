/*
 * Defines the schema of the ticket tasks table: one static definition per column, an array that
 * fixes which of them make up the table and in what order, and the table name. Callers read the
 * array through getTableColumns and the name through getTableName to build statements, such as
 * those produced by SQLiteStatementsHelper.
 */
package com.talsatra.common.persistence.tables.ticket_task;

import com.talsatra.common.persistence.TableColumn;

public class TicketTasksTable
{
    public static final TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    /**
     * The two extra flags set on procedure_id and ticket_id are the reverse of those set on
     * task_uuid below; their meaning is fixed by the TableColumn constructor.
     */
    public static final TableColumn COLUMN_PROCEDURE_ID = new TableColumn("procedure_id", "INTEGER", false, true);
    public static final TableColumn COLUMN_TICKET_ID = new TableColumn("ticket_id", "INTEGER", false, true);
    public static final TableColumn COLUMN_PROCEDURE_VERSION = new TableColumn("procedure_version", "INTEGER");
    public static final TableColumn COLUMN_PROCEDURE_URL = new TableColumn("procedure_url", "TEXT");
    public static final TableColumn COLUMN_PROCEDURE_VALUES_URL = new TableColumn("procedure_values_url", "TEXT");
    public static final TableColumn COLUMN_TASK_STATE = new TableColumn("task_state", "TEXT");
    public static final TableColumn COLUMN_TASK_BODY = new TableColumn("task_body", "TEXT");
    public static final TableColumn COLUMN_TASK_UUID = new TableColumn("task_uuid", "TEXT", true, false);
    public static final TableColumn COLUMN_TASK_ID = new TableColumn("task_id", "INTEGER");
    public static final TableColumn COLUMN_PROCEDURE_NAME = new TableColumn("procedure_name", "TEXT");
    public static final TableColumn COLUMN_TASK_STARTED_TIME = new TableColumn("task_started_time", "INTEGER");
    public static final TableColumn COLUMN_TASK_FINISHED_TIME = new TableColumn("task_finished_time", "INTEGER");
    /**
     * The custom fields constant maps to the column name column_fields, not custom_fields, so any
     * SQL must use that name.
     */
    public static final TableColumn COLUMN_CUSTOM_FIELDS = new TableColumn("column_fields", "TEXT");
    public static final TableColumn COLUMN_PROCEDURE_CREATOR = new TableColumn("procedure_creator", "TEXT");
    public static final TableColumn COLUMN_TASK_LAST_SYNC_TIME = new TableColumn("task_last_sync_time", "INTEGER");
    public static final TableColumn COLUMN_TASK_STATE_UPDATE_TIME = new TableColumn("task_state_update_time", "INTEGER");
    /**
     * Likewise the save offline flag is stored in a column named just offline.
     */
    public static final TableColumn COLUMN_SAVE_OFFLINE = new TableColumn("offline", "INTEGER");
    public static final TableColumn COLUMN_ATTACHED_TIME = new TableColumn("attached_time", "INTEGER");
    public static final TableColumn COLUMN_IS_VERIFIED = new TableColumn("is_verified", "INTEGER");
    public static final TableColumn COLUMN_VERSION_DESCRIPTION = new TableColumn("version_description", "TEXT");

    /**
     * task_id is listed last although it is declared before procedure_name, so a table built from
     * this array puts task_id at the end; any column left out here is missing from such a table.
     */
    private static TableColumn[] mTableColumns = new TableColumn[] {
            COLUMN_ID,
            COLUMN_PROCEDURE_ID,
            COLUMN_TICKET_ID,
            COLUMN_PROCEDURE_VERSION,
            COLUMN_PROCEDURE_URL,
            COLUMN_PROCEDURE_VALUES_URL,
            COLUMN_TASK_STATE,
            COLUMN_TASK_BODY,
            COLUMN_TASK_UUID,
            COLUMN_PROCEDURE_NAME,
            COLUMN_TASK_STARTED_TIME,
            COLUMN_TASK_FINISHED_TIME,
            COLUMN_CUSTOM_FIELDS,
            COLUMN_PROCEDURE_CREATOR,
            COLUMN_TASK_LAST_SYNC_TIME,
            COLUMN_TASK_STATE_UPDATE_TIME,
            COLUMN_SAVE_OFFLINE,
            COLUMN_ATTACHED_TIME,
            COLUMN_IS_VERIFIED,
            COLUMN_VERSION_DESCRIPTION,
            COLUMN_TASK_ID
    };

    /**
     * Returns the shared static array, not a copy, so any change a caller makes affects every
     * later user.
     */
    public static TableColumn[] getTableColumns()
    {
        return mTableColumns;
    }

    public static String getTableName()
    {
        return "TicketTasks";
    }
}
