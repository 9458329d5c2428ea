package com.talsatra.baseclient.activities.main_activity.fragments.details

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.utils.ParseUtils
import com.talsatra.persistance.AuthorityProvider
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class DetailsActivityTest {

    /** The folder screen's sync jobs start WorkManager through android-job; later tests start their own. */
    @After
    fun stopWorkManager() = listOf("sDelegatedInstance", "sDefaultInstance").forEach {
        WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun folderScreenListsTheItemsStoredInTheFolder() {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        val items: List<KnowledgeBaseEntity> = gson.fromJson(
            """[{"type":"FOLDER","id":9,"name":"Manuals","count":{"folderCount":1}},
               {"type":"FOLDER","id":10,"parent":9,"name":"Pumps","count":{"folderCount":0}}]""",
            object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        val store = DataBaseManager.getInstance().knowledgeEntitiesDbManager
        store.insertKnowledgeBaseEntitiesSync(items)
        store.insertKnowledgeEntitiesSync(items)
        val folder = store.getBaseEntityByIdSync(9) as KnowledgeFolderEntityDB

        val activity = Robolectric.buildActivity(DetailsActivity::class.java,
            DetailsActivity.createKnowledgeFolderIntent(ApplicationProvider.getApplicationContext(), folder)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.tools_recycler_view)
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        val texts = (0 until list.childCount).flatMap { row ->
            val views = ArrayList<android.view.View>()
            list.getChildAt(row).findViewsWithText(views, "Pumps", android.view.View.FIND_VIEWS_WITH_TEXT)
            views.map { (it as TextView).text.toString() }
        }
        assertTrue(texts.toString(), "Pumps" in texts)
    }
}
