/*
 * Builds and shows Material alert dialogs: confirm and info dialogs with up to three buttons, a
 * delete confirmation, and a text-input dialog with optional autocomplete suggestions. Each public
 * overload fills in defaults and forwards to one fully parameterized method per dialog kind, which
 * builds the dialog, shows it and returns it. Button presses are reported through the listener
 * interfaces. In the text-input dialog, both the Save button and the keyboard Done action go
 * through one shared routine, which checks the trimmed text and then calls either the suggestion
 * callback or the plain text callback.
 */
package com.talsatra.baseclient.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.utils.view.ContainsFilterAdapter;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.text.DefaultTextWatcher;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;

public class DialogHelper {

    /**
     * The input wraps instead of scrolling sideways, so it grows to at most this many visible
     * lines before it scrolls.
     */
    private static final int DIALOG_TEXT_INPUT_MAX_LINES = 3;

    /**
     * Receives the trimmed text when the input dialog is confirmed with acceptable text.
     */
    public interface TextInputDialogListener {
        void onTextEntered(String enteredText);
    }

    /**
     * When the listener implements this sub-interface and the confirmed text matches a suggestion,
     * that suggestion object is delivered instead of the text, and onTextEntered is not called.
     */
    public interface TextInputSuggestionsListener extends TextInputDialogListener {
        void onSuggestionSelected(Object suggestion);
    }

    /**
     * Callback for a single button press, with no arguments because each button gets its own
     * listener instance.
     */
    public interface OnActionSelectedListener {
        void onActionDone();
    }

    public static Dialog showBasicConfirmDialog(Context context,
                                                @StringRes int messageResId,
                                                @StringRes int negativeTextResId,
                                                @StringRes int positiveTextResId,
                                                @Nullable OnActionSelectedListener listener) {
        // Resolves the three string resources eagerly, so each id must exist, and the dialog has
        // no title and no negative-button callback.
        return showBasicConfirmDialog(context, context.getString(messageResId), context.getString(negativeTextResId), context.getString(positiveTextResId), listener);
    }

    public static Dialog showBasicConfirmDialog(Context context,
                                                String message,
                                                String negativeBtnText,
                                                String positiveBtnText,
                                                @Nullable OnActionSelectedListener positiveBtnListener) {
        // Leaves out the negative-button callback, so that button only closes the dialog.
        return showBasicConfirmDialog(context, message, negativeBtnText, positiveBtnText, positiveBtnListener, null);
    }

    public static Dialog showInfoMessageDialog(Context context,
                                               @StringRes int messageResId,
                                               @StringRes int positiveTextResId) {
        // Passing null as the negative text means no negative button is added, which leaves a
        // single acknowledge button with no callback.
        return showBasicConfirmDialog(context, context.getString(messageResId), null, context.getString(positiveTextResId), null, null);
    }

    public static Dialog showBasicConfirmDialog(Context context,
                                                String message,
                                                String negativeBtnText,
                                                String positiveBtnText,
                                                @Nullable OnActionSelectedListener positiveBtnListener,
                                                @Nullable OnActionSelectedListener negativeBtnListener) {
        // A null title gives a dialog with only the message.
        return showBasicConfirmDialog(context, null, message, negativeBtnText, positiveBtnText, positiveBtnListener, negativeBtnListener);
    }

    public static Dialog showBasicConfirmDialog(Context context,
                                                String title,
                                                String message,
                                                String negativeBtnText,
                                                String positiveBtnText,
                                                @Nullable OnActionSelectedListener positiveBtnListener,
                                                @Nullable OnActionSelectedListener negativeBtnListener) {
        // The neutral Cancel button is left off by default.
        return showBasicConfirmDialog(context, title, message, negativeBtnText, positiveBtnText, false, positiveBtnListener, negativeBtnListener);
    }

