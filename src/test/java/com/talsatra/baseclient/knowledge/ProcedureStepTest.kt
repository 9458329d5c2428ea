/*
 * Robolectric tests for knowledge procedures. openFirstStep parses procedure items from JSON with
 * the knowledge type factory, stores them, opens the procedure in DetailsActivity and taps its
 * first step. The tests then check what the step shows, that pull-to-refresh schedules a fetch
 * job, that ProcedureStepsContainerViewModel marks its state as an update after a
 * KnowledgeProcedureUpdatedEvent, and that a branching action makes its step report branching.
 * Data loads on worker threads, so the tests poll: each pass sleeps briefly and idles the main
 * looper until the expected state appears or the tries run out.
 */
package com.talsatra.baseclient.knowledge

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import com.evernote.android.job.JobManager
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.activities.main_activity.fragments.details.DetailsActivity
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ProcedureStepsContainerViewModel
import com.talsatra.baseclient.knowledge.view.fragement.procedure.steps.ToolbarProcedureStepFragment
import com.talsatra.common.bus.FBEventBus
import com.talsatra.common.bus.events.knowledge.KnowledgeProcedureUpdatedEvent
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepActionEntityDB
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeProcedureStepEntityDB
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
class ProcedureStepTest {

    /** The procedure screen's sync job queues on the test app's WorkManager; later tests start their own. */
    @After
    fun stopWorkManager() = WorkManagerImpl.setDelegate(null)

    /** Lays the list out; the procedure and its steps come from the store on worker threads. */
    private fun RecyclerView.laidOut() = apply { measure(0, 0); layout(0, 0, 1000, 3000) }

    @Test
    fun aStepShowsItsTextImageAndVideo() {
        // Procedure 20 has one step, 21. Items 22–24 are children of the step, ordered by
        // orderIndex: an image, a video and a text.
        val activity = openFirstStep(20,
            """[{"type":"PROCEDURE","id":20,"name":"Pump check"},
               {"type":"PROCEDURE_STEP","id":21,"parent":20,"name":"Open","orderIndex":0},
               {"type":"IMAGE","id":22,"parent":21,"name":"valve.jpg","description":"Closed valve","url":"file:///valve.jpg","orderIndex":0},
               {"type":"VIDEO","id":23,"parent":21,"name":"turn.mp4","description":"Turn left","url":"file:///turn.mp4","orderIndex":1},
               {"type":"TEXT","id":24,"parent":21,"name":"Note","description":"Turn the valve left","orderIndex":2}]""")

        // The step's own list is searched inside the steps pager, so the procedure's list of steps
        // in the activity is not picked up by mistake.
        val step = activity.findViewById<View>(R.id.steps_pager).findViewById<RecyclerView>(R.id.tools_recycler_view).laidOut()
        val rows = (0 until step.childCount).map { step.getChildAt(it) }
        // The image and video descriptions must each appear in a shown view of some row.
        for (description in listOf("Closed valve", "Turn left")) assertTrue(description, rows.any { row ->
            ArrayList<View>().also { row.findViewsWithText(it, description, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown } })
        // The text item is expected to be shown in a WebView with id message.
        assertTrue(rows.any { row -> row.findViewById<WebView>(R.id.message)?.isShown == true })
    }

    @Test
    fun pullToRefreshOnAStepFetchesTheProcedure() {
        val activity = openFirstStep(40,
            """[{"type":"PROCEDURE","id":40,"name":"Valve check"},
               {"type":"PROCEDURE_STEP","id":41,"parent":40,"name":"Close","orderIndex":0},
               {"type":"TEXT","id":42,"parent":41,"name":"Note","description":"Close the valve","orderIndex":0}]""")

        // Jobs already scheduled under this tag are cancelled first, so the later check sees only
        // what onRefresh schedules. The tag carries the procedure id, 40.
        JobManager.instance().cancelAllForTag("get_procedure#40")
        // This walks the fragment tree depth-first, because the step fragment is nested inside
        // child fragment managers.
        fun FragmentManager.all(): List<Fragment> = fragments.flatMap { listOf(it) + it.childFragmentManager.all() }
        activity.supportFragmentManager.all().filterIsInstance<ToolbarProcedureStepFragment>().first().onRefresh()
        assertTrue(JobManager.instance().getAllJobRequestsForTag("get_procedure#40").isNotEmpty())
    }

    @Test
    fun anUpdateOfAProcedureWithoutStepsIsShown() {
        // This test uses no activity. It stores a procedure with no steps and drives the view
        // model directly.
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        val items: List<KnowledgeBaseEntity> = gson.fromJson("""[{"type":"PROCEDURE","id":30,"name":"Draft"}]""",
            object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        // The items are written with both insert methods, as openFirstStep does.
        DataBaseManager.getInstance().knowledgeEntitiesDbManager.apply { insertKnowledgeBaseEntitiesSync(items); insertKnowledgeEntitiesSync(items) }

        val models = ViewModelStore()
        // Factory(30, 0) builds the view model for procedure 30 in a private store, so
        // models.clear() can end it within the test.
        val state = ViewModelProvider(models, ProcedureStepsContainerViewModel.Factory(30, 0))
            .get(ProcedureStepsContainerViewModel::class.java).procedureEntityDB
        // The first poll waits, up to 100 × 20 ms, for the stored procedure to load. Otherwise the
        // later update could not be told apart from the first load.
        repeat(100) { if (state.value?.procedureEntityDB == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // The event carries the same id, 30, as the procedure the view model loaded.
        FBEventBus.getBus().post(KnowledgeProcedureUpdatedEvent(30))
        repeat(100) { if (state.value?.isUpdate != true) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // Clearing the store ends the view model. The assertion reads the state the test already
        // captured.
        models.clear()
        assertTrue(state.value!!.isUpdate)
    }

    @Test
    fun aStepWithABranchingActionIsShownAsBranchingBeforeItsCountsAreRead() {
        // A fresh step with one action of type PROCEDURE_ACTION and actionType BRANCHING. No
        // counts are set on it.
        val step = KnowledgeProcedureStepEntityDB()
        step.addItem(KnowledgeProcedureStepActionEntityDB().apply { type = "PROCEDURE_ACTION"; actionType = "BRANCHING" })
        assertTrue(step.isContainBranching)
    }

    /** Stores the procedure's items, opens the procedure in DetailsActivity and taps its first step. */
    private fun openFirstStep(procedureId: Int, itemsJson: String): DetailsActivity {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        val items: List<KnowledgeBaseEntity> = gson.fromJson(itemsJson, object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        val store = DataBaseManager.getInstance().knowledgeEntitiesDbManager
        store.insertKnowledgeBaseEntitiesSync(items)
        store.insertKnowledgeEntitiesSync(items)
        // The cast fails if the stored entity for this id is not a procedure.
        val procedure = store.getBaseEntityByIdSync(procedureId) as KnowledgeProcedureEntityDB

        val activity = Robolectric.buildActivity(DetailsActivity::class.java,
            DetailsActivity.createKnowledgeProcedureIntent(ApplicationProvider.getApplicationContext(), procedure)).setup().get()
        val steps = activity.findViewById<RecyclerView>(R.id.tools_recycler_view)
        // The list of steps is laid out again on each pass. Polling stops once a row exists, or
        // after 100 tries of 20 ms.
        repeat(100) { if (steps.laidOut().childCount == 0) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // Clicking the first row opens that step. The caller then searches the activity for its
        // views.
        steps.getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }
}
