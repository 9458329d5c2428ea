/*
 * Opens a SQLite database whose file name carries the current user's id, so each user gets a
 * separate database file. On first creation it builds the base tables through the parent class,
 * then the knowledge asset, asset AR scene and AR scene node tables.
 */
package com.talsatra.common.managers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.talsatra.common.BaseTalsaTraApplication;
import com.talsatra.common.persistence.BaseTalsatraSQLiteHelper;
import com.talsatra.common.persistence.DbConstants;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeArSceneNodeTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetArSceneTable;
import com.talsatra.common.persistence.knowledge.tables.KnowledgeAssetTable;

public class TalsatraSQLiteHelper extends BaseTalsatraSQLiteHelper {

    public TalsatraSQLiteHelper(Context context) {
        super(context, getCurrentUserDatabaseName(), null, DbConstants.DATABASE_VERSION);
    }

    private static String getCurrentUserDatabaseName() {
        // Example: user id 42 gives the name com.talsatra_42.db. The id is read on every call, and
        // isUserAligned relies on that.
        return "com.talsatra_" + BaseTalsaTraApplication.getInstance().getHLApiProvider().getUserId() + ".db";
    }

    /**
     * True while the current user id matches the name fixed at construction. A user switch
     * since then makes it false.
     */
    public boolean isUserAligned() {
        return getDatabaseName().equals(getCurrentUserDatabaseName());
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The base tables are created first, then the knowledge tables.
        super.onCreate(db);
        createAdditionalTables(db);
    }

    protected void createAdditionalTables(SQLiteDatabase db) {
        // The asset table exposes static accessors, while each AR scene table takes its name from
        // its companion and its columns from a new instance.
        createTable(db, KnowledgeAssetTable.getTableName(), KnowledgeAssetTable.getTableColumns());
        createTable(db, KnowledgeAssetArSceneTable.Companion.getTableName(), new KnowledgeAssetArSceneTable().getTableColumns());
        createTable(db, KnowledgeArSceneNodeTable.Companion.getTableName(), new KnowledgeArSceneNodeTable().getTableColumns());
    }
}
