/*
 * Describes TicketFieldsValuesTable, whose rows store a field's type and value for a ticket or
 * knowledge entity. Nested constant holders supply the values for the type column and for
 * booleans.
 */
package com.talsatra.common.persistence.tables;

import com.talsatra.common.persistence.TableColumn;

public class TicketFieldsValuesTable {

    /**
     * This is a plain INTEGER PRIMARY KEY without AUTOINCREMENT, so in SQLite it aliases the rowid
     * and a freed highest id can be reused.
     */
    public static TableColumn COLUMN_ID = new TableColumn("pk_id", "INTEGER PRIMARY KEY");
    /**
     * The entity id, entity type and field id are the only columns built with the flags false,
     * true.
     */
    public static TableColumn COLUMN_TICKET_OR_KNOWLEDGE_ID = new TableColumn("id", "INTEGER", false, true);
    public static TableColumn COLUMN_TICKET_OR_KNOWLEDGE_TYPE = new TableColumn("type", "TEXT", false, true);
    public static TableColumn COLUMN_FIELD_ID = new TableColumn("field_id", "INTEGER", false, true);
    public static TableColumn COLUMN_FIELD_TYPE = new TableColumn("field_type", "TEXT");
    public static TableColumn COLUMN_FIELD_VALUES = new TableColumn("value", "TEXT");

    private static TableColumn[] mTableColumns = new TableColumn[]{
            COLUMN_ID,
            COLUMN_TICKET_OR_KNOWLEDGE_ID,
            COLUMN_TICKET_OR_KNOWLEDGE_TYPE,
            COLUMN_FIELD_ID,
            COLUMN_FIELD_TYPE,
            COLUMN_FIELD_VALUES
    };

    public static String getTableName() {
        return "TicketFieldsValuesTable";
    }

    public static TableColumn[] getTableColumns() {
        return mTableColumns;
    }

    /**
     * this value should be in column COLUMN_TICKET_OR_KNOWLEDGE_TYPE
     * indicates what entity with fields is saved in line
     */
    public @interface ColumnEntityType {
        String TICKET = "ticket";
        String KNOWLEDGE = "snippet";
    }

    /**
     * stored values of boolean fields
     */
    public @interface ColumnFieldBooleanType {
        /**
         * Boolean fields are stored as these strings in the TEXT value column, not as integers.
         */
        String FALSE = "0";
        String TRUE = "1";
    }
}
