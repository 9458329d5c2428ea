/*
 * Loads every logic procedure through the content resolver on a background thread, newest updated
 * first, and maps each cursor row to a ProcedureData with LogicProcedureMapper. The base loader
 * runs it again whenever the action added here is broadcast locally.
 */
package com.talsatra.common.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.talsatra.common.entities.tools.logic.ProcedureData;
import com.talsatra.common.persistence.TalsatraUriMatcher;
import com.talsatra.common.persistence.logic.tables.LogicProcedureTable;
import com.talsatra.common.persistence.logic.tables.mappers.LogicProcedureMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * LogicProcedureLoader responsible for loading all Logic Procedures from DB.
 */
public class LogicProcedureLoader extends BaseLoader<ProcedureData> {

    /**
     * Creates instance of LogicProcedureLoader
     *
     * @param context - context of the app
     */
    public LogicProcedureLoader(final Context context) {
        super(context);
        // The base loader registers this filter when loading starts, so this broadcast triggers a
        // reload.
        this.mIntentFilter.addAction(
                "com.talsatra.common.ACTION_LOGIC_PROCEDURE_UPDATE");
    }

    @Override
    public List<ProcedureData> loadInBackground() {
        List<ProcedureData> list = new ArrayList<>();
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;

        try {
            cursor = resolver.query(TalsatraUriMatcher.URI_PROCEDURE_TABLE,
                    null,
                    null,
                    null,
                    LogicProcedureTable.COLUMN_UPDATED.getColumnName() + " DESC");
            if (cursor != null) {
                // Calling getCount inside the try means any exception it throws is handled here.
                cursor.getCount();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // On failure the cursor is closed and set to null, so the code falls through to return
            // the earlier result.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            cursor = null;
        }
        if (cursor == null) {
            // Returns the last delivered list instead of an empty one; this is null if nothing has
            // been delivered yet.
            return this.mData;
        }

        try {
            LogicProcedureMapper mapper = new LogicProcedureMapper();
            if (cursor.moveToFirst()) {
                do {
                    list.add(mapper.createEntity(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            if (!cursor.isClosed()) {
                // The finally block closes the cursor even if mapping a row throws.
                cursor.close();
            }
        }
        return list;
    }
}
