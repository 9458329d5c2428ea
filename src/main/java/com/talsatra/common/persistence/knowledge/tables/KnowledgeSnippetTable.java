/*
 * Describes the snippet table as four column descriptors with fixed positions. The static block
 * builds them once into the array that getTableColumns hands out along with the table name.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeSnippetTable {

    private static TableColumn[] mTableColumns = null;

    private static final String ITEM_ID = "item_id";
    private static final String DELTA_TIME = "delta_time";
    private static final String SIZE = "size";

    private static final String INT_TYPE= "INTEGER";

    /**
     * The auto-increment primary key takes position 0 and item_id takes 1. The two remaining
     * integer columns follow in the order they are added below.
     */
    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx(ITEM_ID, INT_TYPE, true, true);
    public final static TableColumnWithIdx COLUMN_DELTA_TIME = new TableColumnWithIdx(DELTA_TIME, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_SIZE = new TableColumnWithIdx(SIZE, INT_TYPE);

    static {
        List<TableColumn> columns = new ArrayList();

        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_DELTA_TIME.setColumnIndex(2));
        columns.add(COLUMN_SIZE.setColumnIndex(3));

        mTableColumns = columns.toArray(new TableColumn[columns.size()]);
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        // The table name is a literal that matches the class name, so renaming the class does not
        // change it.
        return "KnowledgeSnippetTable";
    }

}
