/*
 * Runs the statements that DbUpdateInfoHolder returns for the asset scene update against an
 * in-memory SQLite database holding the older scene table. It then checks that mobile_identifier
 * can be written and that a second row with the same value is rejected.
 */
package com.talsatra.common.persistence

import android.database.sqlite.SQLiteConstraintException
import android.database.sqlite.SQLiteDatabase
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DbUpdateInfoHolderTest {

    @Test
    fun theSceneUpdateAddsTheMobileIdentifierAndKeepsItUnique() {
        val db = SQLiteDatabase.create(null)
        // The scene table as version 46 made it, before the columns of version 47.
        db.execSQL("CREATE TABLE KnowledgeAssetSceneTable(_id INTEGER PRIMARY KEY AUTOINCREMENT, item_id INTEGER not null unique, url TEXT)")

        DbUpdateInfoHolder().getSqlForDbUpdate(DbUpdateInfoHolder.UPDATE_TABLE_ASSET_SCENES).forEach(db::execSQL)

        db.execSQL("INSERT INTO KnowledgeAssetSceneTable(item_id, mobile_identifier) VALUES (1, 'scene-a')")
        assertThrows(SQLiteConstraintException::class.java) {
            // item_id 2 is distinct, so only the repeated mobile_identifier can raise the
            // constraint error.
            db.execSQL("INSERT INTO KnowledgeAssetSceneTable(item_id, mobile_identifier) VALUES (2, 'scene-a')")
        }
        db.close()
    }
}
