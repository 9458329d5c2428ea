/*
 * Converts ticket tasks to and from rows of the ticket tasks table, each row tied to a ticket id
 * and a procedure id and version. getContentValues writes the whole row and createEntity reads it
 * back. Several small builders produce ContentValues for partial updates of the step body, the
 * state and its times, the sync time, the procedure URL, the task id, or the ticket id. Puts that
 * are skipped for a null URL or a zero task id leave the stored column untouched on update, and
 * getGson is overridden to supply the ticket-task parser.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTaskStep;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.tables.ticket_task.TicketTasksTable;
import com.talsatra.common.utils.ParseUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TicketTaskMapper extends DbEntityMapper<TicketTask, TicketTask> {

    /**
     * Replaces the base mapper's Gson with the ticket-task parser from ParseUtils for any base
     * code that obtains it through this method.
     */
    @Override
    protected Gson getGson() {
        return ParseUtils.getTicketTasksParser();
    }

    @Override
    public ContentValues getContentValues(TicketTask entity) {
        ContentValues contentValues = new ContentValues();

        putInt(contentValues, TicketTasksTable.COLUMN_TICKET_ID, entity.getTicketId());
        putInt(contentValues, TicketTasksTable.COLUMN_PROCEDURE_ID, entity.getProcedureId());
        putInt(contentValues, TicketTasksTable.COLUMN_PROCEDURE_VERSION, entity.getProcedureVersion());
        // The procedure URL is written only when present, so a full update with a null URL keeps
        // the stored one; getTaskProcedureUrlContentValues writes it with no such check.
        if(entity.getProcedureUrl() != null) {
            putString(contentValues, TicketTasksTable.COLUMN_PROCEDURE_URL, entity.getProcedureUrl());
        }
        putString(contentValues, TicketTasksTable.COLUMN_PROCEDURE_VALUES_URL, entity.getProcedureValuesUrl());
        putEnum(contentValues, TicketTasksTable.COLUMN_TASK_STATE, entity.getProcedureState());
        // The steps are stored as a single object column and read back in createEntity as a
        // List<TicketTaskStep>.
        putObject(contentValues, TicketTasksTable.COLUMN_TASK_BODY, entity.getSteps());
        putString(contentValues, TicketTasksTable.COLUMN_TASK_UUID, entity.getTaskUuid());
        putString(contentValues, TicketTasksTable.COLUMN_PROCEDURE_NAME, entity.getProcedureName());
        putLong(contentValues, TicketTasksTable.COLUMN_TASK_STARTED_TIME, entity.getTaskStartedTime());
        putLong(contentValues, TicketTasksTable.COLUMN_TASK_FINISHED_TIME, entity.getTaskFinishedTime());
        putObject(contentValues, TicketTasksTable.COLUMN_CUSTOM_FIELDS, entity.getFields());
        putString(contentValues, TicketTasksTable.COLUMN_PROCEDURE_CREATOR, entity.getCreatedBy());
        putLong(contentValues, TicketTasksTable.COLUMN_TASK_LAST_SYNC_TIME, entity.getLastSyncTime());
        putLong(contentValues, TicketTasksTable.COLUMN_TASK_STATE_UPDATE_TIME, entity.getStateUpdateTime());
        putBoolean(contentValues, TicketTasksTable.COLUMN_SAVE_OFFLINE, entity.isOffline());
        putLong(contentValues, TicketTasksTable.COLUMN_ATTACHED_TIME, entity.getAttachedTime());
        putBoolean(contentValues, TicketTasksTable.COLUMN_IS_VERIFIED, entity.isVerified());
        putString(contentValues, TicketTasksTable.COLUMN_VERSION_DESCRIPTION, entity.getVersionDescription());

        // A task id of 0 is left out, so inserting a task with no id gives the column its default
        // and an update keeps the stored id; for example, id 0 adds no key, while id 42 adds 42.
        if (entity.getTicketTaskId() != 0) {
            putInt(contentValues, TicketTasksTable.COLUMN_TASK_ID, entity.getTicketTaskId());
        }

        return contentValues;
    }

    /**
     * Changes only the step body column of the task row.
     */
    public ContentValues getBodyUpdatedContentValues(TicketTask entity){
        ContentValues contentValues = new ContentValues();

        // the steps are copied into an ArrayList before being serialized
        putObject(contentValues, TicketTasksTable.COLUMN_TASK_BODY, new ArrayList<TicketTaskStep>(entity.getSteps()));

        return contentValues;
    }

    /**
     * Updates the state together with its start, finish and state-update times, so these four
     * columns always change as one set.
     */
    public ContentValues getTaskStateWithTimeContentValues(TicketTask entity){
        ContentValues contentValues = new ContentValues();

        putEnum(contentValues, TicketTasksTable.COLUMN_TASK_STATE, entity.getProcedureState());
        putLong(contentValues, TicketTasksTable.COLUMN_TASK_STARTED_TIME, entity.getTaskStartedTime());
        putLong(contentValues, TicketTasksTable.COLUMN_TASK_FINISHED_TIME, entity.getTaskFinishedTime());
        putLong(contentValues, TicketTasksTable.COLUMN_TASK_STATE_UPDATE_TIME, entity.getStateUpdateTime());

        return contentValues;
    }

    /**
     * Holds only the last sync time, leaving every other task column untouched in an update.
     */
    public ContentValues getTaskSyncTimeContentValues(TicketTask entity){
        ContentValues contentValues = new ContentValues();

        putLong(contentValues, TicketTasksTable.COLUMN_TASK_LAST_SYNC_TIME, entity.getLastSyncTime());

        return contentValues;
    }

    /**
     * Writes the procedure URL with no null check, unlike getContentValues.
     */
    public ContentValues getTaskProcedureUrlContentValues(TicketTask entity){
        ContentValues contentValues = new ContentValues();

        putString(contentValues, TicketTasksTable.COLUMN_PROCEDURE_URL, entity.getProcedureUrl());

        return contentValues;
    }
    /**
     * Adds the task id to the URL set with no zero check, unlike getContentValues, so an id of 0
     * is written as 0.
     */
    public ContentValues getTaskIdAndProcedureUrlContentValues(TicketTask entity){
        ContentValues contentValues = getTaskProcedureUrlContentValues(entity);

        putInt(contentValues, TicketTasksTable.COLUMN_TASK_ID, entity.getTicketTaskId());

        return contentValues;
    }

    /**
     * Takes a bare ticket id instead of an entity and holds only the ticket id column, so an
     * update with it changes nothing but the ticket id of the matched rows.
     */
    public ContentValues getProceduresTicketIdContentValues(int ticketId){
        ContentValues contentValues = new ContentValues();

        putInt(contentValues, TicketTasksTable.COLUMN_TICKET_ID, ticketId);

        return contentValues;
    }

    /**
     * Reads every column getContentValues writes, including the task id that may never have been
     * written, and passes them to the constructor in its parameter order.
     */
    @Override
    public TicketTask createEntity(Cursor cursor) {
        int ticketId = getIntColumn(cursor, TicketTasksTable.COLUMN_TICKET_ID);
        int procedureId = getIntColumn(cursor, TicketTasksTable.COLUMN_PROCEDURE_ID);
        int procedureVersion = getIntColumn(cursor, TicketTasksTable.COLUMN_PROCEDURE_VERSION);
        String procedureUrl = getStringColumn(cursor, TicketTasksTable.COLUMN_PROCEDURE_URL);
        String procedureValuesUrl = getStringColumn(cursor, TicketTasksTable.COLUMN_PROCEDURE_VALUES_URL);
        ProcedureState taskState = getEnumColumn(cursor, TicketTasksTable.COLUMN_TASK_STATE, ProcedureState.class);
        List<TicketTaskStep> body = getObjectColumn(cursor, TicketTasksTable.COLUMN_TASK_BODY, new TypeToken<List<TicketTaskStep>>(){});
        String taskUuid = getStringColumn(cursor, TicketTasksTable.COLUMN_TASK_UUID);
        String procedureName = getStringColumn(cursor, TicketTasksTable.COLUMN_PROCEDURE_NAME);
        long taskStartedTime = getLongColumn(cursor, TicketTasksTable.COLUMN_TASK_STARTED_TIME);
        long taskFinishedTime = getLongColumn(cursor, TicketTasksTable.COLUMN_TASK_FINISHED_TIME);
        List<BaseField> fields = getObjectColumn(cursor, TicketTasksTable.COLUMN_CUSTOM_FIELDS, new TypeToken<List<BaseField>>(){});
        String procedureCreator = getStringColumn(cursor, TicketTasksTable.COLUMN_PROCEDURE_CREATOR);
        long lastSyncTime = getLongColumn(cursor, TicketTasksTable.COLUMN_TASK_LAST_SYNC_TIME);
        long stateUpdateTime = getLongColumn(cursor, TicketTasksTable.COLUMN_TASK_STATE_UPDATE_TIME);
        boolean saveOffline = getBooleanColumn(cursor, TicketTasksTable.COLUMN_SAVE_OFFLINE);
        long attachedTime = getLongColumn(cursor, TicketTasksTable.COLUMN_ATTACHED_TIME);
        boolean isVerified = getBooleanColumn(cursor, TicketTasksTable.COLUMN_IS_VERIFIED);
        String versionDescription = getStringColumn(cursor, TicketTasksTable.COLUMN_VERSION_DESCRIPTION);
        int ticketTaskId = getIntColumn(cursor, TicketTasksTable.COLUMN_TASK_ID);

        // The last constructor argument is always 0 here and is not read from any column.
        return new TicketTask(ticketId, procedureId, procedureVersion, procedureUrl, procedureValuesUrl, taskState,
                body, taskUuid, procedureName, taskStartedTime, taskFinishedTime, procedureCreator, fields,
                lastSyncTime, stateUpdateTime, saveOffline, attachedTime, isVerified, versionDescription, ticketTaskId, 0);
    }
}
