/*
 * Checks that knowledge items parsed from server-style JSON survive a round trip through the local
 * store, under Robolectric with the common test app. Each test registers the content provider and
 * parses a JSON array with a Gson that carries the knowledge entity type adapter factory. It then
 * writes the list with the store's synchronous inserts and reads it back. The first test reads the
 * base row by id. The second runs the search loader with a type filter and a name query. The third
 * joins the base table with the document table and hands the row to the document mapper.
 */
package com.talsatra

import androidx.test.core.app.ApplicationProvider
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.talsatra.baseclient.knowledge.model.loader.search.KnowledgeSearchAllItemsEntitiesLoader
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeFolder
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.persistence.knowledge.tables.KnowledgeBaseEntityTable
import com.talsatra.common.persistence.knowledge.tables.KnowledgeDocumentTable
import com.talsatra.common.persistence.knowledge.tables.mappers.KnowledgeDocumentMapper
import com.talsatra.common.utils.ParseUtils
import com.talsatra.persistance.AuthorityProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCommonApp::class)
class KnowledgeStoreTest {

    @Test
    fun knowledgeItemsFromTheServerAreStoredAndReadBack() {
        // The provider is registered under the app's authority before any store call in the test.
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        // With the factory registered, each element's "type" field selects the concrete subclass,
        // which the assertion below checks for "FOLDER".
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        // The anonymous TypeToken keeps the element type List<KnowledgeBaseEntity> at runtime,
        // which a plain class literal would lose to erasure.
        val items: List<KnowledgeBaseEntity> = gson.fromJson(
            """[{"type":"FOLDER","id":9,"name":"Manuals","description":"Pump manuals","count":{"folderCount":2}}]""",
            object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        assertTrue(items[0] is KnowledgeFolder)

        val store = DataBaseManager.getInstance().knowledgeEntitiesDbManager
        // The list is written twice, once through the base-entity insert and once through the
        // entity insert; the third test's join reads rows from both the base and the document
        // table after the same pair of calls.
        store.insertKnowledgeBaseEntitiesSync(items)
        store.insertKnowledgeEntitiesSync(items)

        // The read uses the server id 9, and the stored type string must equal the JSON
        // discriminator "FOLDER".
        val stored = store.getBaseEntityByIdSync(9)
        assertEquals("Manuals", stored.name)
        assertEquals("Pump manuals", stored.description)
        assertEquals("FOLDER", stored.type)
    }

    @Test
    fun aSearchFilteredByTypeFindsTheStoredItem() {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        val items: List<KnowledgeBaseEntity> = gson.fromJson("""[{"type":"VIDEO","id":4,"name":"Pump repair"}]""",
            object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        DataBaseManager.getInstance().knowledgeEntitiesDbManager.insertKnowledgeBaseEntitiesSync(items)

        // The search over custom fields is a raw SELECT whose type filter is bound from its arguments.
        val loader = KnowledgeSearchAllItemsEntitiesLoader(ApplicationProvider.getApplicationContext())
        // The arguments are the field to search, the allowed types and the text: "Pump repair"
        // matches "Pump" on NAME with only VIDEO allowed, so the result holds only id 4.
        loader.updateLoaderArgs("NAME", arrayListOf("VIDEO"), "Pump")
        // Calling loadInBackground directly runs the query on the test thread; a null result fails
        // at the !!.
        assertEquals(listOf(4), loader.loadInBackground()!!.map { it.itemId })
    }

    @Test
    fun aSubtypeMapperBuildsTheWholeItemFromAJoinedRow() {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        val items: List<KnowledgeBaseEntity> = gson.fromJson("""[{"type":"DOCUMENT","id":5,"name":"Pump manual","url":"manual.pdf"}]""",
            object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        val store = DataBaseManager.getInstance().knowledgeEntitiesDbManager
        store.insertKnowledgeBaseEntitiesSync(items)
        store.insertKnowledgeEntitiesSync(items)

        val base = KnowledgeBaseEntityTable.getTableName()
        // The where clause is raw SQL qualified with the base table's name, so it names the base
        // table's item id column even when both joined tables are in scope, and it selects item 5.
        val cursor = store.getCursorForFullItemTableJoin(base, KnowledgeDocumentTable.getTableName(),
            base + "." + KnowledgeBaseEntityTable.COLUMN_ITEM_ID.COLUMN_NAME + " = 5")
        // moveToFirst returns false on an empty result, so the test fails here if the join found
        // no row for item 5.
        assertTrue(cursor.moveToFirst())
        // One joined row feeds the mapper both the base column (name) and the document column
        // whose "url" value comes back as remoteUri.
        val document = KnowledgeDocumentMapper().createEntity(cursor)
        cursor.close()
        assertEquals("Pump manual" to "manual.pdf", document.name to document.remoteUri)
    }
}
