/*
 * Converts Ticket objects to and from rows of the tickets table. getContentValues writes a full
 * row from the ticket's getters. createEntity reads the same columns back through the
 * DbEntityMapper helpers and rebuilds a Ticket with its long constructor, or with a short one for
 * tickets still being created. The remaining public methods build narrow ContentValues for partial
 * updates: the procedures count, the last message time with the offline-sync flag, and status
 * changes made offline. Keys missing from a ContentValues leave their columns unchanged in an
 * update, which is why several puts are conditional.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.tables.TicketsTable;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

public class TicketMapper extends DbEntityMapper<Ticket, Ticket> {

    /**
     * Builds the complete column set for inserting or fully updating a ticket. Object-valued
     * fields such as the creator, participant lists, call credentials, tasks and deleted message
     * ids go through putObject, and createEntity reads them back with matching classes or
     * TypeTokens.
     */
    @Override
    public ContentValues getContentValues(Ticket entity) {
        ContentValues contentValues = new ContentValues();

        putLong(contentValues, TicketsTable.COLUMN_CREATION_TIME, entity.getCreationTime());
        putLong(contentValues, TicketsTable.COLUMN_ASSIGNING_TIME, entity.getAssignedAt());
        putLong(contentValues, TicketsTable.COLUMN_CREATION_TIME, entity.getCreatedAt());
        putLong(contentValues, TicketsTable.COLUMN_CLOSING_TIME, entity.getClosedAt());
        putObject(contentValues, TicketsTable.COLUMN_CREATOR, entity.getCreator());
        putInt(contentValues, TicketsTable.COLUMN_FB_TICKET_ID, entity.getTicketId());
        putString(contentValues, TicketsTable.COLUMN_QB_DIALOG_ID, entity.getRoomId());
        putString(contentValues, TicketsTable.COLUMN_QB_EVENT_ROOM_DIALOG_ID, entity.getEventsRoomId());
        putBoolean(contentValues, TicketsTable.COLUMN_IS_PRIVATE_CHANNELS, entity.isPrivateChannels());
        putEnum(contentValues, TicketsTable.COLUMN_STATUS, entity.getStatus());
        putEnum(contentValues, TicketsTable.COLUMN_LOADING_STATUS, entity.getLoadingStatus());
        putObject(contentValues, TicketsTable.COLUMN_PARTICIPANTS_LIST, entity.getParticipateList());
        putObject(contentValues, TicketsTable.COLUMN_TOK_BOX_CREDENTIALS, entity.getTokBoxCredentials());
        putInt(contentValues, TicketsTable.COLUMN_MESSAGE_COUNT, entity.getMessageCount());
        putInt(contentValues, TicketsTable.COLUMN_SEEN_MESSAGE_COUNT, entity.getSeenMessageCount());
        putInt(contentValues, TicketsTable.COLUMN_DIAGRAMS_COUNT, entity.getDiagramsCount());
        putInt(contentValues, TicketsTable.COLUMN_SEEN_DIAGRAMS_COUNT, entity.getSeenDiagramsCount());
        putLong(contentValues, TicketsTable.COLUMN_LAST_MESSAGE_TIME, entity.getLastMessageTime());
        // The unread count is stored with putLong and read back with getLongColumn, so it keeps
        // the long width of its getter.
        putLong(contentValues, TicketsTable.COLUMN_UNREAD_MESSAGES_COUNT, entity.getUnreadMessageCount());
        putObject(contentValues, TicketsTable.COLUMN_POSSIBLE_PARTICIPANTS_LIST, entity.getPossibleParticipants());
        putString(contentValues, TicketsTable.COLUMN_TICKET_TYPE, entity.getTypeString());
        putBoolean(contentValues, TicketsTable.COLUMN_IS_IN_BRAINSTORM, entity.isInBrainStorm());
        putBoolean(contentValues, TicketsTable.COLUMN_IS_DEVICE_USER_TICKET, entity.isDeviceUserTicket());
        // Tasks are put only when present, so updating a row from a ticket whose task list is null
        // keeps the stored list instead of overwriting it; on insert the column keeps its table
        // default.
        if (entity.getTicketTasks() != null) {
            putObject(contentValues, TicketsTable.COLUMN_TICKET_TASKS, entity.getTicketTasks());
        }
        putLong(contentValues, TicketsTable.COLUMN_DURATION, entity.getDuration());
        putInt(contentValues, TicketsTable.COLUMN_PROCEDURES_COUNT, entity.getProceduresCount());
        putObject(contentValues, TicketsTable.COLUMN_DELETED_MESSAGES, entity.getDeletedMessages());
        putLong(contentValues, TicketsTable.COLUMN_DELETED_MESSAGES_SERVER_UPDATE_TIME, entity.getDeletedMessagesServerUpdateTime());
        putLong(contentValues, TicketsTable.COLUMN_DELETED_MESSAGES_LOCAL_UPDATE_TIME, entity.getDeletedMessagesLocalUpdateTime());

        // the offline sync flag is only written when set, so a pending sync is not cleared here
        if(entity.isTicketOfflineSyncRequired()){
            putBoolean(contentValues, TicketsTable.COLUMN_IS_OFFLINE_SYNC_REQUIRED, entity.isTicketOfflineSyncRequired());
        }

        return contentValues;
    }

    /**
     * Rebuilds a Ticket from the cursor's current row; status, loading status, creator and
     * creation time are read first because the CREATING branch needs only those.
     */
    @Override
    public Ticket createEntity(Cursor cursor) {
        Ticket.Status status = getEnumColumn(cursor, TicketsTable.COLUMN_STATUS, Ticket.Status.class);
        Ticket.LoadingStatus loadingStatus = getEnumColumn(cursor, TicketsTable.COLUMN_LOADING_STATUS, Ticket.LoadingStatus.class);
        Ticket.Creator creator = getObjectColumn(cursor, TicketsTable.COLUMN_CREATOR, Ticket.Creator.class);
        long createdAt = getLongColumn(cursor, TicketsTable.COLUMN_CREATION_TIME);

        // A ticket still being created is rebuilt from its creation time and the creator's id and
        // display name alone, so for such rows the creator column must decode to a non-null
        // object, and every other column is ignored.
        if(loadingStatus == Ticket.LoadingStatus.CREATING){
            return new Ticket(createdAt, creator.getId(), creator.getParticipateDisplayName());
        }

        int talsaTraTicketId = getIntColumn(cursor, TicketsTable.COLUMN_FB_TICKET_ID);
        String roomId = getStringColumn(cursor, TicketsTable.COLUMN_QB_DIALOG_ID);
        String eventsRoomId = getStringColumn(cursor, TicketsTable.COLUMN_QB_EVENT_ROOM_DIALOG_ID);
        boolean isPrivateChannels = getBooleanColumn(cursor, TicketsTable.COLUMN_IS_PRIVATE_CHANNELS);
        long assignedAt = getLongColumn(cursor, TicketsTable.COLUMN_ASSIGNING_TIME);
        long closedAt = getLongColumn(cursor, TicketsTable.COLUMN_CLOSING_TIME);
        Ticket.TokBoxCredentials tokBoxCredentials = getObjectColumn(cursor, TicketsTable.COLUMN_TOK_BOX_CREDENTIALS, Ticket.TokBoxCredentials.class);
        int messageCount = getIntColumn(cursor, TicketsTable.COLUMN_MESSAGE_COUNT);
        int seenMessageCount = getIntColumn(cursor, TicketsTable.COLUMN_SEEN_MESSAGE_COUNT);
        int diagramsCount = getIntColumn(cursor, TicketsTable.COLUMN_DIAGRAMS_COUNT);
        int seenDiagramsCount = getIntColumn(cursor, TicketsTable.COLUMN_SEEN_DIAGRAMS_COUNT);
        long lastMessageTime = getLongColumn(cursor, TicketsTable.COLUMN_LAST_MESSAGE_TIME);
        long unreadMessageCount = getLongColumn(cursor, TicketsTable.COLUMN_UNREAD_MESSAGES_COUNT);
        // Lists are read with TypeTokens for concrete element types, so Gson yields Participant
        // and String elements rather than generic maps.
        List<Ticket.Participant> participateList = getObjectColumn(cursor, TicketsTable.COLUMN_PARTICIPANTS_LIST,
                new TypeToken<ArrayList<Ticket.Participant>>() {});
        List<String> possibleParticipantsList = getObjectColumn(cursor, TicketsTable.COLUMN_POSSIBLE_PARTICIPANTS_LIST,
                new TypeToken<ArrayList<String>>() {});
        String ticketTypeString = getStringColumn(cursor, TicketsTable.COLUMN_TICKET_TYPE);
        boolean isInBrainStorm = getBooleanColumn(cursor, TicketsTable.COLUMN_IS_IN_BRAINSTORM);
        boolean isDeviceUserTicket = getBooleanColumn(cursor, TicketsTable.COLUMN_IS_DEVICE_USER_TICKET);
        List<TicketTask> ticketTasks = getObjectColumn(cursor, TicketsTable.COLUMN_TICKET_TASKS, new TypeToken<List<TicketTask>>(){});
        long duration = getLongColumn(cursor, TicketsTable.COLUMN_DURATION);
        int proceduresCount = getIntColumn(cursor, TicketsTable.COLUMN_PROCEDURES_COUNT);
        List<String> deletedMessages = getObjectColumn(cursor, TicketsTable.COLUMN_DELETED_MESSAGES, new TypeToken<ArrayList<String>>(){});
        long deletedMessagesServerUpdateTime = getLongColumn(cursor, TicketsTable.COLUMN_DELETED_MESSAGES_SERVER_UPDATE_TIME);
        long deletedMessagesLocalUpdateTime = getLongColumn(cursor, TicketsTable.COLUMN_DELETED_MESSAGES_LOCAL_UPDATE_TIME);

        // Reads the sync flag that getContentValues writes only when true;
        // getContentValuesWithOfflineSyncReset and getContentValuesForUpdateTimeAndOfflineSync set
        // it explicitly.
        boolean isOfflineSyncRequired = getBooleanColumn(cursor, TicketsTable.COLUMN_IS_OFFLINE_SYNC_REQUIRED);

        // Arguments follow the constructor's parameter order, not the column order used in
        // getContentValues, so a new column needs a matching put, read and constructor slot.
        return new Ticket(talsaTraTicketId, roomId, eventsRoomId, isPrivateChannels, participateList, status,
                loadingStatus, creator, createdAt, assignedAt, closedAt, tokBoxCredentials, messageCount,
                seenMessageCount, diagramsCount, seenDiagramsCount, lastMessageTime, unreadMessageCount,
                possibleParticipantsList, ticketTypeString, isInBrainStorm, isDeviceUserTicket, ticketTasks,
                duration, proceduresCount, deletedMessages, deletedMessagesServerUpdateTime, deletedMessagesLocalUpdateTime,
                isOfflineSyncRequired);
    }

    /**
     * Holds only the procedures count, so an update with it touches no other column of the ticket
     * row.
     */
    public ContentValues getContentValuesForProceduresCountUpdate(Ticket entity) {
        ContentValues contentValues = new ContentValues();

        putInt(contentValues, TicketsTable.COLUMN_PROCEDURES_COUNT, entity.getProceduresCount());

        return contentValues;
    }

    /**
     * Starts from the full row and adds an explicit false for the sync flag, which
     * getContentValues never writes; because this put comes last it replaces any true already
     * there, so a ticket with a pending sync is stored as not pending.
     */
    public ContentValues getContentValuesWithOfflineSyncReset(Ticket entity) {
        ContentValues contentValues = getContentValues(entity);

        putBoolean(contentValues, TicketsTable.COLUMN_IS_OFFLINE_SYNC_REQUIRED, false);

        return contentValues;
    }

    /**
     * Marks a ticket for offline sync while recording its last message time; only these two
     * columns change.
     */
    public ContentValues getContentValuesForUpdateTimeAndOfflineSync(Ticket entity) {
        ContentValues contentValues = new ContentValues();

        putLong(contentValues, TicketsTable.COLUMN_LAST_MESSAGE_TIME, entity.getLastMessageTime());
        putBoolean(contentValues, TicketsTable.COLUMN_IS_OFFLINE_SYNC_REQUIRED, true);

        return contentValues;
    }

    /**
     * Extends the update-time-and-sync set with closing time and status, so an offline status
     * change updates four columns and leaves the ticket flagged for sync.
     */
    public ContentValues getContentValuesForOfflineTicketStatusChange(Ticket entity) {
        ContentValues contentValues = getContentValuesForUpdateTimeAndOfflineSync(entity);

        putLong(contentValues, TicketsTable.COLUMN_CLOSING_TIME, entity.getClosedAt());
        putEnum(contentValues, TicketsTable.COLUMN_STATUS, entity.getStatus());

        return contentValues;
    }
}
