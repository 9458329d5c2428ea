/*
 * Maps field values of tickets or knowledge snippets to rows and back, keyed by holder type,
 * holder id and field id. Writing encodes the value according to the field-type string. Reading
 * switches on the same strings to rebuild the matching LightField subclass, so both switches must
 * list the same types. A partial-update helper rewrites only the holder id of rows.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeAsset;
import com.talsatra.common.entities.ticket.TicketLightFieldData;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.LightAssetField;
import com.talsatra.common.model.LightCheckField;
import com.talsatra.common.model.LightField;
import com.talsatra.common.model.LightListField;
import com.talsatra.common.model.LightTextField;
import com.talsatra.common.model.LightUrgentCheckField;
import com.talsatra.common.model.ListOption;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.tables.TicketFieldsValuesTable;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class TicketFieldsValuesMapper extends
        DbEntityMapper<TicketLightFieldData, TicketLightFieldData> {

    public TicketFieldsValuesMapper() {
        super();
    }

    @Override
    public ContentValues getContentValues(TicketLightFieldData value) {
        String fieldType = value.getFieldType();
        ContentValues insertValues = new ContentValues();
        // The row id is a hash of holder type, holder id and field id. The same field of the same
        // holder therefore always yields the same id, and a repeated write targets the existing
        // row's key.
        putInt(insertValues, TicketFieldsValuesTable.COLUMN_ID, BaseField.uniqueHash(
                value.getTicketOrSnippetType(),
                value.getTicketOrSnippetId(),
                value.getFieldId()));
        putInt(insertValues, TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID,
                value.getTicketOrSnippetId());
        putString(insertValues, TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE,
                value.getTicketOrSnippetType());
        putLong(insertValues, TicketFieldsValuesTable.COLUMN_FIELD_ID, value.getFieldId());
        putString(insertValues, TicketFieldsValuesTable.COLUMN_FIELD_TYPE, fieldType);

        Object fieldValue = value.getFieldValue();

        // A null field type throws NullPointerException in this switch. A type not listed here
        // leaves the value column out of the values entirely.
        switch (fieldType) {
            case "URGENT":
            case "BOOLEAN":
                // Anything other than Boolean true is stored as "0", including null and values of
                // other classes; true becomes "1".
                putString(insertValues, TicketFieldsValuesTable.COLUMN_FIELD_VALUES,
                        fieldValue instanceof Boolean && (Boolean) fieldValue ? "1" : "0");
                break;
            case "LIST":
                putObject(insertValues, TicketFieldsValuesTable.COLUMN_FIELD_VALUES, fieldValue);
                break;
            case "TEXT":
                // A non-String value, including null, is stored as an empty string.
                putString(insertValues, TicketFieldsValuesTable.COLUMN_FIELD_VALUES,
                        fieldValue instanceof String ? (String) fieldValue : "");
                break;
            case "ASSET":
                putObject(insertValues, TicketFieldsValuesTable.COLUMN_FIELD_VALUES, fieldValue);
                break;
        }

        return insertValues;
    }

    /**
     * With needToParseSnippetType false the holder type is not read and the result carries null
     * for it; the one-argument overload always reads it.
     */
    public TicketLightFieldData createEntity(Cursor cursor, boolean needToParseSnippetType) {
        long fieldId = getLongColumn(cursor, TicketFieldsValuesTable.COLUMN_FIELD_ID);
        String fieldType = getStringColumn(cursor, TicketFieldsValuesTable.COLUMN_FIELD_TYPE);
        // May be null when the stored type is not one the reader knows; the result then wraps a
        // null field.
        LightField entity = createLightField(cursor, fieldId, fieldType);

        int responderId = getIntColumn(cursor,
                TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID);

        String type = needToParseSnippetType
                ? getStringColumn(cursor, TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_TYPE)
                : null;

        return new TicketLightFieldData(responderId, type, entity);
    }

    @Override
    public TicketLightFieldData createEntity(Cursor cursor) {
        return createEntity(cursor, true);
    }

    private LightField createLightField(Cursor cursor, long id, String type) {
        LightField entity = null;

        // As in getContentValues, switching on a null type throws NullPointerException.
        switch (type) {
            case "URGENT": {
                String value = getStringColumn(cursor, TicketFieldsValuesTable.COLUMN_FIELD_VALUES);
                // Any stored string other than "0" reads as true. For example, "1" gives true, "0"
                // gives false, and a value that is neither still gives true.
                entity = new LightUrgentCheckField();
                ((LightUrgentCheckField) entity).setValue(!"0".equals(value));
                break;
            }
            case "BOOLEAN": {
                String value = getStringColumn(cursor, TicketFieldsValuesTable.COLUMN_FIELD_VALUES);
                entity = new LightCheckField();
                ((LightCheckField) entity).setValue(!"0".equals(value));
                break;
            }
            case "LIST": {
                // The anonymous TypeToken passes the full generic type List<ListOption> to the
                // reader, which a plain Class object could not express.
                List<ListOption> array = getObjectColumn(cursor,
                        TicketFieldsValuesTable.COLUMN_FIELD_VALUES,
                        new TypeToken<List<ListOption>>() {});
                entity = new LightListField();
                ((LightListField) entity).setValue(array);
                break;
            }
            case "TEXT": {
                String str = getStringColumn(cursor, TicketFieldsValuesTable.COLUMN_FIELD_VALUES);
                entity = new LightTextField();
                ((LightTextField) entity).setValue(str);
                break;
            }
            case "ASSET": {
                KnowledgeAsset asset = getObjectColumn(cursor,
                        TicketFieldsValuesTable.COLUMN_FIELD_VALUES,
                        new TypeToken<KnowledgeAsset>() {});
                entity = new LightAssetField();
                ((LightAssetField) entity).setValue(asset);
                break;
            }
        }

        // id and type are set only on a field that was built, and the type stored is the raw
        // string from the row.
        if (entity != null) {
            entity.setId(id);
            entity.setType(type);
        }

        return entity;
    }

    /**
     * Carries only the holder-id column, so an update with these values moves the matched rows to
     * another holder and leaves field id, type, value and row id as they are. The row id then no
     * longer equals the hash built from the new holder id.
     */
    public ContentValues getContentValuesForHolderIdUpdate(int holderId) {
        ContentValues values = new ContentValues();
        putInt(values, TicketFieldsValuesTable.COLUMN_TICKET_OR_KNOWLEDGE_ID, holderId);
        return values;
    }

}
