/*
 * Describes the KnowledgeBaseEntity table as a set of shared column objects, each pairing a column
 * name with an SQL type string. The static block runs once when the class initializes. It stamps
 * each column object with its position through setColumnIndex and collects the columns, in that
 * order, into one array. getTableColumns hands out that array and getTableName the table name, so
 * those two methods give a caller the full schema. Because the public fields and the array hold
 * the same objects, the index a caller reads from a field matches that column's slot in the array.
 */
package com.talsatra.common.persistence.knowledge.tables;

import com.talsatra.common.persistence.TableColumn;
import com.talsatra.common.persistence.TableColumnWithIdx;

import java.util.ArrayList;

public class KnowledgeBaseEntityTable {

    /**
     * The primary key column is private, so callers reach it only through getTableColumns, where
     * it sits at slot 0.
     */
    private static final TableColumnWithIdx COLUMN_ID = new TableColumnWithIdx("_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    /**
     * Unlike the other columns in this table, item_id passes two true flags to the constructor.
     */
    public static final TableColumnWithIdx COLUMN_ITEM_ID = new TableColumnWithIdx("item_id", "INTEGER", true, true);
    public static final TableColumnWithIdx COLUMN_PARENT_ID = new TableColumnWithIdx("parent_id", "INTEGER");
    public static final TableColumnWithIdx COLUMN_PARENT_NAME = new TableColumnWithIdx("parentName", "TEXT");
    public static final TableColumnWithIdx COLUMN_NAME = new TableColumnWithIdx("name", "TEXT");
    public static final TableColumnWithIdx COLUMN_DESCRIPTION = new TableColumnWithIdx("description", "TEXT");
    public static final TableColumnWithIdx COLUMN_TYPE = new TableColumnWithIdx("type", "TEXT");
    public static final TableColumnWithIdx COLUMN_SHARING_MODE = new TableColumnWithIdx("sharingMode", "TEXT");
    public static final TableColumnWithIdx COLUMN_SUB_TYPE = new TableColumnWithIdx("sub_type", "TEXT");
    public static final TableColumnWithIdx COLUMN_THUMBNAIL = new TableColumnWithIdx("thumbnail", "TEXT");
    public static final TableColumnWithIdx COLUMN_LENGTH = new TableColumnWithIdx("length", "TEXT");
    public static final TableColumnWithIdx COLUMN_LIKES = new TableColumnWithIdx("likes", "INTEGER");
    public static final TableColumnWithIdx COLUMN_VIEWS = new TableColumnWithIdx("views", "INTEGER");
    public static final TableColumnWithIdx COLUMN_CREATED = new TableColumnWithIdx("created", "INTEGER");
    public static final TableColumnWithIdx COLUMN_UPDATED = new TableColumnWithIdx("updated", "INTEGER");
    public static final TableColumnWithIdx COLUMN_DELETED = new TableColumnWithIdx("deleted", "INTEGER");
    public static final TableColumnWithIdx COLUMN_IS_LIKED = new TableColumnWithIdx("is_self_liked", "INTEGER");
    public static final TableColumnWithIdx COLUMN_IS_FAVORITE = new TableColumnWithIdx("is_my_favorite", "INTEGER");
    public static final TableColumnWithIdx COLUMN_IS_VIEWED = new TableColumnWithIdx("is_self_viewed", "INTEGER");
    public static final TableColumnWithIdx COLUMN_IS_SAVE_OFFLINE = new TableColumnWithIdx("is_self_saved_offline", "INTEGER");
    /**
     * This field is declared between the offline-saved and owner columns, but the static block
     * gives it index 25, after the two download columns. A column's index comes from the block,
     * not from where its field sits.
     */
    public static final TableColumnWithIdx COLUMN_IS_SAVE_BY_DEFAULT = new TableColumnWithIdx("is_save_by_default", "INTEGER", false, false, "0");
    public static final TableColumnWithIdx COLUMN_IS_OWNER = new TableColumnWithIdx("owner", "INTEGER");
    public static final TableColumnWithIdx COLUMN_OWNER_ID = new TableColumnWithIdx("ownerId", "INTEGER");
    public static final TableColumnWithIdx COLUMN_ORDER_IDX = new TableColumnWithIdx("orderIndex", "INTEGER");
    public static final TableColumnWithIdx COLUMN_OFFLINE_DOWNLOAD_STATUS = new TableColumnWithIdx("offline_download_status", "INTEGER");
    public static final TableColumnWithIdx COLUMN_OFFLINE_DOWNLOAD_REF_ID = new TableColumnWithIdx("offline_download_ref_id", "INTEGER");
    /**
     * COLUMN_IS_EDITABLE maps to the column editingMode, which has type TEXT, so it holds text
     * rather than an INTEGER like the other is_ columns.
     */
    public static final TableColumnWithIdx COLUMN_IS_EDITABLE = new TableColumnWithIdx("editingMode", "TEXT");
    /**
     * Like the columns at save-by-default, delta time and body-is-url, this one passes a fifth
     * string argument, here "1" where those pass "0".
     */
    public static final TableColumnWithIdx COLUMN_IS_VERIFIED = new TableColumnWithIdx("is_verified", "INTEGER", false, false, "1");
    public static final TableColumnWithIdx COLUMN_VERIFIED_BY_ID = new TableColumnWithIdx("verified_by_id", "INTEGER");
    public static final TableColumnWithIdx COLUMN_VERIFIED_BY_NAME = new TableColumnWithIdx("verified_by_name", "TEXT");
    public static final TableColumnWithIdx COLUMN_DELTA_TIME = new TableColumnWithIdx("linked_items_delta_time", "INTEGER", false, false, "0");
    public static final TableColumnWithIdx COLUMN_GROUPS_SHARED = new TableColumnWithIdx("groups_shared", "TEXT");
    public static final TableColumnWithIdx COLUMN_ORGANIZATIONS_SHARED = new TableColumnWithIdx("organizations_shared", "TEXT");
    public static final TableColumnWithIdx COLUMN_BODY_IS_URL = new TableColumnWithIdx("is_body_url", "INTEGER", false, false, "0");




    /**
     * These constants repeat the column names and types as separate literals and are not read from
     * the column objects above. Renaming a column in one place therefore leaves the other
     * unchanged.
     */
    private static final String TEXT_TYPE = "TEXT";
    private static final String INT_TYPE = "INTEGER";
    private static final String ITEM_ID = "item_id";
    private static final String PARENT_ID = "parent_id";
    private static final String PARENT_NAME = "parentName";
    private static final String NAME = "name";
    private static final String DESCRIPTION = "description";
    private static final String TYPE = "type";
    private static final String SHARING_MODE = "sharingMode";
    private static final String SUB_TYPE = "sub_type";
    private static final String THUMBNAIL = "thumbnail";
    private static final String LENGTH = "length";
    private static final String LIKES = "likes";
    private static final String VIEWS = "views";
    private static final String CREATED = "created";
    private static final String UPDATED = "updated";
    private static final String DELETED = "deleted";
    private static final String IS_SELF_LIKED = "is_self_liked";
    private static final String IS_MY_FAVORITE = "is_my_favorite";
    private static final String IS_SELF_VIEWED = "is_self_viewed";
    private static final String IS_SELF_SAVED_OFFLINE = "is_self_saved_offline";
    private static final String IS_SAVE_BY_DEFAULT = "is_save_by_default";
    private static final String OWNER = "owner";
    private static final String OWNER_ID = "ownerId";
    private static final String ORDER_IDX = "orderIndex";
    private static final String OFFLINE_DOWNLOAD_STATUS = "offline_download_status";
    private static final String OFFLINE_DOWNLOAD_REF_ID = "offline_download_ref_id";
    private static final String EDITING_MODE = "editingMode";
    private static final String IS_VERIFIED = "is_verified";
    private static final String VERIFIED_BY_ID = "verified_by_id";
    private static final String VERIFIED_BY_NAME = "verified_by_name";
    private static final String LINKED_ITEMS_DELTA_TIME = "linked_items_delta_time";
    private static final String GROUPS_SHARED = "groups_shared";
    private static final String ORGANIZATIONS_SHARED = "organizations_shared";
    private static final String BODY_IS_URL = "is_body_url";



    /**
     * The array starts empty, so its length is 0 when the static block sizes the result. It is
     * declared before the block, so this initializer runs first and the block then replaces the
     * array.
     */
    private static TableColumn[] mTableColumns = {};

    static {
        // Columns are added with literal indices 0 to 33, 34 in all, and each add lands at the
        // same slot as its index. The value returned by setColumnIndex is what gets stored.
        ArrayList<TableColumn> columns = new ArrayList<>();
        columns.add(COLUMN_ID.setColumnIndex(0));
        columns.add(COLUMN_ITEM_ID.setColumnIndex(1));
        columns.add(COLUMN_PARENT_ID.setColumnIndex(2));
        columns.add(COLUMN_PARENT_NAME.setColumnIndex(3));
        columns.add(COLUMN_NAME.setColumnIndex(4));
        columns.add(COLUMN_DESCRIPTION.setColumnIndex(5));
        columns.add(COLUMN_TYPE.setColumnIndex(6));
        columns.add(COLUMN_SHARING_MODE.setColumnIndex(7));
        columns.add(COLUMN_SUB_TYPE.setColumnIndex(8));
        columns.add(COLUMN_THUMBNAIL.setColumnIndex(9));
        columns.add(COLUMN_LENGTH.setColumnIndex(10));
        columns.add(COLUMN_LIKES.setColumnIndex(11));
        columns.add(COLUMN_VIEWS.setColumnIndex(12));
        columns.add(COLUMN_CREATED.setColumnIndex(13));
        columns.add(COLUMN_UPDATED.setColumnIndex(14));
        columns.add(COLUMN_DELETED.setColumnIndex(15));
        columns.add(COLUMN_IS_LIKED.setColumnIndex(16));
        columns.add(COLUMN_IS_FAVORITE.setColumnIndex(17));
        columns.add(COLUMN_IS_VIEWED.setColumnIndex(18));
        columns.add(COLUMN_IS_SAVE_OFFLINE.setColumnIndex(19));
        columns.add(COLUMN_IS_OWNER.setColumnIndex(20));
        columns.add(COLUMN_OWNER_ID.setColumnIndex(21));
        columns.add(COLUMN_ORDER_IDX.setColumnIndex(22));
        columns.add(COLUMN_OFFLINE_DOWNLOAD_STATUS.setColumnIndex(23));
        columns.add(COLUMN_OFFLINE_DOWNLOAD_REF_ID.setColumnIndex(24));
        // The literal indices and the add order must stay in step. Inserting a column anywhere
        // means renumbering every later line, or a column's index would no longer match its array
        // slot.
        columns.add(COLUMN_IS_SAVE_BY_DEFAULT.setColumnIndex(25));
        columns.add(COLUMN_IS_EDITABLE.setColumnIndex(26));
        columns.add(COLUMN_IS_VERIFIED.setColumnIndex(27));
        columns.add(COLUMN_VERIFIED_BY_ID.setColumnIndex(28));
        columns.add(COLUMN_VERIFIED_BY_NAME.setColumnIndex(29));
        columns.add(COLUMN_DELTA_TIME.setColumnIndex(30));
        columns.add(COLUMN_GROUPS_SHARED.setColumnIndex(31));
        columns.add(COLUMN_ORGANIZATIONS_SHARED.setColumnIndex(32));
        columns.add(COLUMN_BODY_IS_URL.setColumnIndex(33));

        // With mTableColumns.length at 0, the new array has exactly columns.size() slots, 34 here,
        // so toArray fills it completely and returns it.
        mTableColumns = columns.toArray(new TableColumn[mTableColumns.length + columns.size()]);
    }

    /**
     * Returns the same array on every call, not a copy, so writing into it changes what every
     * later caller sees.
     */
    public static TableColumn[] getTableColumns(){
        return mTableColumns;
    }

    /**
     * The table name is a literal kept apart from the class name, so renaming the class does not
     * rename the table.
     */
    public static String getTableName() {
        return "KnowledgeBaseEntity";
    }

}
