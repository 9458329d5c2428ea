/*
 * Opens DetailsActivity for knowledge folders and images stored in the local database, and checks
 * what the screen lists, shows and saves. storeItems registers the content provider and parses
 * server-style JSON with the knowledge entity factory. It then writes base and per-type rows and
 * returns the store, so a test can read the stored DB entity back and build the launch intent from
 * it. Two @After hooks end the lifecycle of every recorded screen and clear the WorkManager
 * delegate. Asynchronous work is awaited by draining the main looper, in bounded polling loops
 * where a worker thread is involved.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.details

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.observemedia.ObserveMediaActivity
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeFolderEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeImageEntityDB
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse
import com.talsatra.common.managers.PersistenceManager
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.utils.ParseUtils
import com.talsatra.persistance.AuthorityProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class DetailsActivityTest {

    /** The folder screen's sync jobs queue on the test app's WorkManager; later tests start their own. */
    @After
    fun stopWorkManager() = WorkManagerImpl.setDelegate(null)

    private val screens = mutableListOf<ActivityController<DetailsActivity>>()

    /** Closed details screens leave the store's broadcasts, which later tests' jobs send. */
    @After
    fun closeScreens() = screens.forEach { it.pause().stop().destroy() }

    /**
     * The controller is recorded in screens before the activity is returned, so every screen
     * opened through this helper is destroyed after the test.
     */
    private fun openDetails(intent: Intent): DetailsActivity =
        Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().also { screens += it }.get()

    /** Stores the server's knowledge [json] locally, as the sync jobs do. */
    private fun storeItems(json: String): DataBaseManager.KnowledgeEntitiesManager {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        val items: List<KnowledgeBaseEntity> = gson.fromJson(json, object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        // apply returns the store itself, so callers can read items back by id right after both
        // inserts.
        return DataBaseManager.getInstance().knowledgeEntitiesDbManager.apply {
            insertKnowledgeBaseEntitiesSync(items)
            insertKnowledgeEntitiesSync(items)
        }
    }

    @Test
    fun folderScreenListsTheItemsStoredInTheFolder() {
        // Folder 9 holds one child folder, 10 ("Pumps"), which is linked to it through "parent".
        val store = storeItems(
            """[{"type":"FOLDER","id":9,"name":"Manuals","count":{"folderCount":1}},
               {"type":"FOLDER","id":10,"parent":9,"name":"Pumps","count":{"folderCount":0}}]""")
        // The cast expects the stored FOLDER row to come back as KnowledgeFolderEntityDB.
        val folder = store.getBaseEntityByIdSync(9) as KnowledgeFolderEntityDB

        val activity = Robolectric.buildActivity(DetailsActivity::class.java,
            DetailsActivity.createKnowledgeFolderIntent(ApplicationProvider.getApplicationContext(), folder)).setup().get()
        // Draining the looper lets the folder's contents load before the list is inspected.
        shadowOf(Looper.getMainLooper()).idle()

        val list = activity.findViewById<RecyclerView>(R.id.tools_recycler_view)
        // The list is measured and laid out at 1000 by 2000 so that it creates row views to
        // search.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        // Each laid-out row is searched for views whose text contains "Pumps", and their texts are
        // collected; the assertion message prints that list when it fails.
        val texts = (0 until list.childCount).flatMap { row ->
            val views = ArrayList<android.view.View>()
            list.getChildAt(row).findViewsWithText(views, "Pumps", android.view.View.FIND_VIEWS_WITH_TEXT)
            views.map { (it as TextView).text.toString() }
        }
        assertTrue(texts.toString(), "Pumps" in texts)
        // isShown is false when the empty-folder title or any of its parents is not visible.
        assertFalse("no empty-folder notice over a listed item", activity.findViewById<View>(R.id.empty_view_title).isShown)
    }

    @Test
    fun folderDetailsShowTheNameAndOfferNoEditorOutsideEditing() {
        val folder = storeItems("""[{"type":"FOLDER","id":9,"name":"Manuals","count":{"folderCount":0}}]""")
            .getBaseEntityByIdSync(9) as KnowledgeFolderEntityDB
        // An organization configuration parsed from an empty JSON object is stored before the
        // screen opens.
        PersistenceManager.getInstance().setOrganizationConfiguration(Gson().fromJson("{}", OrganizationConfigurationResponse::class.java), false)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The screen is opened from the intent the starter puts on the host's shadow, the same
        // intent the app would launch.
        DetailsActivity.startKnowledgeFolderDetails(host, folder)
        val activity = openDetails(shadowOf(host).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.findViewById<View>(R.id.folder_more_info_title_tv).isShown)
        // The title must be shown and the name editor hidden while the screen is not in edit mode.
        assertFalse("no name editor outside edit mode", activity.findViewById<View>(R.id.name_edit).isShown)
    }

    @Test
    fun favoriteTapOnFolderDetailsIsStoredAfterARotation() {
        val store = storeItems("""[{"type":"FOLDER","id":9,"name":"Manuals","count":{"folderCount":0}}]""")
        val folder = store.getBaseEntityByIdSync(9) as KnowledgeFolderEntityDB
        PersistenceManager.getInstance().setOrganizationConfiguration(Gson().fromJson("{}", OrganizationConfigurationResponse::class.java), false)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        DetailsActivity.startKnowledgeFolderDetails(host, folder)
        // This controller is added to screens directly, because the test needs it for recreate.
        val screen = Robolectric.buildActivity(DetailsActivity::class.java, shadowOf(host).nextStartedActivity).setup().also { screens += it }
        shadowOf(Looper.getMainLooper()).idle()
        // recreate runs the activity through a configuration change and returns the new instance;
        // the checkbox tapped below belongs to that instance.
        val activity = screen.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()

        activity.findViewById<View>(R.id.knowledge_item_favorites_cb).performClick()
        // The favorite write finishes off the main thread, so row 9 is reread up to 50 times, 100
        // ms apart, draining the looper before each read.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (store.getBaseEntityByIdSync(9).isMyFavorite) break
            Thread.sleep(100)
        }
        assertTrue(store.getBaseEntityByIdSync(9).isMyFavorite)
    }

    @Test
    fun itemDetailsShowThePreviewAndATapOnItOpensTheImage() {
        // The image URL points at port 1 on localhost, where nothing is served.
        val image = storeItems("""[{"type":"IMAGE","id":11,"parent":9,"name":"Pump","url":"http://localhost:1/pump.jpg"}]""")
            .getBaseEntityByIdSync(11) as KnowledgeImageEntityDB
        PersistenceManager.getInstance().setOrganizationConfiguration(Gson().fromJson("{}", OrganizationConfigurationResponse::class.java), false)
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // A fragment attached to the host acts as the caller of startKnowledgeItemDetails, and the
        // started intent then appears on the host's shadow.
        val caller = Fragment().also { host.supportFragmentManager.beginTransaction().add(it, null).commitNow() }
        DetailsActivity.startKnowledgeItemDetails(caller, image, false, false)
        val activity = openDetails(shadowOf(host).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idle()

        // The start-procedure button is GONE for an image item.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.start_procedure).visibility)
        val preview = activity.findViewById<View>(R.id.knowledge_item_more_info_layout)
        // The preview is measured at an exact width of 1000 with unbounded height, so a positive
        // measured height means it takes up space.
        preview.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        assertTrue("a preview the user can see and tap", preview.measuredHeight > 0)
        // The network state manager is started with this activity before the preview is tapped.
        NetworkAndInternetStateManager.startup(activity)
        preview.performClick()
        var opened: Intent? = null
        // The tap's effect can arrive after a worker thread finishes, so the loop polls for a
        // started activity up to 50 times, 100 ms apart.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            opened = shadowOf(activity).nextStartedActivity
            if (opened != null) break
            Thread.sleep(100)
        }
        // The opened intent's component must name ObserveMediaActivity; if nothing opened, the
        // safe calls compare against null.
        assertEquals(ObserveMediaActivity::class.java.name, opened?.component?.className)
    }
}
