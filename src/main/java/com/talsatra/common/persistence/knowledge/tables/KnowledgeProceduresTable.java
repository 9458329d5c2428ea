/*
 * Describes the procedures table. The static block gives the six column descriptors their
 * positions and collects them, in that order, into one array that getTableColumns returns
 * alongside the fixed table name.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeProceduresTable {

    private static TableColumn[] mTableColumns = null;

    private static final String ITEM_ID = "item_id";

    private static final String VERSION = "version";
    private static final String SIZE = "size";
    private static final String DELTA_TIME = "delta_time";
    private static final String VERSION_DESCRIPTION = "version_description";

    private static final String TEXT_TYPE = "TEXT";
    private static final String INT_TYPE= "INTEGER";

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx(ITEM_ID, INT_TYPE, true, true);
    public final static TableColumnWithIdx COLUMN_VERSION = new TableColumnWithIdx(VERSION, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_SIZE= new TableColumnWithIdx(SIZE, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_DELTA_TIME = new TableColumnWithIdx(DELTA_TIME, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_VERSION_DESCRIPTION= new TableColumnWithIdx(VERSION_DESCRIPTION, TEXT_TYPE);

    static {
        List<TableColumn> columns = new ArrayList();

        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        // Positions follow the order of the add calls, not the order of the declarations. Size
        // sits at index 2 and version at 3, so any code reading columns by index relies on this
        // order.
        columns.add(COLUMN_SIZE.setColumnIndex(2));
        columns.add(COLUMN_VERSION.setColumnIndex(3));
        columns.add(COLUMN_DELTA_TIME.setColumnIndex(4));
        columns.add(COLUMN_VERSION_DESCRIPTION.setColumnIndex(5));

        // The array is sized from the list, so adding a column takes only one more add call with
        // the next index.
        mTableColumns = columns.toArray(new TableColumn[columns.size()]);
    }

    /**
     * Returns the shared array itself, so a caller writing into it changes the columns every other
     * caller sees.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeProceduresTable";
    }

}
