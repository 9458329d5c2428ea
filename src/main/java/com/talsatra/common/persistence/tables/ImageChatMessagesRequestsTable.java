/*
 * Describes the ImageChatMessagesRequests table of five columns, and returns its name and column
 * array from static getters.
 */
package com.talsatra.common.persistence.tables;

import com.talsatra.common.persistence.TableColumn;

/**
 *  keeps the chat messages images requests data
 */
public class ImageChatMessagesRequestsTable {

    public static TableColumn COLUMN_ID = new TableColumn("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    /**
     * Declared with the same type and flags as the qb_message_id column of ChatMessagesTable.
     */
    public static TableColumn COLUMN_QB_MESSAGE_ID = new TableColumn("qb_message_id", "TEXT", true, false);
    public static final TableColumn COLUMN_IMAGE_PATH = new TableColumn("image_path", "TEXT");
    public static final TableColumn COLUMN_ANNOTATION_PATH = new TableColumn("annotation_path", "TEXT");
    public static final TableColumn COLUMN_IS_COPY = new TableColumn("is_copy", "INTEGER");

    /**
     * Built from the field references once at class initialization, so this array order defines
     * the column positions.
     */
    private static TableColumn[] mTableColumns = new TableColumn[]{
            COLUMN_ID,
            COLUMN_QB_MESSAGE_ID,
            COLUMN_IMAGE_PATH,
            COLUMN_ANNOTATION_PATH,
            COLUMN_IS_COPY
    };

    public static String getTableName() {
        return "ImageChatMessagesRequests";
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }
}