    /**
     * The positive button is always added. The negative button is added only when its text is
     * non-null, and the neutral Cancel button only on request. The dialog is shown before it is
     * returned, so callers get a live dialog they can dismiss.
     */
    public static Dialog showBasicConfirmDialog(Context context,
                                                String title,
                                                String message,
                                                @Nullable String negativeBtnText,
                                                String positiveBtnText,
                                                boolean showNeutralBtnCancel,
                                                @Nullable OnActionSelectedListener positiveBtnListener,
                                                @Nullable OnActionSelectedListener negativeBtnListener) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveBtnText, (dialog, which) -> {
                    // The listener is optional, and the button still closes the dialog when it is
                    // null.
                    if (positiveBtnListener != null) {
                        positiveBtnListener.onActionDone();
                    }
                });

        // A null negative text leaves out the button entirely, so the negative listener is ignored
        // in that case.
        if (negativeBtnText != null) {
            materialAlertDialogBuilder.setNegativeButton(negativeBtnText, (dialog, which) -> {
                if (negativeBtnListener != null) {
                    negativeBtnListener.onActionDone();
                }
            });
        }

        if (showNeutralBtnCancel) {
            // A null listener means pressing Cancel just dismisses the dialog with no callback.
            materialAlertDialogBuilder.setNeutralButton(R.string.cancel, null);
        }

        AlertDialog dialog = materialAlertDialogBuilder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Delete and Cancel labels come from fixed resources, and only the Delete button reports back.
     */
    public static Dialog showDeleteConfirmDialog(Context context,
                                                 String title,
                                                 String message,
                                                 @Nullable OnActionSelectedListener listener) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setPositiveButton(R.string.delete, (dialog, which) -> {
                    if (listener != null) {
                        listener.onActionDone();
                    }
                });

        // A null or empty message is skipped, so the dialog then shows only the title and buttons.
        if (!TextUtils.isEmpty(message)) {
            materialAlertDialogBuilder.setMessage(message);
        }

        materialAlertDialogBuilder.setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = materialAlertDialogBuilder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Defaults to no suggestions, then continues down the same chain of defaults as the overloads
     * below.
     */
    public static AlertDialog showTextInputDialog(Context context, String title, String hint, String existingText,
                                                  TextInputDialogListener listener, boolean setCancelable) {
        return showTextInputDialog(context, title, hint, existingText, listener, setCancelable, null);
    }

    /**
     * Empty text is rejected by default.
     */
    public static AlertDialog showTextInputDialog(Context context, String title, String hint, String existingText,
                                                  TextInputDialogListener listener, boolean setCancelable,
                                                  @Nullable List<Object> suggestions) {
        return showTextInputDialog(context, title, hint, existingText, listener, setCancelable, suggestions, false);
    }

    /**
     * A maxLength of -1 disables the length filter, because the builder adds it only for positive
     * values.
     */
    public static AlertDialog showTextInputDialog(Context context, String title, String hint, String existingText,
                                                  TextInputDialogListener listener, boolean setCancelable,
                                                  @Nullable List<Object> suggestions, boolean allowEmptyText) {
        return showTextInputDialog(context, title, hint, existingText, listener, setCancelable, suggestions, allowEmptyText, -1);
    }

    /**
     * Passes null for the input type and its info text, so the keyboard keeps the layout's default
     * input type.
     */
    public static AlertDialog showTextInputDialog(Context context,
                                                  String title,
                                                  String hint,
                                                  String existingText,
                                                  TextInputDialogListener listener,
                                                  boolean setCancelable,
                                                  @Nullable List<Object> suggestions,
                                                  boolean allowEmptyText,
                                                  int maxLength) {
        return showTextInputDialog(context, title, hint, existingText, listener,
                null, null, setCancelable, suggestions, allowEmptyText, maxLength);
    }

    /**
     * Input-type variant with no suggestions, empty text rejected and no length limit.
     */
    public static AlertDialog showTextInputDialog(Context context,
                                                  String title,
                                                  String hint,
                                                  String existingText,
                                                  TextInputDialogListener listener,
                                                  String inputType,
                                                  String inputTypeAdditionalInfo,
                                                  boolean setCancelable) {
        return showTextInputDialog(context, title, hint, existingText, listener,
                inputType, inputTypeAdditionalInfo, setCancelable, null, false);
    }

    private static AlertDialog showTextInputDialog(Context context,
                                                   String title,
                                                   String hint,
                                                   String existingText,
                                                   TextInputDialogListener listener,
                                                   String inputType,
                                                   String inputTypeAdditionalInfo,
                                                   boolean setCancelable,
                                                   @Nullable List<Object> suggestions,
                                                   boolean allowEmptyText) {
        return showTextInputDialog(context, title, hint, existingText, listener,
                inputType, inputTypeAdditionalInfo, setCancelable, suggestions, allowEmptyText, -1);
    }

    /**
     * Builds the input view, wires the suggestion tracking, then creates the dialog before
     * attaching the editor action, because that action needs the dialog instance to dismiss it.
     */
    private static AlertDialog showTextInputDialog(Context context,
                                                   String title,
                                                   String hint,
                                                   String existingText,
                                                   TextInputDialogListener listener,
                                                   String inputType,
                                                   String inputTypeAdditionalInfo,
                                                   boolean setCancelable,
                                                   @Nullable List<Object> suggestions,
                                                   boolean allowEmptyText,
                                                   int maxLength) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(context);
        // The dialog has no message, only the title above the inflated input view.
        materialAlertDialogBuilder.setMessage(null).setTitle(title);

        // Inflated with no parent, because the builder attaches the view through setView below.
        View textInputDialogView = LayoutInflater.from(context).inflate(R.layout.dialog_text_input, null);
        AutoCompleteTextView editText = textInputDialogView.findViewById(R.id.edit);
        // Holds the matched suggestion in a mutable holder so the click listener, the text watcher
        // and both confirm paths share one value from inside lambdas.
        AtomicReference<Object> selectedSuggestion = new AtomicReference<>();
        // Suggestion tracking is wired only when the list is non-null and non-empty; otherwise the
        // holder stays null and the plain text callback is always used.
        if (!CollectionUtils.isEmpty(suggestions)) {
            editText.setAdapter(new ContainsFilterAdapter<>(context, R.layout.basic_suggestion_dropdown_item, suggestions));
            // Picking a dropdown row records the adapter item at that position.
            editText.setOnItemClickListener((parent, view, position, id) -> selectedSuggestion.set(editText.getAdapter().getItem(position)));
            editText.addTextChangedListener(new DefaultTextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // AtomicReference.toString gives the string form of the held object, so this
                    // rechecks whenever nothing is held or the held suggestion's text no longer
                    // equals the field. It clears the match and then looks for an item whose
                    // toString equals the text exactly, so typing a suggestion's exact text also
                    // counts as selecting it.
                    if (selectedSuggestion.get() == null || !selectedSuggestion.toString().equals(s.toString())) {
                        selectedSuggestion.set(null);
                        // Scans the items the adapter currently reports and keeps the first exact,
                        // case-sensitive match.
                        for (int i = 0; i < editText.getAdapter().getCount(); i++) {
                            Object object = editText.getAdapter().getItem(i);
                            if (object.toString().equals(s.toString())) {
                                selectedSuggestion.set(object);
                                break;
                            }
                        }
                    }
                }
            });
        }
        editText.setHint(hint);
        // Allows wrapping so the max-lines limit can take effect on long input.
        editText.setHorizontallyScrolling(false);
        editText.setMaxLines(DIALOG_TEXT_INPUT_MAX_LINES);
        if (maxLength > 0) {
            // Replaces any filters on the field with a single length filter, so with maxLength 20
            // the typed or pasted text is cut off at 20 characters.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        // Focus plus the visible soft-input mode set below brings up the keyboard as soon as the
        // dialog opens.
        editText.requestFocus();
        // The info text is shown only when an input type is given. Only "NUMBER" changes the
        // keyboard (signed decimal numbers), and any other value just shows the info text.
        if (inputType != null) {
            TextView textViewInputType = textInputDialogView.findViewById(R.id.input_type);
            textViewInputType.setText(inputTypeAdditionalInfo);
            switch (inputType) {
                case "NUMBER":
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
                default:
                    break;
            }
        }

        // Prefills the text and puts the cursor at the end, so the user can keep typing rather
        // than overwrite it.
        if (!TextUtils.isEmpty(existingText)) {
            editText.setText(existingText);
            editText.setSelection(editText.getText().length());
        }

        // The suggestion is read at press time, so it reflects the latest edit or dropdown pick.
        materialAlertDialogBuilder
                .setPositiveButton(R.string.common_button_save, (dialog, which) ->
                        onInputFinishedInDialog(dialog, editText, listener, selectedSuggestion.get(), allowEmptyText))
                .setNegativeButton(R.string.cancel, null)
                .setView(textInputDialogView)
                .setCancelable(setCancelable);

        AlertDialog alertDialog = materialAlertDialogBuilder.create();
        editText.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                // The Done key runs the same completion as Save. Returning true consumes the
                // action, and other actions return false so the default handling still applies.
                onInputFinishedInDialog(alertDialog, editText, listener, selectedSuggestion.get(), allowEmptyText);
                return true;
            }
            return false;
        });

        // The window can be null, so the keyboard mode is set only when it exists. Adjust-resize
        // shrinks the dialog to keep it above the keyboard.
        if (alertDialog.getWindow() != null) {
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        alertDialog.show();
        return alertDialog;
    }

    /**
     * Trims the text first, so "  abc " is delivered as "abc" and a field of only spaces counts as
     * empty. Acceptable text hides the keyboard, calls exactly one callback and dismisses the
     * dialog. Empty text, when not allowed, only shows a toast.
     */
    private static void onInputFinishedInDialog(DialogInterface dialogInterface, EditText editText,
                                                TextInputDialogListener textInputDialogListener,
                                                @Nullable Object selectedSuggestion,
                                                boolean allowEmptyText) {
        String enteredText = editText.getText().toString().trim();
        if (allowEmptyText || !TextUtils.isEmpty(enteredText)) {
            SoftKeyboardUtil.hideKeyboard(editText);
            // The suggestion route needs both the richer listener type and a matched suggestion;
            // otherwise the trimmed text goes to onTextEntered.
            if (textInputDialogListener instanceof TextInputSuggestionsListener
                    && selectedSuggestion != null) {
                ((TextInputSuggestionsListener) textInputDialogListener).onSuggestionSelected(selectedSuggestion);
            } else {
                textInputDialogListener.onTextEntered(enteredText);
            }
            dialogInterface.dismiss();
        } else {
            Toaster.show(R.string.please_enter_info);
        }
    }
}
