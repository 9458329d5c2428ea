/*
 * Robolectric tests that host MainKnowledgeFragment in a bare AppCompatActivity and check what the
 * user sees: the search bar opening and closing, the upload sheet's rows, the filter bar text and
 * selection counter of the inner KnowledgeRootFragment, the dialog for an abandoned ticket push,
 * and the filter sheet after the activity is recreated. knowledgeTab builds the whole stack and
 * keeps the activity controller in screen, so a test can recreate the activity later and look up
 * the fragments again. After an action, the tests idle the main looper so that posted work runs
 * before the assertions read the views.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.main_ticket_screen

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.knowledge.model.enums.filter.EKnowledgeFilterType
import com.talsatra.baseclient.knowledge.view.fragement.KnowledgeRootFragment
import com.talsatra.baseclient.knowledge.view.fragement.dialog.FilterByDialogFragment
import com.talsatra.baseclient.utils.fcm.PushedTicket
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.communication.userServerInterface.responses.OrganizationConfigurationResponse
import com.talsatra.common.entities.PushObject
import com.talsatra.common.managers.PersistenceManager
import com.talsatra.common.persistence.TalsatraContentProvider
import com.talsatra.persistance.AuthorityProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class MainKnowledgeFragmentTest {

    /**
     * The controller from the most recent knowledgeTab call. It is lateinit, so reading it before
     * knowledgeTab has run throws. filterPickedInTheSheetAfterARotationFiltersTheList uses it to
     * recreate the activity and to reach the rebuilt fragments.
     */
    private lateinit var screen: ActivityController<AppCompatActivity>

    private fun knowledgeTab(): MainKnowledgeFragment {
        // The content provider is registered before the activity and fragment exist, so content
        // queries made while they start go to the app's provider under its authority.
        Robolectric.setupContentProvider(TalsatraContentProvider::class.java, AuthorityProvider.CONTENT_AUTHORITY)
        screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        val activity = screen.get()
        // The theme is set before the fragment is added, so the fragment's views are inflated with
        // an AppCompat theme.
        activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        return MainKnowledgeFragment().also {
            // commitNow adds the fragment synchronously, so requireView works on the returned
            // fragment without idling the looper first.
            activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
        }
    }

    @Test
    fun searchMenuOpensTheSearchBarAndDismissClosesIt() {
        val fragment = knowledgeTab()
        val searchBar = fragment.requireView().findViewById<View>(R.id.search_toolbar)
        // The search bar starts hidden. The test then checks that it changes from GONE to VISIBLE
        // and back to GONE.
        assertEquals(View.GONE, searchBar.visibility)

        // performIdentifierAction runs the same menu handler as a tap on the search item.
        fragment.getToolBar().menu.performIdentifierAction(R.id.action_search, 0)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, searchBar.visibility)

        fragment.dismissSearch()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.GONE, searchBar.visibility)
    }

    @Test
    fun addSheetOffersItsSourcesAndTheDocumentRowOpensThePicker() {
        val fragment = knowledgeTab()
        // All three flags are true, and the test expects a visible row for each of the gallery,
        // document and camera sources.
        val sheet = DataUploadBottomSheet.newInstance(true, true, true)
        sheet.show(fragment.childFragmentManager, "KnowledgeUpload")
        shadowOf(Looper.getMainLooper()).idle()

        val rows = listOf(R.id.upload_with_gallery, R.id.upload_with_document, R.id.upload_with_camera)
            .map { sheet.dialog!!.findViewById<View>(it) }
        rows.forEach {
            // Each row is measured at an exact width of 1000 px with an unconstrained height. A
            // positive measured height means the row has content to lay out.
            it.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            assertTrue("a row the user can see and tap", it.measuredHeight > 0)
        }
        // Index 1 is the document row, following the order of the id list above.
        rows[1].performClick()
        // nextStartedActivity returns the intent the shadow recorded when the row was clicked. The
        // document row is expected to launch ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(fragment.requireActivity()).nextStartedActivity.action)
    }

    @Test
    fun filterBarNamesTheFiltersAndTheCounterCountsThePickedItems() {
        val fragment = knowledgeTab()
        shadowOf(Looper.getMainLooper()).idle()
        // The list fragment is looked up in the tab's child manager after idling. The cast fails
        // if no fragment has that tag.
        val list = fragment.childFragmentManager.findFragmentByTag(KnowledgeRootFragment.TAG) as KnowledgeRootFragment
        // The filter names are passed in upper case and shown lower-cased, comma-separated and in
        // the given order: "VIDEO", "PDF" becomes "video, pdf".
        list.onFilterBySelected(arrayListOf("VIDEO", "PDF"))
        assertEquals("Filtered by: video, pdf", list.requireView().findViewById<TextView>(R.id.filter_by_tv).text.toString())

        val counter = list.requireView().findViewById<TextView>(R.id.tv_selected_item)
        // Picking entities with ids 1 and 2 checks that the counter uses the singular for one item
        // and the plural for two.
        list.onItemPicked(KnowledgeBaseEntityDB(1))
        assertEquals("1 item selected", counter.text.toString())
        list.onItemPicked(KnowledgeBaseEntityDB(2))
        assertEquals("2 items selected", counter.text.toString())
    }

    @Test
    fun abandonedPushWithNoTicketShownShowsItsDialog() {
        val fragment = knowledgeTab()
        shadowOf(Looper.getMainLooper()).idle()

        // handlePushNotification returns true when the fragment handles the push itself. Here it
        // handles an abandoned push for ticket 5 while no ticket is on screen.
        assertTrue(fragment.handlePushNotification(PushedTicket(PushObject.PushTypes.TICKET_ABANDONED, 5)))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("the abandoned-ticket dialog is shown", dialog is AlertDialog && dialog.isShowing)
        // The dialog's message names the ticket id carried by the push, 5.
        assertEquals("Ticket 5 was declined by everyone.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun filterSheetIsShownAgainAfterARotation() {
        // This test skips knowledgeTab and shows the filter sheet directly on a bare activity, so
        // only the dialog fragment is restored across the recreation.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        controller.get().setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar)
        // The sheet offers the OFFLINE and PRIVATE filters and starts with nothing selected.
        FilterByDialogFragment.newInstance(arrayOf(EKnowledgeFilterType.OFFLINE, EKnowledgeFilterType.PRIVATE), arrayListOf(), null)
            .show(controller.get().supportFragmentManager, "filter")
        shadowOf(Looper.getMainLooper()).idle()

        // recreate tears down and rebuilds the activity. The fragment manager restores the sheet
        // under its "filter" tag, and get() returns the new activity.
        val sheet = controller.recreate().get().supportFragmentManager.findFragmentByTag("filter") as FilterByDialogFragment
        shadowOf(Looper.getMainLooper()).idle()
        // requireDialog throws if the restored fragment has no dialog, so the test fails either
        // way unless the dialog was rebuilt and is showing.
        assertTrue(sheet.requireDialog().isShowing)
    }

    @Test
    fun filterPickedInTheSheetAfterARotationFiltersTheList() {
        // An organisation configuration with an empty knowledgeConfiguration object is stored
        // before the tab is built.
        PersistenceManager.getInstance().setOrganizationConfiguration(Gson().fromJson("""{"knowledgeConfiguration":{}}""", OrganizationConfigurationResponse::class.java), false)
        knowledgeTab()
        shadowOf(Looper.getMainLooper()).idle()
        // The lookup runs again on each call because recreation replaces every fragment. single()
        // fails unless the activity holds exactly one top-level fragment.
        fun list() = screen.get().supportFragmentManager.fragments.single().childFragmentManager
            .findFragmentByTag(KnowledgeRootFragment.TAG) as KnowledgeRootFragment
        list().showFilterByDialog()
        shadowOf(Looper.getMainLooper()).idle()

        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        // After recreation, the sheet is expected in the rebuilt list fragment's child manager.
        // single fails if the manager holds none or more than one.
        val sheet = list().childFragmentManager.fragments.single { it is FilterByDialogFragment } as FilterByDialogFragment
        // The filter option views are found by a tag equal to their enum value.
        sheet.requireDialog().findViewById<View>(R.id.content_layout).findViewWithTag<View>(EKnowledgeFilterType.PRIVATE).performClick()
        // The text is read from the list fragment found after recreation. This shows that the
        // restored sheet reports the click to the new list, not the destroyed one.
        assertEquals("Filtered by: private", list().requireView().findViewById<TextView>(R.id.filter_by_tv).text.toString())
    }
}
