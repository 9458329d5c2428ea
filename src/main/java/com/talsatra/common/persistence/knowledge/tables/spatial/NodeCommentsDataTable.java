/*
 * Describes the NodeCommentsData table as five indexed column descriptors, and exposes the table
 * name and the ordered column array through two static getters.
 */
package com.talsatra.common.persistence.knowledge.tables.spatial;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;
import java.util.List;

public class NodeCommentsDataTable {

    public static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumnWithIdx COLUMN_NODE_UUID = new TableColumnWithIdx("node_uuid", "TEXT", true, true);
    public static final TableColumnWithIdx COLUMN_CHAT_ROOM_ID = new TableColumnWithIdx("chat_room_id", "TEXT");
    public static final TableColumnWithIdx COLUMN_COMMENTS_OBJECT_ID = new TableColumnWithIdx("comments_object_id", "INTEGER");
    public static final TableColumnWithIdx COLUMN_PARTICIPANTS_LIST = new TableColumnWithIdx("participants_list", "TEXT");

    private static final String NODE_UUID = "node_uuid";
    private static final String CHAT_ROOM_ID = "chat_room_id";
    private static final String COMMENTS_OBJECT_ID = "comments_object_id";
    private static final String PARTICIPANTS_LIST = "participants_list";

    private static final String INT_TYPE = "INTEGER";
    private static final String TEXT_TYPE = "TEXT";

    /**
     * Starts as an empty array. The static block below replaces it once, and that block runs after
     * every column field above has been built, because static initializers run in textual order.
     */
    private static TableColumn[] mTableColumns = new TableColumn[]{};

    static {
        // Each setColumnIndex value equals the column's position in the list. For example,
        // participants_list is index 4 and the fifth array entry. A new column must be appended
        // with the next index so that existing positions keep their meaning.
        List<TableColumn> tableColumns = new ArrayList<>();
        tableColumns.add(COLUMN_ID.setColumnIndex(0));
        tableColumns.add(COLUMN_NODE_UUID.setColumnIndex(1));
        tableColumns.add(COLUMN_CHAT_ROOM_ID.setColumnIndex(2));
        tableColumns.add(COLUMN_COMMENTS_OBJECT_ID.setColumnIndex(3));
        tableColumns.add(COLUMN_PARTICIPANTS_LIST.setColumnIndex(4));
        mTableColumns = tableColumns.toArray(new TableColumn[tableColumns.size()]);
    }

    public static String getTableName() {
        return "NodeCommentsData";
    }

    /**
     * Returns the shared array itself rather than a copy, so any write into it changes what every
     * other caller sees.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

}
