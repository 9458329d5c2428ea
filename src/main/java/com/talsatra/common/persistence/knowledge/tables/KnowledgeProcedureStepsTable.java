/*
 * Defines the column layout of the procedure-steps table. The static block gives each of the four
 * column descriptors a fixed position and exposes them as one shared array, together with the
 * table name. The fields must be declared before the static block, because static initialization
 * runs in textual order.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;
import java.util.List;

public class KnowledgeProcedureStepsTable {

    /**
     * Stays null until the static block fills it. This declaration must stay above the block, or
     * its null initializer would run afterwards and overwrite the array.
     */
    private static TableColumn[] mTableColumns = null;

    private static final String ITEM_ID = "item_id";
    private static final String MANDATORY= "mandatory";
    private static final String CONDITIONAL ="conditional";
    private static final String INT_TYPE= "INTEGER";

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx(ITEM_ID, INT_TYPE, true, true);
    public final static TableColumnWithIdx COLUMN_MANDATORY = new TableColumnWithIdx(MANDATORY, INT_TYPE);
    public final static TableColumnWithIdx COLUMN_CONDITIONAL = new TableColumnWithIdx(CONDITIONAL, INT_TYPE);

    static {
        List<TableColumn> columns = new ArrayList();

        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_MANDATORY.setColumnIndex(2));
        columns.add(COLUMN_CONDITIONAL.setColumnIndex(3));

        mTableColumns = columns.toArray(new TableColumn[columns.size()]);
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeProcedureStepsTable";
    }
}
