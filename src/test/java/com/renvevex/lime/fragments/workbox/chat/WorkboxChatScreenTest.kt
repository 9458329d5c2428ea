/*
 * One test drives the chat fragment for workbox 42 through three steps in order, all sharing one
 * activity, fragment and adapter. First, a message pushed in as a server event appears, and its
 * long-press menu is checked. Next, a knowledge-base document is written to the local database,
 * picked through the attach dialog by feeding the picker's result back, and then opened through
 * the media activity. Last, a QR code is fed to the scanner activity and its result returned to
 * the chat. The fake server answers the workbox lookup and the recent history before the fragment
 * loads.
 */
package com.renvevex.lime.fragments.workbox.chat

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.webkit.MimeTypeMap
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.GsonBuilder
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeResult
import com.journeyapps.barcodescanner.CaptureManager
import com.google.gson.reflect.TypeToken
import com.talsatra.baseclient.activities.annotations_activity.AnnotationsViewContentRouterActivity
import com.talsatra.baseclient.activities.qr.QRActivity
import com.talsatra.common.communication.knowledgeServerInterface.entity.KnowledgeBaseEntity
import com.talsatra.common.communication.knowledgeServerInterface.entity.db.KnowledgeBaseEntityDB
import com.talsatra.common.persistence.DataBaseManager
import com.talsatra.common.utils.ParseUtils
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.BriefContact
import com.renvevex.lime.DeviceHostRunner
import com.renvevex.lime.LimeApp
import com.renvevex.lime.R
import com.renvevex.lime.fragments.workbox.media.WorkboxMediaActivity
import com.renvevex.lime.hlsdk.client.HLClient
import com.renvevex.lime.hlsdk.models.galdr.FakeGaldrServer
import com.renvevex.lime.hlsdk.models.galdr.signIn
import com.renvevex.lime.workbox.Participant
import com.renvevex.lime.workbox.Status
import com.renvevex.lime.workbox.Workbox
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.DocumentWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.QRWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import java.io.File
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/**
 * The chat of an open workbox as its user sees it: a message of their own, pushed in, shows in the list, and a
 * long press on it offers to copy, edit and delete it; a document picked from the knowledge base through the
 * attach button goes into the chat, and tapped, opens through the media screen in an app that reads it; a QR code
 * scanned from the attach options goes into the chat.
 */
@RunWith(WorkboxChatScreenTest.ChatHostRunner::class)
@Config(application = LimeApp::class)
class WorkboxChatScreenTest {

