/*
 * Drives the ticket Tasks tab and the annotations router activity under Robolectric with the
 * client test app. The first test stores a started procedure with one TAKE_IMAGE action and shows
 * the Tasks tab inside a bare WorkboxHost. It waits for the steps pager to get its adapter, taps
 * the action's picture stub and expects a camera capture intent. The second test asks the router
 * activity for the camera permission and checks that the callback fires only once the permission
 * result reports it granted. An @After hook empties FileProvider's static root cache between
 * tests.
 */
package com.talsatra.baseclient.activities.annotations_activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.activities.annotations_activity.overlay.fragment.ticket_task.TasksFragment
import com.talsatra.common.communication.ticketServerInterface.responses.ticket_tasks.TicketTask
import com.talsatra.common.help_lightning.TicketTaskHandler
import com.talsatra.common.help_lightning.TicketTaskHandlerProvider
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.common.utils.ParseUtils
import com.talsatra.persistance.AuthorityProvider
import com.velrora.permissions.IPermissionProxy
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A workbox's screen, as far as its Tasks tab needs one: it hands the procedure handler to the tab. */
class WorkboxHost : AppCompatActivity(), TicketTaskHandlerProvider {
    /**
     * A dynamic proxy over the TicketTaskHandler interface whose invocation handler ignores every
     * call and answers null, so the tab gets a handler with no procedure logic behind it.
     */
    override fun createTicketTaskHandler(ticketId: Int, chatRoomId: String?, ticketTasks: List<TicketTask>) =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(TicketTaskHandler::class.java)) { _, _, _ -> null } as TicketTaskHandler
}

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class TaskStepActionTest {

    /** The photo's public Uri makes FileProvider keep this test's file roots in a static cache; later tests have their own. */
    @After
    fun forgetFileProviderRoots() = (FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @Test
    fun tappingATakePictureActionOpensTheCamera() {
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        // The task belongs to ticket 5, the ticket id later passed to the tab, and its one step
        // holds one TAKE_IMAGE action, so exactly one picture stub is expected.
        DataBaseManager.getInstance().insertTicketTask(ParseUtils.getTicketTasksParser().fromJson(
            """{"ticket_id":5,"id":1,"task_uuid":"t1","procedure_name":"Pump check","state":"STARTED",
               "steps":[{"type":"PROCEDURE_STEP","id":21,"name":"Valve","step_items":[
                 {"type":"PROCEDURE_ACTION","id":31,"actionType":"TAKE_IMAGE","name":"Photo of the valve"}]}]}""",
            TicketTask::class.java))
        val activity = Robolectric.buildActivity(WorkboxHost::class.java).setup().get()
        // The AppCompat theme is set before the fragment is added and inflates its views.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        // Camera and audio are granted before the tap, and the test then expects the capture
        // intent as the next started activity.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // commitNow attaches the tab synchronously, before the pager lookup below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, TasksFragment.newInstance("v2", 5, "", null)).commitNow()
        // The tab reads the workbox's tasks on the store's worker thread.
        val pager = activity.findViewById<ViewPager>(R.id.steps_pager)
        // The loop polls up to 100 times, 20 ms apart (about 2 s), and drains the main looper each
        // time so a result posted back from the worker thread can set the adapter.
        repeat(100) { if (pager.adapter == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle() } }
        // One more drain runs work that was posted after the adapter was set.
        shadowOf(Looper.getMainLooper()).idle()

        val step = pager.findViewById<RecyclerView>(R.id.tools_recycler_view)
        // Measuring and laying out the list at 1000 by 3000 creates its child views, which the
        // text search below needs.
        step.measure(0, 0)
        step.layout(0, 0, 1000, 3000)
        // single() below fails if the caption appears zero times or more than once.
        val stubs = ArrayList<View>().also { step.findViewsWithText(it, activity.getString(R.string.press_to_take_picture), View.FIND_VIEWS_WITH_TEXT) }
        (stubs.single().parent as View).performClick() // the stub around the caption takes the tap
        shadowOf(Looper.getMainLooper()).idle()

        // If nothing was started, nextStartedActivity is null, and the safe call makes the
        // assertion compare against null.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivity?.action)
    }

    @Test
    fun aCameraRequestFromAFragmentAsksTheUserAndAnswersOnceGranted() {
        val route = Intent().putExtra(AnnotationsViewContentRouterActivity.EXTRA_ROUTE, AnnotationsViewContentRouterActivity.ROUTE_ASSET_KNOWLEDGE)
        val activity = Robolectric.buildActivity(AnnotationsViewContentRouterActivity::class.java, route).setup().get()
        var granted = false
        // The camera is not granted yet, so the activity has to request it rather than answer at
        // once.
        activity.onPermissionRequested(Manifest.permission.CAMERA, object : IPermissionProxy.ICallback {
            override fun onGranted(): Boolean { granted = true; return true }
            override fun onDenied() = false
        })
        assertFalse(granted)

        // The shadow's last recorded request holds the request code and the permission names that
        // the result must echo back.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // The permission is granted in the shadow before the result is delivered, so any check of
        // the held permission during result handling also sees it.
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        assertTrue(granted)
    }
}
