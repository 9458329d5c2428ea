/*
 * Collects new column values for one row of the tickets table, identified by the ticket id passed
 * to the constructor together with its key column. Each setter records one value under a tickets
 * table column name through the inherited put. The stored values keep the Java type of the
 * setter's parameter: strings, longs, ints or booleans.
 */
package com.talsatra.common.persistence.tables.ticket;

import com.talsatra.common.persistence.AbsUpdateValuesBuilder;
import com.talsatra.common.persistence.tables.TicketsTable;

public class TicketUpdateValuesBuilder extends AbsUpdateValuesBuilder
{
    public TicketUpdateValuesBuilder(String fbTicketId)
    {
        // The id is paired with the key column object rather than its name, unlike the setters
        // below.
        super(TicketsTable.COLUMN_FB_TICKET_ID, fbTicketId);
    }

    public void setCreator(String creator)
    {
        put(TicketsTable.COLUMN_CREATOR.COLUMN_NAME, creator);
    }

    /**
     * The chat room id is stored in the QB dialog id column, so the setter name and the column
     * name differ.
     */
    public void setChatRoomId(String chatRoomId)
    {
        put(TicketsTable.COLUMN_QB_DIALOG_ID.COLUMN_NAME, chatRoomId);
    }

    /**
     * Likewise the event room id goes to the QB event room dialog id column.
     */
    public void setEventRoomId(String eventRoomId)
    {
        put(TicketsTable.COLUMN_QB_EVENT_ROOM_DIALOG_ID.COLUMN_NAME, eventRoomId);
    }

    /**
     * Booleans and ints are handed to put with their own Java types; how they become stored values
     * is left to the base class.
     */
    public void setIsPrivateChannels(boolean isPrivateChannels)
    {
        put(TicketsTable.COLUMN_IS_PRIVATE_CHANNELS.COLUMN_NAME, isPrivateChannels);
    }

    public void setStatus(String status)
    {
        put(TicketsTable.COLUMN_STATUS.COLUMN_NAME, status);
    }

    public void setCreationTime(long creationTime)
    {
        put(TicketsTable.COLUMN_CREATION_TIME.COLUMN_NAME, creationTime);
    }

    public void setAssigningTime(long assigningTime)
    {
        put(TicketsTable.COLUMN_ASSIGNING_TIME.COLUMN_NAME, assigningTime);
    }

    public void setClosingTime(long closingTime)
    {
        put(TicketsTable.COLUMN_CLOSING_TIME.COLUMN_NAME, closingTime);
    }

    /**
     * The participants list is taken as one string, so any list must already be encoded by the
     * caller.
     */
    public void setParticipantsList(String participantsList)
    {
        put(TicketsTable.COLUMN_PARTICIPANTS_LIST.COLUMN_NAME, participantsList);
    }

    public void setTokBoxCredentials(String tokBoxCredentials)
    {
        put(TicketsTable.COLUMN_TOK_BOX_CREDENTIALS.COLUMN_NAME, tokBoxCredentials);
    }

    /**
     * Written to the last message time column, whose name drops the word sent.
     */
    public void setLastSentMessageTime(long lastSentMessageTime)
    {
        put(TicketsTable.COLUMN_LAST_MESSAGE_TIME.COLUMN_NAME, lastSentMessageTime);
    }

    public void setUnreadMessageCount(int unreadMessageCount)
    {
        put(TicketsTable.COLUMN_UNREAD_MESSAGES_COUNT.COLUMN_NAME, unreadMessageCount);
    }

    public void setLoadingStatus(String loadingStatus)
    {
        put(TicketsTable.COLUMN_LOADING_STATUS.COLUMN_NAME, loadingStatus);
    }

    public void setPossibleParticipantsList(String possibleParticipantsList)
    {
        put(TicketsTable.COLUMN_POSSIBLE_PARTICIPANTS_LIST.COLUMN_NAME, possibleParticipantsList);
    }

    public void setTicketType(String ticketType)
    {
        put(TicketsTable.COLUMN_TICKET_TYPE.COLUMN_NAME, ticketType);
    }

    public void setIsInBrainStorm(boolean isInBrainStorm)
    {
        put(TicketsTable.COLUMN_IS_IN_BRAINSTORM.COLUMN_NAME, isInBrainStorm);
    }

    public void setIsDeviceUserTicket(boolean isDeviceUserTicket)
    {
        put(TicketsTable.COLUMN_IS_DEVICE_USER_TICKET.COLUMN_NAME, isDeviceUserTicket);
    }

    public void setProceduresCount(int proceduresCount)
    {
        put(TicketsTable.COLUMN_PROCEDURES_COUNT.COLUMN_NAME, proceduresCount);
    }

    /**
     * The duration goes to the plain duration column.
     */
    public void setTicketDuration(long ticketDuration)
    {
        put(TicketsTable.COLUMN_DURATION.COLUMN_NAME, ticketDuration);
    }

    public void setDeletedMessages(String deletedMessages)
    {
        put(TicketsTable.COLUMN_DELETED_MESSAGES.COLUMN_NAME, deletedMessages);
    }

    /**
     * Two separate columns track when the deleted messages list changed on the server and locally;
     * each of these setters writes only its own column.
     */
    public void setDeletedMessagesServerUpdateTime(long deletedMessagesServerUpdateTime)
    {
        put(TicketsTable.COLUMN_DELETED_MESSAGES_SERVER_UPDATE_TIME.COLUMN_NAME, deletedMessagesServerUpdateTime);
    }

    public void setDeletedMessagesLocalUpdateTime(long deletedMessagesLocalUpdateTime)
    {
        put(TicketsTable.COLUMN_DELETED_MESSAGES_LOCAL_UPDATE_TIME.COLUMN_NAME, deletedMessagesLocalUpdateTime);
    }
}
