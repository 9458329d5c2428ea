/*
 * Exercises the annotation editor that MainActivity opens for an image chat message.
 * openImageMessage sets user data for user 7 and builds a host MainActivity. It then lets
 * startAnnotationEditor fire its intent and builds a second MainActivity from that intent. The
 * tests find the AnnotationEditorFragment in the knowledge container. They drive push handling,
 * the steps switch and the back-press prompt through clicks and shadow dialogs, draining the main
 * looper after each step that posts work.
 */
package com.talsatra.baseclient.activities.main_activity

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.Gson
import com.talsatra.baseclient.R
import com.talsatra.baseclient.TestClientApp
import com.talsatra.baseclient.activities.main_activity.fragments.AnnotationEditorFragment
import com.talsatra.baseclient.utils.fcm.PushedTicket
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket
import com.talsatra.common.communication.userServerInterface.responses.GetUserDataResponse
import com.talsatra.common.entities.PushObject
import com.talsatra.common.managers.FBStateManager
import com.talsatra.common.quickBlox.messages.image.ImageChatMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = TestClientApp::class)
class MainActivityTest {

    /** The screen that the signed-in user's image message of ticket 5 opens. */
    private fun openImageMessage(): MainActivity {
        // User id 7 matches the user id given by the test API provider.
        FBStateManager.getInstance().setUserData(Gson().fromJson("""{"userId":7}""", GetUserDataResponse::class.java))
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MainActivity.startAnnotationEditor(host, Ticket(5), false, ImageChatMessage(5), false)
        // The intent the host started is taken from its shadow and becomes the second activity's
        // launch intent.
        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return editor
    }

    @Test
    fun imageMessageOpensInTheAnnotationEditor() {
        val editor = openImageMessage()
        assertTrue(editor.supportFragmentManager.findFragmentById(R.id.knowledge_container) is AnnotationEditorFragment)
    }

    @Test
    fun abandonedPushForTheEditedTicketShowsItsDialog() {
        val fragment = openImageMessage().supportFragmentManager.findFragmentById(R.id.knowledge_container) as AnnotationEditorFragment

        // handlePushNotification returns true for a TICKET_ABANDONED push about ticket 5, the
        // ticket being edited.
        assertTrue(fragment.handlePushNotification(PushedTicket(PushObject.PushTypes.TICKET_ABANDONED, 5)))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue("the abandoned-ticket dialog is shown", dialog is AlertDialog && dialog.isShowing)
        assertEquals("Ticket 5 was declined by everyone.", dialog.findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun aStepAddedAfterStepsWereTurnedOffAndOnAgainIsTheSecondStep() {
        val editor = openImageMessage()
        val steps = editor.findViewById<View>(R.id.steps_switch)
        // Steps are turned on and one step is added; turning steps off then opens a dialog, which
        // the positive button confirms.
        steps.performClick()
        editor.findViewById<View>(R.id.action_add).performClick()
        steps.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Steps are turned back on, and one more step is added.
        steps.performClick()
        editor.findViewById<View>(R.id.action_add).performClick()

        editor.findViewById<View>(R.id.action_detail).performClick()
        val organizer = shadowOf(editor).nextStartedActivity
        // The organizer started by action_detail must receive two steps, so the step added after
        // steps came back is counted as the second one.
        assertEquals(2, organizer.getParcelableArrayListExtra<ImageStepsActivity.StepModel>("ARG_DATA")!!.size)
    }

    @Test
    fun answeringNoToTheDiscardPromptKeepsEditingWithItsToolbar() {
        FBStateManager.getInstance().setUserData(Gson().fromJson("""{"userId":7}""", GetUserDataResponse::class.java))
        val host = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val picture = File(host.cacheDir, "marker.png")
        // A real 640 by 480 PNG on disk gives the editor an image to load from a file Uri.
        picture.outputStream().use { Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val message = ImageChatMessage(5).apply { setMarkerImageUrl("file://" + picture.path) }
        MainActivity.startAnnotationEditor(host, Ticket(5), false, message, false)
        val editor = Robolectric.buildActivity(MainActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        val fragment = editor.supportFragmentManager.findFragmentById(R.id.knowledge_container) as AnnotationEditorFragment
        val image = fragment.requireView().findViewById<ImageView>(R.id.captured_image)
        // The loop waits up to 50 rounds of 100 ms (about 5 s) for the image; each round drains
        // the main looper first so a posted load result can set the drawable.
        for (i in 0 until 50) {
            shadowOf(Looper.getMainLooper()).idle()
            if (image.drawable != null) break
            Thread.sleep(100)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // A drawing tool is picked before back is pressed, and the test then expects the discard
        // prompt.
        fragment.requireView().findViewById<View>(R.id.action_rect).performClick()

        // onBackPressed returns true when the fragment handles back itself, here by showing the
        // prompt.
        assertTrue(fragment.onBackPressed())
        shadowOf(Looper.getMainLooper()).idle()
        val prompt = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(prompt.isShowing)
        // Answering no keeps the editor open, so its custom toolbar must still be in the
        // activity's view tree.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(editor.findViewById<View>(R.id.annotations_custom_toolbar_view))
    }
}
