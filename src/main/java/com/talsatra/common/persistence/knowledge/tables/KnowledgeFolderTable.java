/*
 * Describes the KnowledgeFolder table: a key, item_id, per-kind count columns, a size column and
 * two delta-time columns. The static block runs once when the class initializes, assigns each
 * column object its index and gathers the columns into the array that getTableColumns returns.
 * Indices follow the add order in the block, not the order of the fields. The block is therefore
 * the one place that fixes column positions.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeFolderTable {

    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public static final TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx("item_id", "INTEGER", true, true);
    public static final TableColumnWithIdx COLUMN_COUNT_FOLDERS = new TableColumnWithIdx("count_folders", "INTEGER");
    public static final TableColumnWithIdx COLUMN_COUNT_VIDEOS = new TableColumnWithIdx("count_videos", "INTEGER");
    public static final TableColumnWithIdx COLUMN_COUNT_SNIPPETS = new TableColumnWithIdx("count_snippets", "INTEGER");
    public static final TableColumnWithIdx COLUMN_COUNT_DOCUMENTS = new TableColumnWithIdx("count_documents", "INTEGER");
    public static final TableColumnWithIdx COLUMN_COUNT_DATAPULSES = new TableColumnWithIdx("count_datapulses", "INTEGER");
    public static final TableColumnWithIdx COLUMN_COUNT_AUDIO = new TableColumnWithIdx("count_audio", "INTEGER");
    public static final TableColumnWithIdx COLUMN_COUNT_IMAGES = new TableColumnWithIdx("count_images", "INTEGER");
    /**
     * COLUMN_DELTA_TIME stores delta_time, while COLUMN_DELTA_TIME_FOR_CONTAINERS below stores
     * delta_time_for_snippets. Field names and column names differ, so refer to the field rather
     * than inferring it from the column text.
     */
    public static final TableColumnWithIdx COLUMN_DELTA_TIME = new TableColumnWithIdx("delta_time", "INTEGER");
    public static final TableColumnWithIdx COLUMN_COUNT_PROCEDURES = new TableColumnWithIdx("count_procedures", "INTEGER");
    public static final TableColumnWithIdx COLUMN_SIZE = new TableColumnWithIdx("size", "INTEGER");
    /**
     * This field is declared after size and count_procedures but gets index 10, ahead of both, so
     * size ends up at 12, the last slot.
     */
    public static final TableColumnWithIdx COLUMN_DELTA_TIME_FOR_CONTAINERS = new TableColumnWithIdx("delta_time_for_snippets", "INTEGER");



    /**
     * These constants are literals apart from the column objects, so they do not track a rename of
     * those objects.
     */
    private static final String INT_TYPE = "INTEGER";
    private static final String ITEM_ID = "item_id";
    private static final String COUNT_FOLDERS = "count_folders";
    private static final String COUNT_VIDEOS = "count_videos";
    private static final String COUNT_SNIPPETS = "count_snippets";
    private static final String COUNT_DOCUMENTS = "count_documents";
    private static final String COUNT_DATAPULSES = "count_datapulses";
    private static final String COUNT_AUDIO = "count_audio";
    private static final String COUNT_IMAGES = "count_images";
    private static final String DELTA_TIME = "delta_time";
    private static final String SIZE = "size";
    private static final String DELTA_TIME_FOR_CONTAINERS = "delta_time_for_snippets";
    private static final String COUNT_PROCEDURES = "count_procedures";

    private static TableColumn[] mTableColumns = {};

    static {
        // Thirteen columns are added with indices 0 to 12, and each add lands at the same slot as
        // its index.
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_COUNT_FOLDERS.setColumnIndex(2));
        columns.add(COLUMN_COUNT_VIDEOS.setColumnIndex(3));
        columns.add(COLUMN_COUNT_SNIPPETS.setColumnIndex(4));
        columns.add(COLUMN_COUNT_DOCUMENTS.setColumnIndex(5));
        columns.add(COLUMN_COUNT_DATAPULSES.setColumnIndex(6));
        columns.add(COLUMN_COUNT_AUDIO.setColumnIndex(7));
        columns.add(COLUMN_COUNT_IMAGES.setColumnIndex(8));
        columns.add(COLUMN_DELTA_TIME.setColumnIndex(9));
        // The literal index and the add position must agree. Inserting a column before this line
        // means renumbering every later line.
        columns.add(COLUMN_DELTA_TIME_FOR_CONTAINERS.setColumnIndex(10));
        columns.add(COLUMN_COUNT_PROCEDURES.setColumnIndex(11));
        columns.add(COLUMN_SIZE.setColumnIndex(12));

        // The starting length is 0, so the array gets exactly thirteen slots.
        mTableColumns = columns.toArray(new TableColumn[mTableColumns.length + columns.size()]);
    }

    /**
     * Returns the shared array itself, so changes made through it are seen by all callers.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeFolder";
    }

}
