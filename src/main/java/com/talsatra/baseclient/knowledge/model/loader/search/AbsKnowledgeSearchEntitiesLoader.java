/*
 * Base for knowledge search loaders: it stores a search key and turns it into a SQL LIKE
 * selection. Keys shorter than three characters are replaced by a fixed default. The match covers
 * name and description, plus custom field values when a subclass's isCustomFieldsSearchRequired
 * returns true; subclasses wrap the result in their own type filter.
 */
package com.talsatra.baseclient.knowledge.model.loader.search;

import android.content.Context;
import android.text.TextUtils;

import com.talsatra.baseclient.knowledge.model.loader.base.AbsKnowledgeBaseEntitiesLoader;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;

public abstract class AbsKnowledgeSearchEntitiesLoader extends AbsKnowledgeBaseEntitiesLoader {

    /**
     * Substituted as plain text, so a reset key gives LIKE '%NULL%'.
     */
    protected final static String DEF_VALUE = "NULL";
    protected final static int MIN_SEARCH_CHARACTERS_AMOUNT = 3;

    /**
     * In the format string, %% becomes a literal percent, so the key pump gives name LIKE '%pump%'
     * OR description LIKE '%pump%'.
     */
    private final static String SELECTION =
            KnowledgeBaseEntityTable.COLUMN_NAME.COLUMN_NAME +" LIKE '%%%s%%'" +
            " OR " + KnowledgeBaseEntityTable.COLUMN_DESCRIPTION.COLUMN_NAME +" LIKE '%%%s%%'";

    /**
     * Takes four copies of the key; the last clause matches field values containing the name
     * column's identifier, then a quote, colon and quote, then the key.
     */
    private final static String CUSTOM_FIELDS_SELECTION = KnowledgeBaseEntityTable.COLUMN_NAME.COLUMN_NAME
        + " LIKE '%%%s%%'" +
        " OR " + KnowledgeBaseEntityTable.COLUMN_DESCRIPTION.COLUMN_NAME + " LIKE '%%%s%%'"
        + " OR " + TicketFieldsValuesTable.COLUMN_FIELD_VALUES.COLUMN_NAME
        + " LIKE '%%%s%%'" +
        " OR " + TicketFieldsValuesTable.COLUMN_FIELD_VALUES.COLUMN_NAME
        + " LIKE '%%" + KnowledgeBaseEntityTable.COLUMN_NAME.COLUMN_NAME
        + "\":\"%s%%'";

    protected String mSearchKey;

    public AbsKnowledgeSearchEntitiesLoader(Context context) {
        super(context);
        mSearchKey = DEF_VALUE;
    }

    @Override
    public void setSearchKey(String searchKey) {
        // "ab" resets the key, while "abc" is stored as is.
        if (TextUtils.isEmpty(searchKey) || searchKey.length() < MIN_SEARCH_CHARACTERS_AMOUNT) {
            resetSearchKey();
        } else {
            this.mSearchKey = searchKey;
        }
    }

    private void resetSearchKey() {
        mSearchKey = DEF_VALUE;
    }

    protected final String getBaseSearchSelectionString() {
        // escape single quotes so the key stays inside the SQL string literal
        String searchKey = mSearchKey == null ? null : mSearchKey.replace("'", "''");
        String selection;
        if (isCustomFieldsSearchRequired()) {
            selection = String.format(CUSTOM_FIELDS_SELECTION, searchKey, searchKey, searchKey, searchKey);
        } else {
            selection = String.format(SELECTION, searchKey, searchKey);
        }
        return selection;
    }
}
