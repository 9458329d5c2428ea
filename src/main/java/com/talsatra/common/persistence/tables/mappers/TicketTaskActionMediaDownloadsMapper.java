/*
 * Stores and restores the link between a ticket task action and a download reference, keyed by the
 * task's UUID and the action id. Both methods cover the same three columns.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.values.TicketTaskActionMediaDownloadItem;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.tables.ticket_task.TicketTaskActionMediaDownloadsTable;

public class TicketTaskActionMediaDownloadsMapper extends DbEntityMapper<TicketTaskActionMediaDownloadItem, TicketTaskActionMediaDownloadItem> {

    @Override
    public ContentValues getContentValues(TicketTaskActionMediaDownloadItem entity) {
        ContentValues contentValues = new ContentValues();

        putString(contentValues, TicketTaskActionMediaDownloadsTable.COLUMN_TASK_UUID, entity.getTicketTaskUuid());
        putInt(contentValues, TicketTaskActionMediaDownloadsTable.COLUMN_ACTION_ID, entity.getMediaActionId());
        // The download reference is a long, unlike the int action id, and createEntity reads it
        // back with getLongColumn.
        putLong(contentValues, TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF, entity.getDownloadRefId());

        return contentValues;
    }

    @Override
    public TicketTaskActionMediaDownloadItem createEntity(Cursor cursor) {
        int actionId = getIntColumn(cursor, TicketTaskActionMediaDownloadsTable.COLUMN_ACTION_ID);
        String taskUuid = getStringColumn(cursor, TicketTaskActionMediaDownloadsTable.COLUMN_TASK_UUID);
        long downloadRefId = getLongColumn(cursor, TicketTaskActionMediaDownloadsTable.COLUMN_DOWNLOAD_REF);

        // The constructor takes the download reference first, then the action id, then the task
        // UUID, which is not the order the columns are written in getContentValues.
        return new TicketTaskActionMediaDownloadItem(downloadRefId, actionId, taskUuid);
    }
}
