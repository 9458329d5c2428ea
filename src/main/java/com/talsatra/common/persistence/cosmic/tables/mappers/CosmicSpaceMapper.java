/*
 * Converts between CosmicSpace objects and CosmicSpaces rows. Writing stores id, update time, name
 * and the whole object as body. Reading rebuilds the object from body through the shared
 * CosmicSpaceFactory cache.
 */
package com.talsatra.common.persistence.cosmic.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.entities.tools.cosmic.CosmicSpace;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.cosmic.factory.CosmicSpaceFactory;
import com.talsatra.common.persistence.cosmic.tables.CosmicSpacesTable;

public class CosmicSpaceMapper extends DbEntityMapper<CosmicSpace, CosmicSpace> {

    @Override
    public ContentValues getContentValues(CosmicSpace cosmicSpace) {
        ContentValues contentValues = new ContentValues();
        putInt(contentValues, CosmicSpacesTable.COLUMN_SPACE_ID, cosmicSpace.getId());
        putLong(contentValues, CosmicSpacesTable.COLUMN_UPDATED, cosmicSpace.getUpdated());
        putString(contentValues, CosmicSpacesTable.COLUMN_NAME, cosmicSpace.getName());
        putObject(contentValues, CosmicSpacesTable.COLUMN_BODY, cosmicSpace);
        return contentValues;
    }

    /**
     * Only space_id, updated and body are read; name is not, so its value comes from the body
     * alone. If updated matches the factory's record for that id, the cached instance is returned
     * instead of a fresh parse, so repeated reads may yield the same object.
     */
    @Override
    public CosmicSpace createEntity(final Cursor cursor) {
        Integer localId = getIntColumn(cursor, CosmicSpacesTable.COLUMN_SPACE_ID);
        long updated = getLongColumn(cursor, CosmicSpacesTable.COLUMN_UPDATED);
        String body = getStringColumn(cursor, CosmicSpacesTable.COLUMN_BODY);
        return CosmicSpaceFactory.getInstance().createCosmicSpace(localId, body, updated);
    }
}
