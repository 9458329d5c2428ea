/*
 * Schema for KnowledgeAudioTable: item_id, uri, size, location and time taken, each column tagged
 * with the index it holds in the column array.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeAudioTable {

    private final static String ITEM_ID = "item_id";
    private final static String URI = "uri";
    private final static String SIZE = "size";
    private final static String LOCATION = "location";
    private final static String TIME_TAKEN = "time_taken";

    private final static String TEXT_TYPE = "TEXT";
    private final static String INT_TYPE = "INTEGER";

    /**
     * Private, unlike the other columns, so outside code reaches _id only through getTableColumns.
     */
    private final static TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx(ITEM_ID, INT_TYPE, true, true);
    public final static TableColumnWithIdx COLUMN_URI = new TableColumnWithIdx(URI, TEXT_TYPE);
    public final static TableColumnWithIdx COLUMN_SIZE = new TableColumnWithIdx(SIZE, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_LOCATION = new TableColumnWithIdx(LOCATION, TEXT_TYPE);
    public final static TableColumnWithIdx COLUMN_TIME_TAKEN = new TableColumnWithIdx(TIME_TAKEN, INT_TYPE);

    private static TableColumn[] mTableColumns;

    static {
        // Executes after the field initializers above, in text order, so every column already
        // exists. Indices 0 to 5 follow the order of adding, keeping each index equal to the
        // column's array position; a new column goes at the end with index 6.
        ArrayList<TableColumn> tableColumns = new ArrayList<>();
        tableColumns.add(COLUMN_ID.setColumnIndex(0));
        tableColumns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        tableColumns.add(COLUMN_URI.setColumnIndex(2));
        tableColumns.add(COLUMN_SIZE.setColumnIndex(3));
        tableColumns.add(COLUMN_LOCATION.setColumnIndex(4));
        tableColumns.add(COLUMN_TIME_TAKEN.setColumnIndex(5));
        mTableColumns = tableColumns.toArray(new TableColumn[tableColumns.size()]);
    }

    /**
     * Same array on every call, not a copy.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeAudioTable";
    }
}
