/*
 * Builds the app's specific dialogs on top of the base factory: discard-changes and exit
 * confirmations, authorisation errors, a low-storage notice, text-edit prompts and a delete
 * confirmation. Most methods show the dialog before returning it. The edit dialog inflates a
 * custom layout, sizes the input by the maxLength mode, then focuses the field and raises the soft
 * keyboard.
 */
package com.talsatra.baseclient.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.utils.DialogHelper;
import com.talsatra.baseclient.utils.TextWatcherUtils;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.TicketUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

public class DialogFactory extends BaseDialogFactory {
    /**
     * Passing this as maxLength selects the unlimited-length mode with a line limit from
     * TextWatcherUtils instead of a LengthFilter.
     */
    private static final int EDIT_DIALOG_VALUE_MAX_LENGTH_UNDEFINED = -1;
    private static final int SHORT_EDIT_DIALOG_MAX_LINES_COUNT = 3;
    private static final int EDIT_DIALOG_MAX_LINES_COUNT = 10;
    private static final int SINGLE_EDIT_DIALOG_MAX_LINES_COUNT = 1;


    public static Dialog createDiscardTicketChangesDialog(Context context, OnDialogActionPickedListener listener) {
        // Uses default button labels and passes no cancel callback, so only the positive button
        // reaches listener.
        return createSimpleDialog(context, context.getString(R.string.discard_chagnes_warning), null, listener, null);

    }


    public static Dialog createFolderErrorAuthorisationDialog(Context context, OnDialogActionPickedListener listener) {
        return createKnowledgeErrorAuthorisationDialog(context, R.string.folder_auth_error_title, R.string.folder_auth_error_message, listener);
    }

    public static Dialog createProcedureErrorAuthorisationDialog(Context context, OnDialogActionPickedListener listener) {
        return createKnowledgeErrorAuthorisationDialog(context, R.string.procedure_auth_error_title, R.string.procedure_auth_error_message, listener);
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch, only by OK. listener must be
     * non-null, and it runs before the dismiss.
     */
    private static Dialog createKnowledgeErrorAuthorisationDialog(Context context, int titleId, int messageId, OnDialogActionPickedListener listener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setTitle(titleId);
        builder.setMessage(messageId);

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> {
            listener.onDialogActionPicked();
            dialog.dismiss();
        });


        Dialog dialog = builder.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        return dialog;
    }

    public static Dialog createSimpleMessageDialog(Context context, int titleId, int messageId) {
        // The title resource ID is passed through, so 0 gives a message without a title.
        return  createMessageDialog(context, titleId, context.getString(messageId), null);
    }


    public static Dialog createUnavailableExternalMemoryDialog(Context context, double neededInGb) {
        int constantsVisibility = View.GONE;

        // The three-argument overload matches a null listener, so OK only dismisses. neededInGb is
        // formatted into the message as a double.
        Dialog dialog = createSimpleDialog(context, String.format(context.getString(R.string.knowledge_sync_device_requires_minimum), neededInGb), null);

        // Looks for a custom cancel view first, then the negative button. Whichever is found is
        // hidden so only OK remains.
        View neutral = dialog.findViewById(R.id.cancel_button);
        if (neutral == null && dialog instanceof AlertDialog) {
            neutral = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE);
        }
        if (neutral != null) {
            neutral.setVisibility(constantsVisibility);
        }

