/*
 * Defines the schema of a table that pairs a task UUID and an action id with a download reference,
 * under an autoincrement row id.
 */
package com.talsatra.common.persistence.tables.ticket_task;

import com.talsatra.common.persistence.TableColumn;

public class TicketTaskActionMediaDownloadsTable
{
    public final static TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumn COLUMN_TASK_UUID = new TableColumn("task_uuid", "TEXT");
    public final static TableColumn COLUMN_ACTION_ID = new TableColumn("action_id", "INTEGER");
    public final static TableColumn COLUMN_DOWNLOAD_REF = new TableColumn("download_ref", "INTEGER");

    /**
     * The task UUID column is listed last here, so a create statement built from this array puts
     * it after download_ref; getTableColumns returns this array itself.
     */
    private static TableColumn[] mTableColumns = new TableColumn[]
            {
                    COLUMN_ID,
                    COLUMN_ACTION_ID,
                    COLUMN_DOWNLOAD_REF,
                    COLUMN_TASK_UUID
            };

    public static TableColumn[] getTableColumns()
    {
        return mTableColumns;
    }

    public static String getTableName()
    {
        return "TicketTaskActionsMediaDownloads";
    }
}
