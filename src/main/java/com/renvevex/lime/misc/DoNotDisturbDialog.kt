/*
 * An AlertDialog that builds its content in onCreate: a radio group with one button per DURATIONS
 * entry and a message field. OK sends the chosen number of seconds and the trimmed message to
 * HLClient.setUserUnavailable, and a failure is only logged. Cancel just closes the dialog.
 */
package com.renvevex.lime.misc

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.appcompat.app.AlertDialog
import com.renvevex.lime.R
import com.renvevex.lime.hlsdk.client.HLClient
import timber.log.Timber

/**
 * Lets the user become unavailable for a chosen time, with an optional status message.
 */
class DoNotDisturbDialog(context: Context) : AlertDialog(context) {

    private val durationGroup = RadioGroup(context)
    private val messageText = EditText(context)

    override fun onCreate(savedInstanceState: Bundle?) {
        setTitle(R.string.do_not_disturb_title)
        // Each button's id is its index plus one, which the OK handler turns back into an index;
        // the 4-hour button gets id 2.
        DURATIONS.forEachIndexed { index, (label, _) ->
            durationGroup.addView(RadioButton(context).apply { id = index + 1; setText(label) })
        }
        // The 1-hour choice is preselected, so a duration is already checked when the dialog
        // opens.
        durationGroup.check(1)
        messageText.setHint(R.string.do_not_disturb_message_hint)
        val padding = context.resources.getDimensionPixelSize(R.dimen.do_not_disturb_padding)
        setView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(durationGroup)
            addView(messageText)
        })
        setButton(DialogInterface.BUTTON_POSITIVE, context.getString(android.R.string.ok)) { _, _ ->
            val seconds = DURATIONS[durationGroup.checkedRadioButtonId - 1].second
            // A blank or whitespace-only message is sent as null rather than as an empty status.
            val message = messageText.text.toString().trim().ifEmpty { null }
            HLClient.setUserUnavailable(seconds, message).fail { Timber.e(it, "setUserUnavailable failed") }
        }
        setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(android.R.string.cancel)) { _, _ -> }
        // super.onCreate comes last because AlertDialog builds its layout from the title, view and
        // buttons set above.
        super.onCreate(savedInstanceState)
    }

    companion object {
        /** Choices shown, each a label and how long, in seconds, the user stays unavailable. */
        private val DURATIONS = listOf(
            R.string.do_not_disturb_1_hour to 3600,
            R.string.do_not_disturb_4_hours to 4 * 3600,
            R.string.do_not_disturb_8_hours to 8 * 3600
        )
    }
}
