/*
 * Declares the schema of the Tickets table as static TableColumn descriptors, each pairing a
 * column name with its SQLite type declaration and, for some, extra constructor arguments. The
 * fields name the columns for code that reads and writes rows. getTableColumns and getTableName
 * hand the full column list and the table name to whatever builds or queries the table. The fields
 * and the list must stay in step: a column declared as a field but left out of mTableColumns is
 * not part of the list the getters expose.
 */
package com.talsatra.common.persistence.tables;

import com.talsatra.common.persistence.TableColumn;

public class TicketsTable {

    /**
     * AUTOINCREMENT on an INTEGER PRIMARY KEY makes SQLite assign ascending row ids that are not
     * reused after a row is deleted, so _id is a local key kept apart from the fb_ticket_id value.
     */
    public static TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static TableColumn COLUMN_FB_TICKET_ID = new TableColumn("fb_ticket_id", "TEXT", true, false);
    public static TableColumn COLUMN_CREATOR = new TableColumn("creator", "TEXT");
    public static TableColumn COLUMN_QB_DIALOG_ID = new TableColumn("qb_dialog_id", "TEXT");
    public static TableColumn COLUMN_QB_EVENT_ROOM_DIALOG_ID = new TableColumn("event_room_dialog_id", "TEXT");
    /**
     * SQLite has no boolean type, so flag columns such as this one and the is_* columns below are
     * declared INTEGER.
     */
    public static TableColumn COLUMN_IS_PRIVATE_CHANNELS = new TableColumn("is_private_channels", "INTEGER");
    public static TableColumn COLUMN_STATUS = new TableColumn("status", "TEXT");
    public static TableColumn COLUMN_LOADING_STATUS = new TableColumn("loading_status", "TEXT");
    public static TableColumn COLUMN_CREATION_TIME = new TableColumn("creation_time", "INTEGER");
    public static TableColumn COLUMN_ASSIGNING_TIME = new TableColumn("assigning_time", "INTEGER");
    public static TableColumn COLUMN_CLOSING_TIME = new TableColumn("closing_time", "INTEGER");
    public static TableColumn COLUMN_PARTICIPANTS_LIST = new TableColumn("participants_list", "TEXT");
    public static TableColumn COLUMN_TOK_BOX_CREDENTIALS = new TableColumn("tok_box_credentials", "TEXT");
    public static TableColumn COLUMN_MESSAGE_COUNT = new TableColumn("message_count", "INTEGER");
    public static TableColumn COLUMN_SEEN_MESSAGE_COUNT = new TableColumn("seen_message_count", "INTEGER");
    public static TableColumn COLUMN_DIAGRAMS_COUNT = new TableColumn("diagrams_count", "INTEGER");
    public static TableColumn COLUMN_SEEN_DIAGRAMS_COUNT = new TableColumn("seen_diagrams_count", "INTEGER");
    public static TableColumn COLUMN_LAST_MESSAGE_TIME = new TableColumn("last_message_time", "INTEGER");
    public static TableColumn COLUMN_UNREAD_MESSAGES_COUNT = new TableColumn("unread_message_count", "INTEGER");
    public static TableColumn COLUMN_POSSIBLE_PARTICIPANTS_LIST = new TableColumn("possible_participants", "TEXT");
    public static TableColumn COLUMN_TICKET_TYPE = new TableColumn("ticket_type", "TEXT");
    /**
     * This column and the two others built with five arguments (is_device_user_ticket,
     * procedures_count) pass "0" as their last argument, which the shorter constructor calls do
     * not supply.
     */
    public static TableColumn COLUMN_IS_IN_BRAINSTORM = new TableColumn("is_in_brainstorm", "INTEGER", false, false, "0");
    public static TableColumn COLUMN_IS_DEVICE_USER_TICKET = new TableColumn("is_device_user_ticket", "INTEGER", false, false, "0");
    public static TableColumn COLUMN_TICKET_TASKS = new TableColumn("ticket_tasks", "TEXT");
    public static TableColumn COLUMN_DURATION = new TableColumn("duration_time", "INTEGER");
    public static TableColumn COLUMN_PROCEDURES_COUNT = new TableColumn("procedures_count", "INTEGER", false, false, "0");
    public static TableColumn COLUMN_DELETED_MESSAGES = new TableColumn("deleted_messages", "TEXT");
    public static TableColumn COLUMN_DELETED_MESSAGES_SERVER_UPDATE_TIME = new TableColumn("deleted_messages_server_update_time", "INTEGER");
    public static TableColumn COLUMN_DELETED_MESSAGES_LOCAL_UPDATE_TIME = new TableColumn("deleted_messages_local_update_time", "INTEGER");
    public static TableColumn COLUMN_IS_OFFLINE_SYNC_REQUIRED = new TableColumn("is_offline_sync_required", "INTEGER", false, false);

    /**
     * Entries here follow a different order from the field declarations: fb_ticket_id comes after
     * is_private_channels, and closing_time comes before assigning_time. getTableColumns returns
     * them in this order. Each of the 30 declared columns appears once.
     */
    private static TableColumn[] mTableColumns = {
            COLUMN_ID, COLUMN_CREATOR, COLUMN_QB_DIALOG_ID, COLUMN_QB_EVENT_ROOM_DIALOG_ID,
            COLUMN_IS_PRIVATE_CHANNELS, COLUMN_FB_TICKET_ID,  COLUMN_STATUS, COLUMN_LOADING_STATUS,
            COLUMN_CREATION_TIME, COLUMN_CLOSING_TIME, COLUMN_ASSIGNING_TIME, COLUMN_PARTICIPANTS_LIST,
            COLUMN_TOK_BOX_CREDENTIALS, COLUMN_MESSAGE_COUNT, COLUMN_SEEN_MESSAGE_COUNT, COLUMN_DIAGRAMS_COUNT,
            COLUMN_SEEN_DIAGRAMS_COUNT, COLUMN_LAST_MESSAGE_TIME, COLUMN_UNREAD_MESSAGES_COUNT,
            COLUMN_POSSIBLE_PARTICIPANTS_LIST, COLUMN_TICKET_TYPE, COLUMN_IS_IN_BRAINSTORM,
            COLUMN_IS_DEVICE_USER_TICKET, COLUMN_TICKET_TASKS, COLUMN_DURATION, COLUMN_PROCEDURES_COUNT,
            COLUMN_DELETED_MESSAGES, COLUMN_DELETED_MESSAGES_SERVER_UPDATE_TIME,
            COLUMN_DELETED_MESSAGES_LOCAL_UPDATE_TIME, COLUMN_IS_OFFLINE_SYNC_REQUIRED
    };

    /**
     * Returns the shared array itself rather than a copy, so a caller that writes into it changes
     * the column list for every later caller.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "Tickets";
    }

}
