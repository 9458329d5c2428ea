/*
 * Turns a list of filter parameters into an SQL condition on the knowledge entity table; a
 * non-empty result starts with " AND " so it can be appended to another condition. Only the first
 * parameter picks the branch: the offline, private and favorite filters each produce a fixed flag
 * test, and anything else treats the whole list as entity types. Type values are either written
 * into the string or returned as selection args, depending on queryWithType.
 */
package com.talsatra.baseclient.knowledge.model.enums.filter;

import androidx.core.util.Pair;

import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.common.persistence.DataBaseManager;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;

import java.util.ArrayList;

public class KnowledgeFilterRequestHelper {

    /**
     * With queryWithType true, every branch leaves the args null, so using only .first loses
     * nothing. An empty or null list leaves just the parent-id equality.
     */
    public static String getFilterSelectionStringForParent(int parentId, ArrayList<String> filterParams) {
        return KnowledgeBaseEntityTable.COLUMN_PARENT_ID.COLUMN_NAME + "=" + parentId + getFilterSelectionString(filterParams, true).first;
    }

    public static Pair<String, String[]> getFilterSelectionString(ArrayList<String> filterParams) {
        return getFilterSelectionString(filterParams, false);
    }

    public static Pair<String, String[]> getFilterSelectionString(ArrayList<String> filterParams, boolean queryWithType) {

        // No filters gives an empty selection and null args, so callers can append the result
        // without checking.
        if (filterParams == null || filterParams.isEmpty()) {
            return new Pair<>("", null);
        }
        String selection;
        String[] selectionArgs = null;
        // Only element 0 is inspected: for ["OFFLINE", "VIDEO"] the offline test is built and
        // VIDEO is ignored.
        switch (filterParams.get(0)) {
            case KnowledgeFilterType.OFFLINE:
                selection = " AND " + KnowledgeBaseEntityTable.COLUMN_IS_SAVE_OFFLINE.COLUMN_NAME + " IS " + AbsKnowledgeBaseEntitiesLoader.createColumnValueString("1");
                break;
            // PRIVATE has no KnowledgeFilterType constant, so this literal has to stay equal to
            // EKnowledgeFilterType.PRIVATE's type.
            case "PRIVATE":
                selection = " AND " + KnowledgeBaseEntityTable.COLUMN_SHARING_MODE.COLUMN_NAME + " IS " + AbsKnowledgeBaseEntitiesLoader.createColumnValueString("PRIVATE");
                break;
            case KnowledgeFilterType.FAVORITE:
                selection = " AND " + KnowledgeBaseEntityTable.COLUMN_IS_FAVORITE.COLUMN_NAME + " IS " + AbsKnowledgeBaseEntitiesLoader.createColumnValueString("1");
                break;
            default:
                // When true, the quoted values are built into the string and args stay null.
                // Otherwise placeholders are made for filterParams.size() values, and the values
                // fill selectionArgs in list order.
                if (queryWithType) {
                    selection = " AND " + DataBaseManager.getInstance().createColumnQueryStringForMultiValuesWrappedInQuotesWithoutSeparator(KnowledgeBaseEntityTable.COLUMN_TYPE, filterParams);
                } else {
                    selection = " AND " + DataBaseManager.getInstance().createSelectQueryStringForMultiValues(KnowledgeBaseEntityTable.COLUMN_TYPE, filterParams.size());
                    selectionArgs = new String[filterParams.size()];
                    selectionArgs = filterParams.toArray(selectionArgs);
                }
                break;
        }

        return new Pair<>(selection, selectionArgs);
    }
}
