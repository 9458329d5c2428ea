/*
 * Defines a three-column table with an autoincrement _id, item_id and references_count. Class
 * initialization runs the static block, which indexes the columns 0 to 2 and stores them in the
 * array that getTableColumns returns.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeEntitiesProcedureReferencesTable {

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx("item_id", "INTEGER", true, true);
    public static final TableColumnWithIdx COLUMN_REFERENCES_COUNT = new TableColumnWithIdx("references_count", "INTEGER");

    private static final String INT_TYPE = "INTEGER";
    private static final String ITEM_ID = "item_id";
    private static final String REFERENCES_COUNT = "references_count";

    private static TableColumn[] mTableColumns = {};

    static {
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_REFERENCES_COUNT.setColumnIndex(2));

        // The starting array is empty, so the result has exactly three slots, one per column.
        mTableColumns = columns.toArray(new TableColumn[mTableColumns.length + columns.size()]);
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    /**
     * This literal differs from the class name, so code naming the table must use this value
     * rather than the class name.
     */
    public static String getTableName() {
        return "KnowledgeProcedureReferencesTable";
    }

}
