/*
 * Pushes recent sessions straight into the chat manager's LiveData and checks the recent-chats
 * list. Only sessions with a latest message get a row, which shows the other user's name, the
 * message text and the unread count.
 */
package com.renvevex.lime.fragments

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.renvevex.libballyhooj.client.models.Avatar
import com.renvevex.libballyhooj.client.models.GaldrSession
import com.renvevex.libballyhooj.client.models.SessionMessage
import com.renvevex.libballyhooj.client.models.User
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RecentSessionChatsTest {

    /**
     * Each session has one user, Bo Park with id 40, plus the given latest message and unread
     * count.
     */
    private fun session(id: String, latest: SessionMessage?, unread: Int) =
        GaldrSession(id, "token-$id", arrayOf(User(40, "Bo Park", "bo", Avatar(false, "", Date(1)))), Date(0), false).apply {
            latestMessage = latest
            unreadMessageCount = unread
        }

    @Test
    fun recentChatsWithAMessageAreListedWithTheOtherUserTheirLatestMessageAndUnreadCount() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, RecentSessionChatsCollectionFragment()).commitNow()
        @Suppress("UNCHECKED_CAST")
        val recentChats = HLClient.getGaldrChatManager().recentSessionChatsLiveData as MutableLiveData<List<GaldrSession>>
        recentChats.value = listOf(
            session("1", SessionMessage("m1", "", "1", 90.0, "40", "Bo Park", false, "See you at 5"), 3),
            // A session without a latest message is not listed.
            session("2", null, 0)
        )
        ShadowLooper.idleMainLooper()
        val list = activity.findViewById<RecyclerView>(R.id.contact_list)
        // Measuring and laying out the list makes the RecyclerView bind its first row; without it,
        // the view holder lookup returns null.
        list.measure(0, 0); list.layout(0, 0, 320, 480)
        // Two sessions go in and one row comes out.
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Bo Park", row.findViewById<TextView>(R.id.contactName).text.toString())
        assertEquals("See you at 5", row.findViewById<TextView>(R.id.extended_info_1).text.toString())
        val unread = row.findViewById<TextView>(R.id.recent_chat_unread_count)
        assertEquals(View.VISIBLE, unread.visibility)
        assertEquals("3", unread.text.toString())
        // The LiveData belongs to the shared client, so it is emptied to leave nothing behind for
        // other tests.
        recentChats.value = emptyList()
    }
}
