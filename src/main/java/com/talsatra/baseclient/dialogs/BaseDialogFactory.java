/*
 * Static helpers that build and usually show Material alert dialogs: simple confirm and cancel
 * prompts, item lists, message boxes, and a warning about non-offline items. The simple-dialog
 * overloads all funnel into getDialog, which shows the dialog before it is returned. The listener
 * interfaces declared here carry button actions back to callers.
 */
package com.talsatra.baseclient.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.talsatra.baseclient.R;
import com.talsatra.common.utils.ResourcesManager;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

public class BaseDialogFactory {
    public interface OnDialogActionPickedListener {
        void onDialogActionPicked();
    }

    /**
     * Shortest overload: default button labels and no cancel callback.
     */
    protected static Dialog createSimpleDialog(Context context, String message, OnDialogActionPickedListener listener) {
        return createSimpleDialog(context, message, null, listener, null);
    }

    protected static Dialog createSimpleDialog(Context context, String message, String positiveButton,
                                               OnDialogActionPickedListener listener, OnDialogCancelListener out) {
        return createSimpleDialog(context, message, positiveButton, null, listener, out);
    }

    protected static AlertDialog createSimpleDialog(Context context, String message, String positiveButton, String negativeButton,
                                                    OnDialogActionPickedListener listener, OnDialogCancelListener out) {
    AlertDialog dialog = getDialog(context, message, positiveButton, negativeButton, out);
    // getButton only returns a button once the dialog is shown, which getDialog has already done.
    // Setting this click listener replaces the builder's positive handler, so a positive click
    // dismisses and calls listener but never calls out.
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
        dialog.dismiss();
        if (listener != null) {
            listener.onDialogActionPicked();
        }
    });
    return dialog;
}

    /**
     * The dialog is already visible when returned. A null or empty button label falls back to the
     * platform OK or Cancel string.
     */
    protected static AlertDialog getDialog(Context context, String message, String positiveButton, String negativeButton, OnDialogCancelListener out) {
        MaterialAlertDialogBuilder alert = new MaterialAlertDialogBuilder(context);
        alert.setMessage(message);

        alert.setPositiveButton(TextUtils.isEmpty(positiveButton) ? ResourcesManager.getString(android.R.string.ok) : positiveButton,

                (dialog, which) -> {
                    dialog.dismiss();
                    if (out != null)
                        out.onDialogCancel();
                });
        // AlertDialog dismisses itself after a negative click, so this handler only reports the
        // cancel.
        alert.setNegativeButton(TextUtils.isEmpty(negativeButton) ? ResourcesManager.getString(android.R.string.cancel) : negativeButton, (dialog, which) -> {
            if (out != null)
                out.onDialogCancel();
        });

        AlertDialog dialog = alert.show();
        // A touch outside does not close it, so the user must pick a button or press back.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
    public interface OnListDialogItemPickedListener {
        public void onListDialogItemPicked(int position, String item);
    }

    /**
     * listener must be non-null, because the item handler calls it unconditionally. The dialog is
     * created but not shown.
     */
    public static Dialog createListDialog(Context context, String title, final String[] items, final OnListDialogItemPickedListener listener) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        if (title != null)
            builder.setTitle(title);

        // which is the index of the tapped row, so items[which] is its label.
        builder.setItems(items, (dialog, which) -> listener.onListDialogItemPicked(which, items[which]));

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    public static Dialog createNonOfflineWarning(Context context, int numberOfNonOfflineItems, OnDialogActionPickedListener listener, OnDialogCancelListener out) {
        String messageString;
        // -1 selects the "all items" text, 0 the "offline data erased" text, 1 the single-item
        // text, and any other count is formatted into the plural text. For example, 5 gives the
        // multiple message with 5 inserted.
        switch (numberOfNonOfflineItems) {
            case -1: {
                messageString = context.getString(R.string.non_offline_msg_admin_default_multiple_all);
                break;
            }
            case 0: {
                messageString = context.getString(R.string.alert_message_offline_data_erased);
                break;
            }
            case 1: {
                messageString = context.getString(R.string.non_offline_msg_admin_default);
                break;
            }
            default: {
                messageString = context.getString(R.string.non_offline_msg_admin_default_multiple, numberOfNonOfflineItems);
                break;
            }

        }

        return createSimpleDialog(context,
                messageString,
                context.getString(R.string.knowledge_dialog_offline_data_erase_confirm_btn),
                context.getString(R.string.cancel),
                listener,
                out);
    }

    public interface OnDialogCancelListener {

        void onDialogCancel();
    }

    public interface OnEditActionListener {

        void onEdited(String value);
    }

    protected static Dialog createMessageDialog(Context context, int titleId, CharSequence message, DialogInterface.OnDismissListener dismiss) {
        // A titleId of 0 means no title; otherwise the resource string is resolved here.
        return createMessageDialog(context, titleId == 0 ? null : context.getString(titleId), message, dismiss);
    }

    protected static Dialog createMessageDialog(Context context, String title, CharSequence message, DialogInterface.OnDismissListener dismiss) {
        return createMessageDialog(context, title, message, dismiss, false);
    }

    protected static Dialog createMessageDialog(Context context, String title, CharSequence message, DialogInterface.OnDismissListener dismiss, boolean checkBoxDontShowVisible) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // A null or empty title leaves the dialog without a title row.
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        builder.setMessage(message);


        if (checkBoxDontShowVisible) {
            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(R.string.dont_show_again);

            builder.setView(checkBox);
        }

        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        // dismiss runs however the dialog closes, including the OK button, which only dismisses.
        builder.setOnDismissListener(dismiss);

        return builder.show();
    }
}