        return dialog;
    }

    public static Dialog createAppExitDialog(Context context, String exitOrigin, OnDialogActionPickedListener listener) {
        // An empty or null exitOrigin uses the plain exit message; otherwise the origin is
        // inserted into the format string.
        String message = TextUtils.isEmpty(exitOrigin)
                ? context.getString(R.string.exit_dialog_message)
                : String.format(context.getString(R.string.exit_with_origin_dialog_message), exitOrigin);

        return createSimpleDialog(context, message, listener);
    }

    public interface IOnReassignActionPickedListener {
        void onReassignActionPicked(boolean reassign);
    }


    /**
     * Fills the first option's placeholder with the other participant's name, or the first
     * possible participant, or a generic "other side" text. It then appends the number of further
     * participants. For example, an empty name and participants [A, B, C] give "A" formatted in,
     * followed by " +2". getPossibleParticipants must return non-null.
     */
    private static String[] getReassignDialogOptions(Ticket ticket) {
        String[] values = ResourcesManager.getStringArr(R.array.reassign_dialog_options);

        String otherParticipantDisplayName = TicketUtils.getOtherParticipantDisplayName(ticket);
        List<String> participants = ticket.getPossibleParticipants();
        if (!TextUtils.isEmpty(otherParticipantDisplayName)) {
            values[0] = String.format(values[0], otherParticipantDisplayName);
        } else {
            if (participants.size() == 0)
                values[0] = String.format(values[0], ResourcesManager.getString(R.string.other_side));
            else
                values[0] = String.format(values[0], participants.get(0));
        }

        // With zero or one participant nothing is appended.
        if ((participants.size()-1) > 0)
            values[0] += " +" + (participants.size()-1);

        return values;
    }

    public static AlertDialog getEditDialog(Context context, String title, String hint, String text,
                                             OnEditActionListener listener, DialogInterface.OnClickListener onCancel ) {
        // Unlimited length with a multi-line input and a Save label.
        return getEditDialog(context, title, hint, text, EDIT_DIALOG_VALUE_MAX_LENGTH_UNDEFINED, R.string.common_button_save, false,
                    listener, onCancel);
    }

    public static AlertDialog getEditDialog(Context context, String title, String hint, String text,
                                            int maxLength,
                                            OnEditActionListener listener, DialogInterface.OnClickListener onCancel ) {
        // A length limit with single-line input and a Save label.
        return getEditDialog(context, title, hint, text, maxLength, R.string.common_button_save, true,
                listener, onCancel);
    }

    public static AlertDialog getEditDialog(Context context, String title, String hint, String text,
                                            int maxLength, int saveButtonTextId,
                                            boolean singleLineInput,
                                            OnEditActionListener listener, DialogInterface.OnClickListener onCancel) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // Title and message stay empty on the builder because the inflated layout supplies its own
        // title view.
        builder.setMessage(null).setTitle(null);
        View sourceView = LayoutInflater.from(context).inflate(R.layout.view_alert_with_single_edit, null);
        TextView titleView = (TextView) sourceView.findViewById(R.id.title_text);
        titleView.setText(title);
        EditText edit = (EditText) sourceView.findViewById(R.id.edit);
        edit.setHint(hint);
        if (!TextUtils.isEmpty(text)) {
            edit.setText(text);
            // Puts the cursor after the prefilled text.
            edit.setSelection(edit.getText().length());
        }
        // -1 installs TextWatcherUtils with a 3-line limit. Any other value sets 1 or 10 max lines
        // and a LengthFilter of maxLength characters.
        if (maxLength == -1) {
            edit.addTextChangedListener(new TextWatcherUtils(edit, SHORT_EDIT_DIALOG_MAX_LINES_COUNT));
        } else {
            edit.setMaxLines(singleLineInput ? SINGLE_EDIT_DIALOG_MAX_LINES_COUNT : EDIT_DIALOG_MAX_LINES_COUNT);
            edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        // The saved value is trimmed, so "  a b  " is reported as "a b". listener must be
        // non-null.
        builder.setPositiveButton(saveButtonTextId, (dialog, which) ->
                listener.onEdited(edit.getText().toString().trim()));

        builder.setNegativeButton(R.string.cancel, onCancel);
        builder.setView(sourceView);


        AlertDialog dialog = builder.show();
        if(dialog.getWindow() != null) {
            // Requests the keyboard via the window's soft input mode. The explicit showSoftInput
            // call below also asks for it once the field has focus.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        edit.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT);


        return dialog;
    }

    public static Dialog createDeleteKnowledgeItemsDialog(Context context, int quantity, DialogHelper.OnActionSelectedListener listener) {
        // The plural string is chosen by quantity, and quantity is not formatted into it here.
        return DialogHelper.showDeleteConfirmDialog(context, null, context.getResources().getQuantityString(R.plurals.delete_knowledge_items, quantity), listener);
    }
}
