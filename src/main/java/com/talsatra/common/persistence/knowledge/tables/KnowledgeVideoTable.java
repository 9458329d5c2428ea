/*
 * Describes the video table as six descriptors of mixed TEXT and INTEGER types. The static block
 * gives them positions 0 to 5 and exposes them as one array plus the table name. Other code
 * reaches the columns through the public constants, while the id column stays private.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeVideoTable {

    private static TableColumn[] mTableColumns = null;

    private static final String ITEM_ID = "item_id";
    private static final String URI = "uri";
    private static final String SIZE = "size";
    private static final String LOCATION = "location";
    private static final String TIME_TAKEN = "time_taken";

    private static final String TEXT_TYPE = "TEXT";
    private static final String INT_TYPE= "INTEGER";

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx(ITEM_ID, INT_TYPE, true, true);
    public final static TableColumnWithIdx COLUMN_URI = new TableColumnWithIdx(URI, TEXT_TYPE);
    public final static TableColumnWithIdx COLUMN_SIZE = new TableColumnWithIdx(SIZE, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_LOCATION = new TableColumnWithIdx(LOCATION, TEXT_TYPE);
    public final static TableColumnWithIdx COLUMN_TIME_TAKEN = new TableColumnWithIdx(TIME_TAKEN, INT_TYPE);

    static {
        List<TableColumn> columns = new ArrayList();

        // The index passed to each descriptor equals its slot in the resulting array. For example,
        // the sixth add, time_taken, gets index 5 and lands at mTableColumns[5].
        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_URI.setColumnIndex(2));
        columns.add(COLUMN_SIZE.setColumnIndex(3));
        columns.add(COLUMN_LOCATION.setColumnIndex(4));
        columns.add(COLUMN_TIME_TAKEN.setColumnIndex(5));

        mTableColumns = columns.toArray(new TableColumn[columns.size()]);
    }

    /**
     * Hands out the array built in the static block itself, not a copy, so changes to it are seen
     * by every caller.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeVideoTable";
    }

}
