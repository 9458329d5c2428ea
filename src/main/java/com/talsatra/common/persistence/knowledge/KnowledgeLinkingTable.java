/*
 * Schema for a table pairing an item_id with a linked_item_id, each column tagged with its
 * position in the column array.
 */
package com.talsatra.common.persistence.knowledge;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeLinkingTable {

    private final static String INT_TYPE = "INTEGER";

    private final static String ITEM_ID = "item_id";
    private final static String LINKED_ITEM_ID = "linked_item_id";

    public final static TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx(ITEM_ID, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_LINKED_ITEM_ID = new TableColumnWithIdx(LINKED_ITEM_ID, INT_TYPE);

    private static TableColumn[] mTableColumns;

    static {
        // Runs after the column fields above, since static initializers execute in text order;
        // placed above them it would see null columns. Each index passed to setColumnIndex equals
        // the column's position in the resulting array, 0 to 2, so a new column must take the next
        // index.
        ArrayList<TableColumn> tableColumns = new ArrayList<>();
        tableColumns.add(COLUMN_ID.setColumnIndex(0));
        tableColumns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        tableColumns.add(COLUMN_LINKED_ITEM_ID.setColumnIndex(2));
        mTableColumns = tableColumns.toArray(new TableColumn[tableColumns.size()]);
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeLinkingTable";
    }
}
