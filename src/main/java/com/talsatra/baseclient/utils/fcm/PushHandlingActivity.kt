/*
 * Handles an activity launch whose intent carries a serialized PushObject under the "message"
 * extra. onCreate passes the intent to handleStartByPush, which reads the object through
 * getPushObject and then runs two independent checks. The first check dismisses the notification
 * for ticket-related pushes. The second check finishes the activity unless the push type is in a
 * keep-open list. onStop also finishes the activity, so it is never left behind in the back stack
 * once hidden.
 */
package com.talsatra.baseclient.utils.fcm

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.talsatra.common.entities.PushObject
import timber.log.Timber

class PushHandlingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val receivedIntent = intent
        handleStartByPush(receivedIntent)
    }

    private fun handleStartByPush(intent: Intent) {
        val pushObject = getPushObject(intent)

        // Cancelling needs both a listed type and a PushedTicket instance; if the cast fails
        // nothing is cancelled, and a null push falls to the log branch.
        when (pushObject?.pushType) {
            PushObject.PushTypes.TICKET_REMOVED,
            PushObject.PushTypes.TICKET_CLOSED,
            PushObject.PushTypes.TICKET_OPENED,
            PushObject.PushTypes.TICKET_REOPENED,
            PushObject.PushTypes.TICKET_REASSINGED,
            PushObject.PushTypes.TICKET_CHANGE_OWNER,
            PushObject.PushTypes.ACQUIRED_MY_TICKET,
            PushObject.PushTypes.TICKET_ABANDONED,
            PushObject.PushTypes.OTHER_ACQUIRED_TICKET,
            PushObject.PushTypes.TICKET_LIST_UPDATED,
            PushObject.PushTypes.NOTIFY_EXPERT_ON_CLOSED_REPORT ->
                (pushObject as? PushedTicket)?.let { NotificationsHelper.cancelNotification(it.ticketId) }
            else -> Timber.d("Started by push -> no need to cancel notification for $pushObject")
        }

        // This list differs from the one above. TICKET_REMOVED and OTHER_ACQUIRED_TICKET get their
        // notification cancelled but still finish. VIEWER_INVITED, CALL_ME and CHAT_MESSAGE stay
        // open without cancelling, and a null push finishes.
        when (pushObject?.pushType) {
            PushObject.PushTypes.TICKET_CLOSED,
            PushObject.PushTypes.TICKET_OPENED,
            PushObject.PushTypes.TICKET_REOPENED,
            PushObject.PushTypes.TICKET_REASSINGED,
            PushObject.PushTypes.TICKET_CHANGE_OWNER,
            PushObject.PushTypes.ACQUIRED_MY_TICKET,
            PushObject.PushTypes.TICKET_ABANDONED,
            PushObject.PushTypes.TICKET_LIST_UPDATED,
            PushObject.PushTypes.NOTIFY_EXPERT_ON_CLOSED_REPORT,
            PushObject.PushTypes.VIEWER_INVITED,
            PushObject.PushTypes.CALL_ME,
            PushObject.PushTypes.CHAT_MESSAGE,
              -> Unit
            else -> {
                Timber.d("Start by push $pushObject -> nothing in FB to open")
                finish()
            }
        }
    }

    override fun onStop() {
        super.onStop()

        // The isFinishing check skips a second finish() when handleStartByPush has already
        // finished the activity.
        if (!isFinishing)
            finish()
    }

    private fun getPushObject(intent: Intent): PushObject? {
        // The typed overload exists only from API 33, so older versions use the untyped call; both
        // paths yield null for a missing or mismatched extra.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getSerializableExtra(
                "message",
                PushObject::class.java,
            ) as? PushObject
        } else {
            intent.getSerializableExtra("message") as? PushObject
        }
    }
}
