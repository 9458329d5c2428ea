/*
 * Builds adapter rows from message entities, then creates and binds a view for each position using
 * the adapter's own view type for that position, and reads the bound views' texts and
 * visibilities. The first test passes a day separator, a text, an unread line, a QR code and a
 * document through one list. The second passes a started procedure and a canceled one with a
 * comment. Views are created against a plain FrameLayout, with no RecyclerView, so only
 * createViewHolder and bindViewHolder run.
 */
package com.renvevex.lime.fragments.workbox.chat

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.talsatra.common.communication.knowledgeServerInterface.entity.ProcedureState
import com.talsatra.common.utils.DateUtils
import com.renvevex.lime.R
import com.talsatra.TestCommonApp
import com.renvevex.lime.fragments.workbox.chat.model.DateWorkboxChatMessage
import com.renvevex.lime.fragments.workbox.chat.model.UnreadMessagesLine
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.BaseWorkboxChatMessage.Status
import com.renvevex.lime.workboxmessages.data.entity.DocumentWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.ProcedureStateWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.QRWorkboxChatMessage
import com.renvevex.lime.workboxmessages.data.entity.TextWorkboxChatMessage
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = TestCommonApp::class)
class ChatMessageAdapterTest {
    /**
     * Every row uses sender "Ann", all flags false, no extra value and no-op callbacks, so each
     * view depends only on the message it wraps.
     */
    private fun row(message: BaseWorkboxChatMessage) = WorkboxChatMessageUi(message, "Ann", false, false, null, {}, {})

    @Test
    fun eachKindOfMessageIsShownInItsOwnRow() {
        val time = Date(0)
        val adapter = ChatMessageAdapter()
        // submitList computes its difference off the main thread; itemCount is read right after,
        // so the list is expected to be applied by then.
        adapter.submitList(listOf(
            row(DateWorkboxChatMessage(7, time)),
            row(TextWorkboxChatMessage("hello", 1, 7, null, "Ann", Status.SentSuccessfully, time, time, false, true, 2, "u1")),
            row(UnreadMessagesLine(7, time)),
            row(QRWorkboxChatMessage("SN-7", "Serial", 2, 7, null, "Ann", Status.SentSuccessfully, time, time, false, false, 2, "u2")),
            row(DocumentWorkboxChatMessage("https://s3/d.pdf", null, "d.pdf", "application/pdf", null, null, null, false, false,
                3, 7, null, "Ann", Status.SentSuccessfully, time, time, false, false, 2, "u3")),
        ))
        val parent = FrameLayout(ApplicationProvider.getApplicationContext())
        // The view type decides the layout, so a wrong type leaves an id missing, and text() then
        // throws on the null view.
        val views = (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(parent, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
        // Fails with an exception, not an assertion, when the bound layout lacks the id.
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

        // The expected text comes from the separator's own content, so the check holds whatever
        // the date formatting is.
        assertEquals(DateWorkboxChatMessage(7, time).content, views[0].text(R.id.message))
        // This text message must show its edited marker.
        assertEquals("hello" to View.VISIBLE, views[1].text(R.id.message_content) to views[1].findViewById<View>(R.id.message_is_edited).visibility)
        assertEquals("SN-7" to "Serial", views[3].text(R.id.message_content) to views[3].text(R.id.message_title))
        // The document row shows the filename field, not the URL, and its placeholder is visible.
        assertEquals("d.pdf" to View.VISIBLE, views[4].text(R.id.message_filename) to views[4].findViewById<View>(R.id.message_placeholder).visibility)
    }

    @Test
    fun procedureStateRowsNameTheProcedureAndWhoAbortedIt() {
        val time = Date(0)
        // Only the state and the comment vary between the two rows.
        fun state(state: ProcedureState, comment: String?) = ProcedureStateWorkboxChatMessage("Monthly pump inspection", state, comment,
            5, "t1", 9, 101, "Ann Archer", 4, 7, null, "Ann Archer", Status.SentSuccessfully, time, time, false, false, 2, "u4")
        val adapter = ChatMessageAdapter()
        adapter.submitList(listOf(row(state(ProcedureState.STARTED, null)), row(state(ProcedureState.CANCELED, "Pump shut down"))))
        val parent = FrameLayout(ApplicationProvider.getApplicationContext())
        // The two bound views are taken in list order: started first, then canceled.
        val (started, aborted) = (0..1).map { position ->
            adapter.createViewHolder(parent, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView
        }
        fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
        // The expected time is built with the same formatter from epoch 0, so the check holds in
        // any locale and time zone.
        val at = DateUtils.toTimeLocalized(0)

        // A started row names the procedure and time but no one.
        assertEquals("Monthly pump inspection started at $at", started.text(R.id.message))
        // A canceled row adds who canceled it, and its comment goes into a separate view.
        assertEquals("Monthly pump inspection canceled by Ann Archer at $at" to "Pump shut down",
            aborted.text(R.id.message) to aborted.text(R.id.comments_body))
    }
}
