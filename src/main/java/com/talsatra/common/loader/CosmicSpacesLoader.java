/*
 * Loads cosmic spaces through the content resolver on a background thread and maps each cursor row
 * to a CosmicSpace with CosmicSpaceMapper, newest updated first. The id comes from setId, or from
 * the loader's own id when none was set. A positive id loads that one space, zero loads all
 * spaces, and a negative id yields an empty list. The base loader reloads whenever the action
 * added here is broadcast locally.
 */
package com.talsatra.common.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.talsatra.common.entities.tools.cosmic.CosmicSpace;
import com.talsatra.common.persistence.TalsatraUriMatcher;
import com.talsatra.common.persistence.cosmic.tables.CosmicSpacesTable;
import com.talsatra.common.persistence.cosmic.tables.mappers.CosmicSpaceMapper;

import java.util.ArrayList;
import java.util.List;

/**
 * CosmicSpacesLoader responsible for loading Cosmic Spaces
 * from DB, either a single space by id or all of them.
 */
public class CosmicSpacesLoader extends BaseLoader<CosmicSpace> {

    /**
     * Stays null until setId is called; while null, the loader's own id decides what is loaded.
     */
    private Integer mId;

    /**
     * Creates instance of CosmicSpaceLoader
     *
     * @param context - context of the app
     */
    public CosmicSpacesLoader(final Context context) {
        super(context);
        // The base loader registers this filter in onStartLoading, so this broadcast marks the
        // content changed.
        this.mIntentFilter.addAction(
                "com.talsatra.common.ACTION_COSMIC_SPACES_UPDATE");
    }

    protected String createColumnValueString(final String value) {
        // Wraps the value in double quotes, so 5 becomes "5" with the quotes included.
        return "\"" + value + "\"";
    }

    @Override
    public List<CosmicSpace> loadInBackground() {
        List<CosmicSpace> list = new ArrayList<>();
        ContentResolver resolver = getContext().getContentResolver();
        Cursor cursor = null;

        try {
            int id = this.mId != null ? this.mId : getId();
            // For id 5, the filter reads: space id column IS "5".
            if (id > 0) {
                String where = CosmicSpacesTable.COLUMN_SPACE_ID.getColumnName() +
                        " IS " +
                        createColumnValueString(String.valueOf(id));
                cursor = resolver.query(
                        TalsatraUriMatcher.URI_SPACES_TABLE,
                        null,
                        where,
                        null,
                        CosmicSpacesTable.COLUMN_UPDATED.getColumnName() + " DESC");
            } else if (id == 0) {
                cursor = resolver.query(TalsatraUriMatcher.URI_SPACES_TABLE,
                        null,
                        null,
                        null,
                        CosmicSpacesTable.COLUMN_UPDATED.getColumnName() + " DESC");
            }
            if (cursor != null) {
                // Calling getCount inside the try means any exception it throws is caught and
                // logged here.
                cursor.getCount();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A negative id, a failed query or a null cursor all give an empty list.
        if (cursor == null) {
            return list;
        }

        try {
            CosmicSpaceMapper mapper = new CosmicSpaceMapper();
            if (cursor.moveToFirst()) {
                do {
                    list.add(mapper.createEntity(cursor));
                } while (cursor.moveToNext());
            }
        } finally {
            // The finally block closes the cursor even if mapping a row throws.
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        return list;
    }

    public void setId(final Integer id) {
        // The new id is used by the next loadInBackground run.
        this.mId = id;
    }
}
