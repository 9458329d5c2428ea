/*
 * Collects column values for one ticket fields row, keyed by a ticket or knowledge id that the
 * constructor hands to the base class together with its key column.
 */
package com.talsatra.common.persistence.tables.ticket;

import com.talsatra.common.persistence.AbsUpdateValuesBuilder;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;

public class TicketFieldsUpdateValuesBuilder extends AbsUpdateValuesBuilder
{
    public TicketFieldsUpdateValuesBuilder(String ticketOrKnowledgeId)
    {
        // The key column is passed as the column object itself, whereas each setter below passes
        // only that column's name string.
        super(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID, ticketOrKnowledgeId);
    }

    public void setType(String type)
    {
        put(TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE.COLUMN_NAME, type);
    }
    public void setFieldId(long value)
    {
        put(TicketFieldsValuesTable.COLUMN_FIELD_ID.COLUMN_NAME, value);
    }
    public void setFieldType(String value)
    {
        put(TicketFieldsValuesTable.COLUMN_FIELD_TYPE.COLUMN_NAME, value);
    }
    public void setFieldValues(String value)
    {
        put(TicketFieldsValuesTable.COLUMN_FIELD_VALUES.COLUMN_NAME, value);
    }
}
