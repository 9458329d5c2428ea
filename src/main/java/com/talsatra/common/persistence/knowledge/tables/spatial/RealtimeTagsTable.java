/*
 * Declares the RealTimeTagsTable schema as thirteen indexed column descriptors, from the
 * autoincrement _id through state, and exposes its name and ordered column array through two
 * static getters. The static block stamps each descriptor with its position before building the
 * array, so each index matches its array slot. item_id and external_id are the only columns built
 * with the two extra true flags.
 */
package com.talsatra.common.persistence.knowledge.tables.spatial;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;
import java.util.List;

public class RealtimeTagsTable {

    /**
     * Unlike the other descriptors this one is private, so outside code reaches _id only as
     * getTableColumns()[0].
     */
    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx("item_id", "INTEGER", true, true);
    public static final TableColumnWithIdx COLUMN_EXTERNAL_ID = new TableColumnWithIdx("external_id", "TEXT", true, true);
    public static final TableColumnWithIdx COLUMN_TOPIC = new TableColumnWithIdx("topic", "TEXT");
    public static final TableColumnWithIdx COLUMN_TYPE = new TableColumnWithIdx("type", "TEXT");
    public static final TableColumnWithIdx COLUMN_NAME = new TableColumnWithIdx("name", "TEXT");
    public static final TableColumnWithIdx COLUMN_DESCRIPTION = new TableColumnWithIdx("description", "TEXT");
    public static final TableColumnWithIdx COLUMN_ATTRIBUTES = new TableColumnWithIdx("attributes", "TEXT");
    /**
     * Stored as INTEGER, while tag_time below is declared TEXT, so the two time columns use
     * different storage types.
     */
    public static final TableColumnWithIdx COLUMN_UPDATE_TIME = new TableColumnWithIdx("update_time", "INTEGER");
    public static final TableColumnWithIdx COLUMN_TAG_TIME = new TableColumnWithIdx("tag_time", "TEXT");
    public static final TableColumnWithIdx COLUMN_VALUE = new TableColumnWithIdx("value", "TEXT");
    public static final TableColumnWithIdx COLUMN_UNITS = new TableColumnWithIdx("units", "TEXT");
    public static final TableColumnWithIdx COLUMN_STATE = new TableColumnWithIdx("state", "TEXT");

    private static final String ITEM_ID = "item_id";
    private static final String EXTERNAL_ID = "external_id";
    private static final String TOPIC = "topic";
    private static final String TYPE = "type";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String ATTRIBUTES = "attributes";
    private static final String UPDATE_TIME = "update_time";
    private static final String TAG_TIME = "tag_time";
    private static final String VALUE = "value";
    private static final String UNITS = "units";
    private static final String STATE = "state";

    private static final String INT_TYPE = "INTEGER";
    private static final String TEXT_TYPE = "TEXT";

    /**
     * Empty until the static block replaces it. That block must stay after every column field so
     * that none of them is still null when it runs.
     */
    private static TableColumn[] mTableColumns = new TableColumn[]{};

    static {
        // Each setColumnIndex value equals the list position. For example, update_time at index 8
        // is the ninth element. A new column belongs at the end with index 13 so that existing
        // positions keep their meaning.
        List<TableColumn> tableColumns = new ArrayList<>();
        tableColumns.add(COLUMN_ID.setColumnIndex(0));
        tableColumns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        tableColumns.add(COLUMN_EXTERNAL_ID.setColumnIndex(2));
        tableColumns.add(COLUMN_TOPIC.setColumnIndex(3));
        tableColumns.add(COLUMN_TYPE.setColumnIndex(4));
        tableColumns.add(COLUMN_NAME.setColumnIndex(5));
        tableColumns.add(COLUMN_DESCRIPTION.setColumnIndex(6));
        tableColumns.add(COLUMN_ATTRIBUTES.setColumnIndex(7));
        tableColumns.add(COLUMN_UPDATE_TIME.setColumnIndex(8));
        tableColumns.add(COLUMN_TAG_TIME.setColumnIndex(9));
        tableColumns.add(COLUMN_VALUE.setColumnIndex(10));
        tableColumns.add(COLUMN_UNITS.setColumnIndex(11));
        tableColumns.add(COLUMN_STATE.setColumnIndex(12));
        mTableColumns = tableColumns.toArray(new TableColumn[tableColumns.size()]);
    }

    /**
     * The name differs in case from the class name (RealTime, not Realtime) and ends in Table, so
     * searches for the table should use this exact string.
     */
    public static String getTableName() {
        return "RealTimeTagsTable";
    }

    /**
     * Returns the same array instance on every call, not a copy, so callers must not write into
     * it.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

}
