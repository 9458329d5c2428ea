/*
 * Runs a query on the knowledge base entity table through the ContentResolver and maps each row
 * into a KnowledgeBaseEntityDB. Subclasses supply the WHERE clause. loadInBackground appends the
 * filter selection built from mLastSelectedFilters and an exclusion of spatial types, then picks
 * the ORDER BY from mLastSortType. updateLoaderArgs stores the sort type and filters that the next
 * load uses. Subclasses that require custom-field search get a LEFT JOIN query, and their hits
 * inside non-folder containers are collapsed into those containers. Every list from a successful
 * query then has custom fields populated.
 */
package com.talsatra.baseclient.knowledge.model.loader.base;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.core.util.Pair;

import com.talsatra.baseclient.knowledge.model.enums.filter.KnowledgeFilterRequestHelper;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB;
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB;
import com.talsatra.common.loader.BaseLoader;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.TalsatraUriMatcher;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeEntityMapper;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;
import com.talsatra.common.utils.KnowledgeUtil;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsKnowledgeBaseEntitiesLoader extends BaseLoader<KnowledgeBaseEntityDB> {

    /**
     * Appended to every selection so that ASSET, SPATIAL_SCENE and SPATIAL_NODE rows are never
     * returned, whatever the subclass clause.
     */
    private static final String PREVENT_SPATIAL_SELECTION_QUERY_PART = " AND " + String.format(KnowledgeBaseEntityTable.COLUMN_TYPE + " NOT IN (%s)",
            "\"" + TextUtils.join("\",\"", new String[]{"ASSET", "SPATIAL_SCENE",
                    "SPATIAL_NODE"}) + "\"");

    protected final DataBaseManager mDataBaseManager;
    /**
     * Stays null until updateLoaderArgs sets it, and is handed as-is to
     * KnowledgeFilterRequestHelper.
     */
    protected ArrayList<String> mLastSelectedFilters;
    /**
     * Starts as "VIEWS" here; updateLoaderArgs turns a null sort type into "NAME", so the switch
     * never sees null.
     */
    private String mLastSortType;
    private final KnowledgeEntityMapper mKnowledgeEntityMapper;

    public AbsKnowledgeBaseEntitiesLoader(Context context) {
        super(context);
        mLastSortType = "VIEWS";
        mIntentFilter.addAction("com.talsatra.common.ACTION_KNOWLEDGE_BASE_ENTITIES_UPDATE");
        mDataBaseManager = DataBaseManager.getInstance();
        mKnowledgeEntityMapper = mDataBaseManager.getKnowledgeEntitiesDbManager().getKnowledgeBaseEntityMapper();
    }

    protected abstract String getSelectionString();

    protected abstract boolean isCustomFieldsSearchRequired();

    /**
     * When true, the non-custom path passes a full SELECT statement as the selection instead of a
     * bare WHERE clause; the flag also goes to the filter helper.
     */
    protected boolean isRawQuery() {
        return false;
    }

    /**
     * Wraps a literal in double quotes, e.g. FOLDER becomes "FOLDER", for direct comparison inside
     * selection strings.
     */
    public static String createColumnValueString(String columnValue) {
        //NO I18N
        return "\"" + columnValue + "\"";
    }

    @Override
    public List<KnowledgeBaseEntityDB> loadInBackground() {
        Cursor cursor = null;
        List<KnowledgeBaseEntityDB> entities = new ArrayList<>();
        ContentResolver contentResolver = getContext().getContentResolver();

        try {
            Pair<String, String[]> filterSelectionStringAndArgs = KnowledgeFilterRequestHelper
                    .getFilterSelectionString(mLastSelectedFilters, isRawQuery());
            // Order matters: the subclass clause first, then the helper's filter part (its bind
            // args travel separately in second), then the spatial exclusion.
            String selectionString = getSelectionString() + filterSelectionStringAndArgs.first + PREVENT_SPATIAL_SELECTION_QUERY_PART;
            // Creating order string
            String order = //NO I18N
                    "lower(" + //NO I18N
                            KnowledgeBaseEntityTable.COLUMN_NAME.COLUMN_NAME + //NO I18N
                            ") ASC"; //NO I18N
            // The case-insensitive name order is used alone for NAME and as the tiebreaker for
            // LIKE, VIEWS, FAVORITE and unknown values; ORDER_IDX and UPDATED replace it outright.
            // Example: "LIKE" yields likes DESC, lower(name) ASC.
            switch (mLastSortType) {
                case "LIKE":
                    //NO I18N
                    order = KnowledgeBaseEntityTable.COLUMN_LIKES.COLUMN_NAME + " DESC, " + order;
                    break;
                case "ORDER_IDX":
                    //NO I18N
                    order = KnowledgeBaseEntityTable.COLUMN_ORDER_IDX.COLUMN_NAME + " ASC";
                    break;
                case "NAME":
                    break;
                case "VIEWS":
                    //NO I18N
                    order = KnowledgeBaseEntityTable.COLUMN_VIEWS.COLUMN_NAME + " DESC" + ", " + order;
                    break;
                case "FAVORITE":
                    //NO I18N
                    order = KnowledgeBaseEntityTable.COLUMN_IS_FAVORITE.COLUMN_NAME + " DESC" + ", " + order;
                    break;
                case "UPDATED":
                    //NO I18N
                    order = KnowledgeBaseEntityTable.COLUMN_UPDATED.COLUMN_NAME + " DESC";
                    break;
                default:
                    //NO I18N
                    order = KnowledgeBaseEntityTable.COLUMN_VIEWS.COLUMN_NAME + " DESC" + ", " + order;
                    break;
            }

            if (isCustomFieldsSearchRequired()) {
                // Joins the ticket field values to each entity by item id so that custom field
                // values can be matched by the selection. GROUP BY item id collapses an entity
                // with several field-value rows into one row. The whole statement goes in as the
                // selection, with the same bind args.
                String query = //NO I18N
                        "SELECT * FROM " + //NO I18N
                                KnowledgeBaseEntityTable.getTableName() + " " + //NO I18N
                                KnowledgeBaseEntityTable.getTableName() + " LEFT JOIN  (SELECT " + TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID
                                .COLUMN_NAME + //NO I18N
                                ", " + TicketFieldsValuesTable.COLUMN_FIELD_VALUES.COLUMN_NAME + //NO I18N
                                " FROM " + TicketFieldsValuesTable.getTableName() + //NO I18N
                                ") " + TicketFieldsValuesTable.getTableName() + //NO I18N
                                " ON " + KnowledgeBaseEntityTable.getTableName() + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + "" + //NO I18N
                                " = " + TicketFieldsValuesTable.getTableName() + "." + TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID
                                .COLUMN_NAME + //NO I18N
                                " WHERE " + selectionString + //NO I18N
                                " GROUP BY " + KnowledgeBaseEntityTable.COLUMN_ITEM_ID + //NO I18N
                                " ORDER BY " + order; //NO I18N
                cursor = contentResolver.query(
                        TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        null,
                        query,
                        filterSelectionStringAndArgs.second,
                        order);
            } else {
                // Normally only the WHERE clause is handed to the resolver; isRawQuery wraps it
                // into a complete SELECT with its own ORDER BY.
                String query = selectionString;
                if (isRawQuery()) {
                    query = //NO I18N
                            "SELECT * FROM " + KnowledgeBaseEntityTable.getTableName() + " WHERE " + selectionString + " ORDER BY " + order;
                }
                cursor = contentResolver.query(
                        TalsatraUriMatcher.URI_KNOWLEDGE_BASE_ENTITY_TABLE,
                        null,
                        query,
                        filterSelectionStringAndArgs.second,
                        order);
            }

            if (cursor != null) {
                // Calling getCount forces the cursor to fill inside the try, so a query error is
                // caught here rather than during mapping.
                cursor.getCount();
            }
        } catch (final Exception e) {
            // Any failure is logged and the cursor is closed and dropped, which turns the load
            // into an empty list.
            e.printStackTrace();
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }

        // Both a failed query and a null cursor from the resolver give an empty list, never null.
        if (cursor == null) {
            return entities;
        } else {
            // Creating entities from cursor.
            KnowledgeBaseEntityDB entity;
            // Rows are mapped in cursor order, so the list keeps the ORDER BY chosen above.
            if (cursor.moveToFirst()) {
                do {
                    entity = mKnowledgeEntityMapper.createEntity(cursor);
                    entities.add(entity);
                } while (cursor.moveToNext());
            }

            if (!cursor.isClosed()) {
                cursor.close();
            }

            // Only loaders that require custom-field search collapse child hits into their
            // containers.
            if (isCustomFieldsSearchRequired()) {
                entities = filterOutContainerChildren(entities);
            }

            // Custom fields are attached to the final list, after any collapsing.
            mDataBaseManager.populateKnowledgeItemsWithCustomFields(entities);
            return entities;
        }
    }

    /**
     * Does nothing here. updateLoaderArgs forwards the search key to it, so overriding it is how a
     * subclass receives the key.
     */
    public void setSearchKey(String searchKey) {
        // empty
    }

    /**
     * Stores the arguments for the next loadInBackground; a null sort type falls back to "NAME".
     */
    public void updateLoaderArgs(String filterSortType, ArrayList<String> selectedFilters, String searchKey) {
        mLastSortType = filterSortType;
        if (mLastSortType == null) {
            mLastSortType = "NAME";
        }
        mLastSelectedFilters = selectedFilters;
        setSearchKey(searchKey);
    }

    /**
     * Parents of all hits are fetched in one batch. A hit whose parent is not found is kept. A hit
     * under a FOLDER is kept once. Otherwise the parent is flagged and added once instead; for a
     * procedure step, the step's own parent is looked up and used. Example: A under folder F plus
     * B and C under container P gives [A, P].
     */
    private List<KnowledgeBaseEntityDB> filterOutContainerChildren(List<KnowledgeBaseEntityDB> entitiesDBS) {
        List<KnowledgeBaseEntityDB> filteredItems = new ArrayList<>();
        List<KnowledgeBaseEntityDB> itemParents = mDataBaseManager.getKnowledgeEntitiesDbManager()
                .getBaseEntitiesByIds(KnowledgeUtil.getKnowledgeDBItemsParentsIds(entitiesDBS));
        // A single probe object is reused: its item id is set per entity, and indexOf finds the
        // parent through KnowledgeBaseEntityDB's equals.
        KnowledgeBaseEntityDB searchedParentEntity = new KnowledgeBaseEntityDB();
        for (KnowledgeBaseEntityDB entityDB : entitiesDBS) {
            searchedParentEntity.setItemId(entityDB.getParentId());
            int parentIndex = itemParents.indexOf(searchedParentEntity);
            if (parentIndex >= 0) {
                KnowledgeBaseEntityDB parent = itemParents.get(parentIndex);
                if (parent.getType().equals("FOLDER")) {
                    // The contains checks keep each entity and each parent from appearing twice
                    // when several hits share them.
                    if (!filteredItems.contains(entityDB)) {
                        filteredItems.add(entityDB);
                    }
                } else if (!filteredItems.contains(parent)) {
                    if (parent instanceof KnowledgeProcedureStepEntityDB) {
                        // One synchronous lookup per step hit; a null result adds nothing.
                        parent = mDataBaseManager.getKnowledgeEntitiesDbManager().getBaseEntityByIdSync(parent.getParentId());
                        if (!filteredItems.contains(parent) && parent != null) {
                            parent.setFilteredAsChildParent(true);
                            filteredItems.add(parent);
                        }
                    } else {
                        parent.setFilteredAsChildParent(true);
                        filteredItems.add(parent);
                    }
                }
            } else {
                filteredItems.add(entityDB);
            }
        }
        return filteredItems;
    }
}
