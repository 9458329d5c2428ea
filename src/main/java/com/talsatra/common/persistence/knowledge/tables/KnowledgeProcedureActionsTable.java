/*
 * Defines the KnowledgeProcedureActionsTable schema: a key, item_id, action_type, and columns for
 * text input type, a multi-select flag and an options list. The first three are TableColumnWithIdx
 * objects and get indices 0 to 2 from the static block. The last three are plain TableColumn
 * objects added with no index call, yet they still fill array slots 3 to 5 by add order.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeProcedureActionsTable {

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx("item_id", "INTEGER", true, true);
    public static final TableColumnWithIdx COLUMN_ACTION_TYPE = new TableColumnWithIdx("action_type", "TEXT");
    /**
     * These three columns are plain TableColumn, not TableColumnWithIdx, so the static block calls
     * no setColumnIndex on them.
     */
    public static final TableColumn COLUMN_TEXT_INPUT_TYPE = new TableColumn("text_input_type", "TEXT");
    public static final TableColumn COLUMN_OPTION_MULTI_SELECT_FLAG = new TableColumn("option_multi_select_flag", "INTEGER");
    public static final TableColumn COLUMN_OPTIONS_LIST = new TableColumn("select_options_list", "TEXT");

    private static final String TEXT_TYPE = "TEXT";
    private static final String INT_TYPE = "INTEGER";
    private static final String ITEM_ID = "item_id";
    private static final String ACTION_TYPE = "action_type";
    private static final String TEXT_INPUT_TYPE = "text_input_type";
    private static final String OPTION_MULTI_SELECT_FLAG = "option_multi_select_flag";
    private static final String SELECT_OPTIONS_LIST = "select_options_list";


    private static TableColumn[] mTableColumns = {};

    static {
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_ACTION_TYPE.setColumnIndex(2));
        // These columns are added as they are, so their positions 3 to 5 in the returned array
        // come only from this add order.
        columns.add(COLUMN_TEXT_INPUT_TYPE);
        columns.add(COLUMN_OPTION_MULTI_SELECT_FLAG);
        columns.add(COLUMN_OPTIONS_LIST);

        // The array starts empty, so the result has exactly six slots.
        mTableColumns = columns.toArray(new TableColumn[mTableColumns.length + columns.size()]);
    }

    /**
     * Returns the shared array itself rather than a copy.
     */
    public static TableColumn[] getTableColumns(){
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeProcedureActionsTable";
    }

}
