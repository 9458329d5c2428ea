/*
 * Describes the KnowledgeImageTable schema: a key, item_id, uri, size, annotationData, sub_type,
 * location and time_taken. The static block runs once at class initialization. It indexes the
 * eight columns 0 to 7 in the order the fields are declared and keeps them in the array that
 * getTableColumns returns, while getTableName supplies the table name.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeImageTable {

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx("item_id", "INTEGER", true, true);
    public static final TableColumnWithIdx COLUMN_URI = new TableColumnWithIdx("uri", "TEXT");
    public static final TableColumnWithIdx COLUMN_SIZE = new TableColumnWithIdx("size", "INTEGER");
    public static final TableColumnWithIdx COLUMN_ANNOTATION_DATA = new TableColumnWithIdx("annotationData", "TEXT");
    public static final TableColumnWithIdx COLUMN_SUB_TYPE = new TableColumnWithIdx("sub_type", "TEXT");
    public static final TableColumnWithIdx COLUMN_LOCATION = new TableColumnWithIdx("location", "TEXT");
    public static final TableColumnWithIdx COLUMN_TIME_TAKEN = new TableColumnWithIdx("time_taken", "INTEGER");

    /**
     * These constants are separate literals, not taken from the column objects above, so renaming
     * a column does not update them.
     */
    private static final String TEXT_TYPE = "TEXT";
    private static final String INT_TYPE = "INTEGER";
    private static final String ITEM_ID = "item_id";
    private static final String URI = "uri";
    private static final String SIZE = "size";
    private static final String ANNOTATION_DATA = "annotationData";
    private static final String SUB_TYPE = "sub_type";
    private static final String LOCATION = "location";
    private static final String TIME_TAKEN = "time_taken";


    private static TableColumn[] mTableColumns = {};

    static {
        // Here the add order matches the field order, so index 0 is the key and index 7 is
        // time_taken.
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_URI.setColumnIndex(2));
        columns.add(COLUMN_SIZE.setColumnIndex(3));
        columns.add(COLUMN_ANNOTATION_DATA.setColumnIndex(4));
        columns.add(COLUMN_SUB_TYPE.setColumnIndex(5));
        columns.add(COLUMN_LOCATION.setColumnIndex(6));
        columns.add(COLUMN_TIME_TAKEN.setColumnIndex(7));

        // Because mTableColumns.length is 0 at this point, the array holds exactly eight slots,
        // one per column.
        mTableColumns = columns.toArray(new TableColumn[mTableColumns.length + columns.size()]);
    }

    /**
     * Returns the same array on each call, so a write into it is seen by every later caller.
     */
    public static TableColumn[] getTableColumns(){
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeImageTable";
    }
}
