/*
 * Defines the KnowledgeDocumentTable schema as five column objects: an autoincrement key, item_id,
 * uri, size and sub_type. The static block runs once at class initialization, sets indices 0 to 4
 * in add order and stores the columns in the array that getTableColumns returns.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeDocumentTable {

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx("item_id", "INTEGER", true, true);
    public static final TableColumnWithIdx COLUMN_URI = new TableColumnWithIdx("uri", "TEXT");
    public static final TableColumnWithIdx COLUMN_SIZE = new TableColumnWithIdx("size", "INTEGER");
    public static final TableColumnWithIdx COLUMN_SUB_TYPE = new TableColumnWithIdx("sub_type", "TEXT");

    /**
     * These constants are separate literals, not read from the column objects, so a rename in one
     * place does not follow to the other.
     */
    private static final String TEXT_TYPE = "TEXT";
    private static final String INT_TYPE = "INTEGER";
    private static final String ITEM_ID = "item_id";
    private static final String URI = "uri";
    private static final String SIZE = "size";
    private static final String SUB_TYPE = "sub_type";


    private static TableColumn[] mTableColumns = {};

    static {
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_URI.setColumnIndex(2));
        columns.add(COLUMN_SIZE.setColumnIndex(3));
        columns.add(COLUMN_SUB_TYPE.setColumnIndex(4));

        // mTableColumns.length is still 0 here, so the array has exactly five slots and is filled
        // completely.
        mTableColumns = columns.toArray(new TableColumn[mTableColumns.length + columns.size()]);
    }

    public static TableColumn[] getTableColumns(){
        return mTableColumns;
    }

    public static String getTableName() {
        // The name is a literal, independent of the class name even though the two match.
        return "KnowledgeDocumentTable";
    }

}
