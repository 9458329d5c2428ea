/*
 * Converts ProcedureData to and from LogicProcedure rows. Writing fills four columns from the
 * entity. Reading takes the id, update time and body from the cursor and hands them to the shared
 * factory.
 */
package com.talsatra.common.persistence.logic.tables.mappers;

import android.content.ContentValues;
import android.database.Cursor;

import com.talsatra.common.entities.tools.logic.ProcedureData;
import com.talsatra.common.persistence.DbEntityMapper;
import com.talsatra.common.persistence.logic.factory.LogicProcedureFactory;
import com.talsatra.common.persistence.logic.tables.LogicProcedureTable;

public class LogicProcedureMapper extends DbEntityMapper<ProcedureData, ProcedureData> {

    @Override
    public ContentValues getContentValues(ProcedureData procedureData) {
        ContentValues contentValues = new ContentValues();
        putInt(contentValues, LogicProcedureTable.COLUMN_PROCEDURE_ID, procedureData.getId());
        putLong(contentValues, LogicProcedureTable.COLUMN_UPDATED, procedureData.getUpdated());
        putString(contentValues, LogicProcedureTable.COLUMN_NAME, procedureData.getProcedureName());
        // The whole entity goes into body through putObject. That is the only column createEntity
        // uses to rebuild the object's content, since the name column is not read back.
        putObject(contentValues, LogicProcedureTable.COLUMN_BODY, procedureData);
        return contentValues;
    }

    @Override
    public ProcedureData createEntity(Cursor cursor) {
        Integer id = getIntColumn(cursor, LogicProcedureTable.COLUMN_PROCEDURE_ID);
        long lastUpdated = getLongColumn(cursor, LogicProcedureTable.COLUMN_UPDATED);
        String body = getStringColumn(cursor, LogicProcedureTable.COLUMN_BODY);
        // Rows whose updated value matches the factory's cache return the same shared instance
        // rather than a new object, so changes to it are seen by every holder.
        return LogicProcedureFactory.getInstance().createLogicProcedure(id, body, lastUpdated);
    }
}
