/*
 * Signs the app's client into a fake server, stores one assigned workbox whose only participant is
 * the signed-in user (id 7), and shows the active-workbox list fragment in a bare activity until
 * that workbox is listed. It then taps the create button, finds the dialog the fragment shows as
 * its only child fragment, types a title and confirms. Finally it checks that the fake server
 * received createWorkbox with that title. Each wait drains the main looper, because the repository
 * and the server call answer off the main thread.
 */
package com.renvevex.lime.fragments.workbox.active

import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.core.android_util.NetworkAndInternetStateManager
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import com.renvevex.lime.workbox.Participant
import com.renvevex.lime.workbox.Status
import com.renvevex.lime.workbox.Workbox
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The Workboxes tab as its user sees it: an open workbox of theirs is listed, and the New workbox button asks for
 * a title and creates the workbox with it.
 */
@RunWith(WorkboxListScreenTest.ListHostRunner::class)
@Config(application = LimeApp::class)
class WorkboxListScreenTest {

    @Test
    fun openWorkboxIsListedAndNewWorkboxAsksForItsTitle() {
        val galdr = FakeGaldrServer()
        // Signing in binds the shared client to this fake server, so the later createWorkbox call
        // lands where the test can inspect it.
        signIn(HLClient.hlGaldrClient, galdr)
        NetworkAndInternetStateManager.startup(LimeApp.getContext())
        val me = BriefContact(7, "Me", "me", Avatar(false, "", Date(1)))
        runBlocking {
            // The workbox's participant id 7 matches the contact used as its owner, so the list
            // treats it as the user's own open workbox.
            LimeApp.appComponent.workboxRepository.saveWorkboxes(listOf(Workbox(42, null, Date(1), Date(1), me, 0,
                Status.ASSIGNED, listOf(Participant(7, "Me", true, false, true, Avatar(false, "", Date(1)), 0)), null,
                "Pump 4 leak", emptyList(), emptyList(), 0, emptyList(), emptyList())), 0)
        }
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val list = ActiveWorkboxListFragment()
        // commitNow attaches the fragment synchronously, so its views exist when they are looked
        // up just below.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, list).commitNow()
        val rows = activity.findViewById<RecyclerView>(R.id.workbox_list)
        // With one stored workbox, the adapter reaches two items once it has loaded; waiting for
        // fewer would race the repository load.
        waitFor { rows.adapter!!.itemCount == 2 }

        activity.findViewById<android.view.View>(R.id.create_workbox).performClick()
        // Runs the click's posted work, so the dialog fragment is attached before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        // single() fails if the fragment holds no child fragment or more than one, so the dialog
        // must be its only child.
        val dialog = (list.childFragmentManager.fragments.single() as DialogFragment).requireDialog() as AlertDialog
        assertEquals("New workbox", dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.findViewById<EditText>(R.id.account_string)!!.setText("Pump 5 noise")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { galdr.called("createWorkbox") }
        // The title is the third argument recorded for createWorkbox.
        assertEquals("Pump 5 noise", galdr.args("createWorkbox")[2])
    }

    /**
     * Checks up to 100 times, 50 ms apart, so a condition gets about five seconds; the final
     * assert fails with the condition's last value.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(100) {
            if (done()) return
            Thread.sleep(50)
            // Idling after each sleep delivers results that background work posted to the main
            // thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(done())
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class ListHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
