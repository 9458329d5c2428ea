/*
 * Names the KnowledgeAssetTable and exposes its columns. The column list is not assembled here but
 * taken from TalsatraContentProvider when the class loads. The public constants carry names and
 * types, yet which columns the array holds, and in what order, comes from the provider's
 * getColumnsForAssetTable.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TalsatraContentProvider;
import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeAssetTable {

    private final static String EXTERNAL_IDENTIFIER = "external_identifier";
    private final static String LATITUDE = "latitude";
    private final static String LONGITUDE = "longitude";
    private final static String ADDRESS = "address";
    private final static String IMAGE_URL = "image_url";

    // the number of scenes items retrieved
    private final static String SCENES_ITEMS_COUNT = "scenes_items_count";
    private final static String KNOWLEDGE_ITEMS_COUNT = "knowledge_items_count";
    private final static String SCENES_UPDATE_TIME = "scenes_update_time"; // the last time that scenes have been updated

    private final static String ITEM_ID = "item_id";
    private final static String TEXT_TYPE = "TEXT";
    private final static String INT_TYPE = "INTEGER";
    private final static String REAL_TYPE = "REAL";

    public final static TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    public final static TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx(ITEM_ID, INT_TYPE, true, true);
    public final static TableColumnWithIdx COLUMN_ADDRESS = new TableColumnWithIdx(ADDRESS, TEXT_TYPE);
    public final static TableColumnWithIdx COLUMN_LATITUDE = new TableColumnWithIdx(LATITUDE, REAL_TYPE);
    public final static TableColumnWithIdx COLUMN_LONGITUDE = new TableColumnWithIdx(LONGITUDE, REAL_TYPE);
    public final static TableColumnWithIdx COLUMN_EXTERNAL_IDENTIFIER = new TableColumnWithIdx(EXTERNAL_IDENTIFIER, TEXT_TYPE);
    public final static TableColumnWithIdx COLUMN_IMAGE_URL = new TableColumnWithIdx(IMAGE_URL, TEXT_TYPE);
    public final static TableColumnWithIdx COLUMN_SCENES_UPDATE_TIME = new TableColumnWithIdx(SCENES_UPDATE_TIME, INT_TYPE);

    private static TableColumn[] mTableColumns;

    static {
        // Runs on first use of this class, so the provider instance is fetched at that moment; an
        // exception here surfaces as ExceptionInInitializerError and leaves the class unusable
        // afterwards.
        final ArrayList<TableColumn> tableColumnsForAssetTable = TalsatraContentProvider.getInstance().getColumnsForAssetTable();
        // Sizing the array to the list lets toArray fill this same array rather than allocate
        // another. The array is a snapshot: later changes to the provider's list are not seen
        // here.
        mTableColumns = new TableColumn[tableColumnsForAssetTable.size()];
        mTableColumns = tableColumnsForAssetTable.toArray(mTableColumns);
    }

    /**
     * Returns the shared array itself, so a caller's writes to it affect every later caller.
     */
    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    public static String getTableName() {
        return "KnowledgeAssetTable";
    }
}