    @Test
    fun ownMessagesCanBeEditedOrDeletedAndKnowledgeIsAttachedAndOpenedAndAQRCodeScannedIn() {
        val galdr = FakeGaldrServer()
        signIn(HLClient.hlGaldrClient, galdr)
        // Answers are keyed by server method name; the workbox lookup gets a token.
        galdr.answers["getWorkboxById"] = hashMapOf<String, Any>("token" to "wb-token")
        // An empty history keeps the list down to what the test itself adds.
        galdr.answers["getWorkboxMessageRecentHistory"] = arrayOf<Any>()
        val me = BriefContact(7, "Me", "me", Avatar(false, "", Date(1)))
        runBlocking {
            LimeApp.appComponent.workboxRepository.saveWorkboxes(listOf(Workbox(42, null, Date(1), Date(1), me, 0,
                Status.ASSIGNED, listOf(Participant(7, "Me", true, false, true, Avatar(false, "", Date(1)), 0)), null,
                "Pump", emptyList(), emptyList(), 0, emptyList(), emptyList())), 1)
            // Built only so its metadata can be put into the event map; its id and Unsent status
            // do not reach the event.
            val sent = TextWorkboxChatMessage("Valve replaced", -1, 42, null, "Me", BaseWorkboxChatMessage.Status.Unsent,
                Date(), Date(), false, false, 2, "u5")
            // Delivers message 5 of workbox 42 as if it came from the server, sent by user 7, the
            // signed-in user, so it counts as the user's own message.
            LimeApp.appComponent.getWorkboxChatRepository().updateMessageFromEvent(42, 5, hashMapOf("id" to 5,
                "workbox_id" to 42, "user_name" to "Me", "type" to "Text", "metadata" to sent.metadata,
                "user" to mutableMapOf<String, Any?>("id" to 7, "name" to "Me", "username" to "me", "favorite" to false,
                    "avatar" to mutableMapOf<String, Any?>("url" to null)),
                "sent_at" to Date(), "edited_at" to Date(), "deleted" to false, "edited" to false, "version" to 2, "uuid" to "u5"))
        }

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // The fragment is created for workbox 42, matching the stored workbox and the event.
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, WorkboxChatFragment.newInstance(42, null)).commitNow()
        val list = activity.findViewById<RecyclerView>(R.id.chat_list)
        // At least two rows are expected once the pushed message has loaded, the message being the
        // last of them.
        waitFor { list.adapter!!.itemCount >= 2 }
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0); list.layout(0, 0, 320, 480)
        val row = list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1)!!.itemView
        // The long press goes to the message container, the view that carries the listener in this
        // layout.
        row.findViewById<View>(R.id.message_item_container).performLongClick()
        // Lets the long press show its dialog before it is looked up.
        shadowOf(Looper.getMainLooper()).idle()

        val actions = (ShadowDialog.getLatestDialog() as AlertDialog).listView.adapter
        // The user's own text message offers exactly these three actions, in this order.
        assertEquals(listOf("Copy text", "Edit", "Delete"), (0 until actions.count).map { actions.getItem(it).toString() })
        // Closes the menu so it does not sit over the attach steps.
        ShadowDialog.getLatestDialog().dismiss()

        // The knowledge-entity factory lets the JSON list parse into KnowledgeBaseEntity objects
        // by their type field.
        val gson = GsonBuilder().registerTypeAdapterFactory(ParseUtils.getKnowledgeEntityFactory()).create()
        val manual: List<KnowledgeBaseEntity> = gson.fromJson(
            """[{"type":"DOCUMENT","id":21,"name":"Pump manual.pdf","url":"https://files.example/pump-manual.pdf"}]""",
            object : TypeToken<List<KnowledgeBaseEntity>>() {}.type)
        // The picker's result carries only the entity id, so name and URL must already be in the
        // local database for the chat to fill them in; the list is written through both insert
        // methods.
        DataBaseManager.getInstance().knowledgeEntitiesDbManager.run {
            insertKnowledgeBaseEntitiesSync(manual)
            insertKnowledgeEntitiesSync(manual)
        }
        activity.findViewById<View>(R.id.attach_button).performClick()
        // The chat fragment is the activity's only fragment.
        val chat = activity.supportFragmentManager.fragments.single()
        // The attach dialog is shown asynchronously, so the test waits until its tag is
        // registered.
        waitFor { chat.childFragmentManager.findFragmentByTag(WorkboxAddChatAttachmentDialog.TAG) != null }
        (chat.childFragmentManager.findFragmentByTag(WorkboxAddChatAttachmentDialog.TAG) as DialogFragment)
            .requireDialog().findViewById<View>(R.id.upload_with_knowledge).performClick()
        // Reading the next started activity consumes that record, so the later reads see only
        // activities started after it.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(AnnotationsViewContentRouterActivity::class.java.name, picker.intent.component!!.className)
        // The result names only id 21 and its type; the name and URL checked below can come only
        // from the database.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().putParcelableArrayListExtra("selected_items",
            arrayListOf(KnowledgeBaseEntityDB(21).apply { type = "DOCUMENT" })))
        val chatMessages = LimeApp.appComponent.getWorkboxChatRepository()
        // first() takes the flow's current list each time the check runs.
        waitFor { runBlocking { chatMessages.queryWorkboxMessages(42).first() }.any { it is DocumentWorkboxChatMessage } }
        // single() also proves the pick attached exactly one document.
        val attached = runBlocking { chatMessages.queryWorkboxMessages(42).first() }.filterIsInstance<DocumentWorkboxChatMessage>().single()
        assertEquals("Pump manual.pdf" to "https://files.example/pump-manual.pdf", attached.filename to attached.url)

        // Tapped, the document (already downloaded) opens in the media screen, which hands it to an app that reads it.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf")
        // The file is named by the message uuid in the cache directory; its content is read back
        // below through the viewer's URI.
        File(activity.cacheDir, attached.uuid + ".pdf").writeText("%PDF-1.4")
        val adapter = list.adapter as ChatMessageAdapter
        // The attached message reaches the adapter later than the repository, so the test waits
        // for its row.
        waitFor { adapter.currentList.any { it.message.uuid == attached.uuid } }
        // Lays the list out again so the newly added row gets a view holder.
        list.measure(0, 0); list.layout(0, 0, 320, 480)
        list.findViewHolderForAdapterPosition(adapter.currentList.indexOfFirst { it.message.uuid == attached.uuid })!!
            .itemView.findViewById<View>(R.id.message_item_container).performClick()
        // The tap only starts the media screen; Robolectric records the intent without launching
        // it.
        val mediaScreen = shadowOf(activity).nextStartedActivity
        assertEquals(WorkboxMediaActivity::class.java.name, mediaScreen.component!!.className)
        // The media activity is started by hand from the recorded intent.
        val media = Robolectric.buildActivity(WorkboxMediaActivity::class.java, mediaScreen).setup().get()
        // The media screen starts the viewer asynchronously after it opens.
        waitFor { shadowOf(media).peekNextStartedActivity() != null }
        val viewer = shadowOf(media).nextStartedActivity
        // The MIME type comes from the extension mapping registered above.
        assertEquals(Intent.ACTION_VIEW to "application/pdf", viewer.action to viewer.type)
        // The file is handed to the viewer as a content URI, not as a file path.
        assertEquals("content", viewer.data!!.scheme)
        // Reading through the URI returns exactly the bytes written to the cached file, so the URI
        // resolves to that file.
        assertEquals("%PDF-1.4", media.contentResolver.openInputStream(viewer.data!!)!!.bufferedReader().readText())

        // A QR code scanned from the attach options, approved and sent on the scanner's screens, shows in the chat.
        activity.findViewById<View>(R.id.attach_button).performClick()
        waitFor { chat.childFragmentManager.findFragmentByTag(WorkboxAddChatAttachmentDialog.TAG) != null }
        (chat.childFragmentManager.findFragmentByTag(WorkboxAddChatAttachmentDialog.TAG) as DialogFragment)
            .requireDialog().findViewById<View>(R.id.scan_qr_code).performClick()
        // The scan option starts the scanner for a result; the chat activity later gets that
        // result back through this same intent.
        val scan = shadowOf(activity).nextStartedActivityForResult
        // The scanner is launched by hand from the intent the chat sent.
        val scanner = Robolectric.buildActivity(QRActivity::class.java, scan.intent).setup().get()
        // the camera reads the code: the capture manager hands it to the scanner as its result intent
        scanner.onQRScanFinished(CaptureManager.resultIntent(BarcodeResult(Result("SN-123", null, null, BarcodeFormat.QR_CODE), null), null))
        // Approving is one screen of the scanner and OK a later one; the idle between them lets
        // the second screen appear.
        scanner.findViewById<View>(R.id.qr_scan_approve).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        scanner.findViewById<View>(R.id.ok_button).performClick()
        // Hands the scanner's own result code and data back to the chat as the reply to its scan
        // request.
        shadowOf(activity).receiveResult(scan.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        // No assert follows: waitFor fails the test if the QR message never reaches the adapter.
        waitFor { adapter.currentList.any { (it.message as? QRWorkboxChatMessage)?.message == "SN-123" } }
    }

    /** Room and the repositories answer on their own threads; their results reach the screen through the main thread. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 100 checks, 50 ms apart, about five seconds in all.
        repeat(100) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A last check after the loop reports a timeout as an assertion failure.
        assertTrue(done())
    }

    /** LimeApp starts once per process: this test has a process of its own. */
    class ChatHostRunner(testClass: Class<*>) : DeviceHostRunner(testClass)
}
