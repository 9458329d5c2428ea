/*
 * Maps ticket recipients to and from rows of the recipients table. Name, organization, role, user
 * type and online status are stored as plain or enum columns, and the group list as an object
 * column. getContentValues and createEntity cover the same seven columns, so a row written by one
 * reads back through the other.
 */
package com.talsatra.common.persistence.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.communication.enums.OnlineState;
import com.talsatra.common.communication.ticketServerInterface.responses.TicketRecipient;
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.tables.TicketRecipientsTable;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public class TicketRecipientsMapper extends DbEntityMapper<TicketRecipient, TicketRecipient> {

    @Override
    public ContentValues getContentValues(TicketRecipient entity) {
        ContentValues contentValues = new ContentValues();

        putInt(contentValues, TicketRecipientsTable.COLUMN_USER_ID, entity.getId());
        putString(contentValues, TicketRecipientsTable.COLUMN_DISPLAY_NAME, entity.getDisplayName());
        putString(contentValues, TicketRecipientsTable.COLUMN_ORGANIZATION, entity.getOrganization());
        putString(contentValues, TicketRecipientsTable.COLUMN_ROLE, entity.getRole());
        GetUserDataResponse.UserTypes userType = entity.getUserType();
        putEnum(contentValues, TicketRecipientsTable.COLUMN_TYPE, userType);
        putEnum(contentValues, TicketRecipientsTable.COLUMN_ONLINE_STATUS, entity.getOnlineStatus());
        // Groups go in as an object and come back in createEntity through a List<String>
        // TypeToken, so the stored form must decode to strings.
        putObject(contentValues, TicketRecipientsTable.COLUMN_GROUPS, entity.getGroups());

        return contentValues;
    }

    /**
     * Reads each column by its constant, so the cursor must include all seven recipient columns;
     * the values go to the constructor in the same order the getters are written above.
     */
    @Override
    public TicketRecipient createEntity(Cursor cursor) {
        int id = getIntColumn(cursor, TicketRecipientsTable.COLUMN_USER_ID);
        String displayName = getStringColumn(cursor, TicketRecipientsTable.COLUMN_DISPLAY_NAME);
        String organization = getStringColumn(cursor, TicketRecipientsTable.COLUMN_ORGANIZATION);
        String role = getStringColumn(cursor, TicketRecipientsTable.COLUMN_ROLE);
        GetUserDataResponse.UserTypes userType = getEnumColumn(cursor, TicketRecipientsTable.COLUMN_TYPE, GetUserDataResponse.UserTypes.class);
        OnlineState onlineStatus = getEnumColumn(cursor, TicketRecipientsTable.COLUMN_ONLINE_STATUS, OnlineState.class);
        List<String> groups = getObjectColumn(cursor, TicketRecipientsTable.COLUMN_GROUPS, new TypeToken<List<String>>() {});

        return new TicketRecipient(id, displayName, organization, role, userType, onlineStatus, groups);
    }
}
