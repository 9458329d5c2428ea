/*
 * Builds the message dialogs shown for ticket push events such as closed, reopened, reassigned,
 * acquired, denied and brainstorm ended. Each method formats the ticket type and case number into
 * string resources and delegates to the base factory, so each returned dialog is already showing.
 */
package com.talsatra.baseclient.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.talsatra.baseclient.R;

public class PushDialogFactory extends BaseDialogFactory {
    /**
     * A titleId of 0 gives no title. Back and outside touches are disabled, so the dialog closes
     * only via OK, and then dismiss runs.
     */
    public static Dialog createTicketClosedPushMessageDialogAndForceFeedback(Context c, String type, int caseNumber, DialogInterface.OnDismissListener dismiss) {
        Dialog dialog = createMessageDialog(c, 0, c.getString(R.string.type_ticket_was_closed_with_mandatory_feedback_dialog_message, type, caseNumber), dismiss);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    public static Dialog createTicketClosedPushMessageWithFeedback(Context c, String type, int caseNumber, OnDialogActionPickedListener listener) {
        // Shows default OK and Cancel buttons. Only OK calls listener, and Cancel just closes the
        // dialog.
        Dialog dialog = createSimpleDialog(c, c.getString(R.string.type_ticket_was_closed_with_feedback_dialog_message, type, caseNumber), listener);

        return dialog;
    }

    public static Dialog createSimpleTicketClosedPushMessageDialog(Context c, String type, int caseNumber, DialogInterface.OnDismissListener dismiss) {
        // The ticket type appears in both the title and the message, while the case number appears
        // only in the message.
        return createMessageDialog(c, c.getString(R.string.type_ticket_closed_title, type), c.getString(R.string.type_ticket_was_closed_dialog_message, type, caseNumber), dismiss);
    }

    public static Dialog createTicketReopenedPushMessageDialog(Context c, String type, int caseNumber, DialogInterface.OnDismissListener dismiss) {
        return createMessageDialog(c, c.getString(R.string.type_ticket_reopened_title, type), c.getString(R.string.type_the_ticket_has_been_reopened, type, caseNumber), dismiss);
    }

    public static Dialog createTicketReassignedToOtherPushMessageDialog(Context c, String type, int caseNumber, DialogInterface.OnDismissListener dismiss) {
        return createMessageDialog(c, c.getString(R.string.type_ticket_reassign_title, type), c.getString(R.string.type_ticket_has_been_reassigned, type, caseNumber), dismiss);
    }
    public static Dialog createTicketAcquiredByOtherPushMessageDialog(Context c, String type, int caseNumber, DialogInterface.OnDismissListener dismiss) {
        // Like the denied-by-all dialog below, it has no title and can be closed by back or an
        // outside touch.
        return createMessageDialog(c, 0, c.getString(R.string.type_ticket_acquired_by_other_message, type, caseNumber), dismiss);
    }

    public static Dialog createTicketWasDeniedByAllPushMessageDialog(Context c, String type, int caseNumber, DialogInterface.OnDismissListener dismiss) {
        return createMessageDialog(c, 0, c.getString(R.string.type_ticket_was_denied_by_all_message, type, caseNumber), dismiss);
    }

    public static Dialog createBrainstormEndedPushMessageDialog(Context c, String type, int caseNumber, DialogInterface.OnDismissListener dismiss) {
        return createMessageDialog(c, c.getString(R.string.ticket_brainstorm_ended_title), c.getString(R.string.type_ticket_brainstorm_ended_dialog_message, type, caseNumber), dismiss);
    }
}
