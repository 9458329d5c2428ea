/*
 * Builds all of the app's simple dialogs from one DialogFragment. Each static factory stores a
 * "type" string and its inputs in the arguments Bundle, and onCreateDialog reads that type back to
 * choose which dialog to build, so the setup survives when the fragment manager recreates the
 * fragment. Button presses, cancel and dismiss all go to a single HLDialogListener, which is
 * either set before attach or looked up in onAttach from the parent fragment or the host context.
 * Results such as edited text, the survey rating or the chosen contact email and phone are written
 * into fields before the positive callback fires, and the listener reads them back through the
 * getters. The fragment is also the TextWatcher for the phone-number variant and enables the
 * positive button only while the number is valid or empty.
 */
package com.renvevex.lime.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.DialogFragment;

import com.talsatra.common.utils.text.DefaultTextWatcher;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.lime.R;
import com.renvevex.lime.misc.DoNotDisturbDialog;
import com.renvevex.lime.views.HLRatingBar;
import com.renvevex.lime.widget.PhoneNumberTextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import timber.log.Timber;

public class HLDialogFragment extends DialogFragment
        implements DialogInterface.OnClickListener, TextWatcher {

    public static final String AUTHENTICATION_FAILED_TAG = "authentication_failed";
    /**
     * Also used as the "type" argument of the survey dialog, so changing its value changes what
     * onCreateDialog matches for that variant.
     */
    public static final String CALL_QUALITY_SURVEY = "call_quality_survey";
    public static final String DECLINE_DISCLAIMER_TAG = "decline_disclaimer";
    public static final String ANONYMOUS_NAME_INPUT_TAG = "anonymous_name_input";
    public static final String USER_UNREACHABLE = "user_unreachable";

    /**
     * Doubles as the "type" argument value that onCreateDialog matches for the session chat
     * details dialog.
     */
    public static final String TAG_SESSION_CHAT_DETAILS = "tag_session_chat_details";
    public static final String TAG_SESSION_CHAT_DELETE = "tag_session_chat_delete";

    /**
     * Empty defaults let a caller override only the callbacks it needs. Because the class is
     * abstract, it must be subclassed, for example anonymously, before being passed to
     * setHlDialogListener.
     */
    public abstract static class SimpleHLDialogListener implements HLDialogListener {
        @Override public void onDialogPositiveClick(HLDialogFragment dialogFragment) { }

        @Override public void onDialogNegativeClick(HLDialogFragment dialogFragment) { }

        @Override public void onDialogDismissed(HLDialogFragment dialogFragment) { }

        @Override public void onDialogCanceled(HLDialogFragment dialogFragment) {}
    }

    /**
     * Every callback receives this fragment so that the listener can pull results through the
     * getters of the same instance.
     */
    public interface HLDialogListener {
        void onDialogPositiveClick(HLDialogFragment dialogFragment);
        void onDialogNegativeClick(HLDialogFragment dialogFragment);
        void onDialogDismissed(HLDialogFragment dialogFragment);
        void onDialogCanceled(HLDialogFragment dialogFragment);
    }

    /**
     * Null until setHlDialogListener or onAttach assigns it. Every call site checks for null, so
     * without a listener the buttons still close the dialog but nothing is reported.
     */
    private HLDialogListener hlDialogListener;
    /**
     * Assigned only in the phone-number branch of changeAccountString. afterTextChanged
     * dereferences it, which works because this fragment registers itself as the watcher right
     * after the assignment.
     */
    private PhoneNumberTextInputLayout phoneNumberLayout;
    /**
     * Written when the changeAccountString positive button is pressed. It stays "" before that,
     * and is reset to "" when reading the input throws NullPointerException.
     */
    private String changedAccountString = "";
    /**
     * Survey rating counted from 1: bar position 0 is stored as 1. Zero means nothing has been
     * chosen yet.
     */
    private int rating;
    /**
     * Bundle key under which onSaveInstanceState keeps the rating, so onCreateDialog can restore
     * it after recreation.
     */
    private static final String USER_RATING_KEY = "user_rating_key";
    /**
     * The contact fields are set by the multiple-contacts OK button. Email and phone stay "" when
     * the last spinner entry is selected.
     */
    private String contactName = "";
    private String contactPhone = "";
    private String contactEmail = "";
    /**
     * Copied from the arguments when the contactUnreachable dialog is built, so getContactId is
     * meaningful only after onCreateDialog has run for that type.
     */
    private int contactId;

    /**
     * Argument keys used only by the changeAccountString variant. The shorter factories fill them
     * with defaults.
     */
    private static final String CONFIRM_TEXT = "confirm_text";
    private static final String DESCRIPTION_TEXT = "description_text";
    private static final String TEXT_INPUT_MAX_LENGTH = "text_input_max_length";
    private static final String EMPTY_ERROR_RESOURCE_ID = "empty_error_res_id";
    private static final String DIALOG_CANCELLABLE = "dialog_cancelable";
    private static final String ALERT_STRING_WITH_CANCEL = "alert_string_with_cancel";
    private static final String ALERT_MULTIPLE_CONTACTS = "multiple_contacts";

    /**
     * This overload stores resource ids under type "alert". onCreateDialog resolves them with
     * getInt, so both must be valid string resources.
     */
    public static HLDialogFragment newAlertInstance(int titleResId, int messageResId) {
        HLDialogFragment dialogFragment = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putInt("message", messageResId);
        args.putString("type", "alert");
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Uses the same "title" and "message" keys, but type "alertString" tells onCreateDialog to
     * read them with getString instead of getInt.
     */
    public static HLDialogFragment newAlertInstance(String title, String message) {
        HLDialogFragment dialogFragment = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("type", "alertString");
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * The positive label comes from buttonResId, while the negative button is always the platform
     * cancel string.
     */
    public static HLDialogFragment newAlertInstanceWithCancel(int titleResId, int messageResId,
                                                              int buttonResId) {
        HLDialogFragment dialogFragment = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putInt("message", messageResId);
        args.putInt("positive", buttonResId);
        args.putString("type", ALERT_STRING_WITH_CANCEL);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * The two lists become the spinner contents. The OK handler ignores a selection of each list's
     * last entry, so that entry never reaches contactEmail or contactPhone.
     */
    public static HLDialogFragment newAlertInstanceContacts(int titleResId, ArrayList<String> emailArray,
                                                            ArrayList<String> phoneArray, String contactName) {
        HLDialogFragment dialogFragment = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putString("type", ALERT_MULTIPLE_CONTACTS);
        args.putStringArrayList("email_array", emailArray);
        args.putStringArrayList("phone_array", phoneArray);
        args.putString("contact_name", contactName);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * The link resource is used as a format string with one argument, a fixed package name. The
     * UPDATE button opens the resulting URI with ACTION_VIEW.
     */
    public static HLDialogFragment newAlertInstanceWithLink(int titleResId, int messageResId, int linkResId) {
        HLDialogFragment dialogFragment = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", titleResId);
        args.putInt("message", messageResId);
        args.putInt("link", linkResId);
        args.putString("type", "alertWithLink");
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Same as the resource-id version, but with literal title and message, selected by type
     * "alertWithLinkString".
     */
    public static HLDialogFragment newAlertInstanceWithLink(String title, String message, int linkResId) {
        HLDialogFragment dialogFragment = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putInt("link", linkResId);
        args.putString("type", "alertWithLinkString");
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * onCreateDialog never compares this type string directly: the progress dialog is its fallback
     * branch, so any unmatched type also needs a valid "message" id.
     */
    public static HLDialogFragment newProgressInstance(int messageResId) {
        HLDialogFragment dialogFragment = new HLDialogFragment();

        Bundle args = new Bundle();
        args.putInt("message", messageResId);
        args.putString("type", "progress");
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Defaults: maxLength -1 (no length filter), emptyErrorResId 0 (no empty check), the OK label,
     * no description, and cancellable.
     */
    public static HLDialogFragment newChangeAccountStringInstance(
            String currentValue,
            String dialogTitle,
            String textHint,
            boolean isPhone
    ) {
        return newChangeAccountStringInstance(currentValue, dialogTitle, textHint, isPhone, -1, 0);
    }

    /**
     * Forwards android.R.string.ok as the label, a null description and cancellable true to the
     * full factory.
     */
    public static HLDialogFragment newChangeAccountStringInstance(
            String currentValue,
            String dialogTitle,
            String textHint,
            boolean isPhone,
            int maxLength,
            int emptyErrorResId
    ) {
        return newChangeAccountStringInstance(
                currentValue, dialogTitle, textHint, android.R.string.ok, null, isPhone, maxLength,
                emptyErrorResId, true
        );
    }

    /**
     * The cancellable flag is both applied and stored. The fragment's own flag decides whether the
     * dialog can be cancelled at all, while DIALOG_CANCELLABLE tells onCreateDialog whether to add
     * a Cancel button and allow cancelling by touching outside.
     */
    public static HLDialogFragment newChangeAccountStringInstance(
            String currentValue,
            String dialogTitle,
            String textHint,
            int positiveButtonLabelResId,
            String description,
            boolean isPhoneNumber,
            int maxLength,
            int emptyErrorResId,
            boolean cancellable
    ) {
        HLDialogFragment dialogFragment = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", "changeAccountString");
        args.putString("currentValue", currentValue);
        args.putString("dialogTitle", dialogTitle);
        args.putString("textHint", textHint);
        args.putBoolean("isPhoneNumber", isPhoneNumber);
        args.putInt(CONFIRM_TEXT, positiveButtonLabelResId);
        args.putString(DESCRIPTION_TEXT, description);
        args.putInt(TEXT_INPUT_MAX_LENGTH, maxLength);
        args.putInt(EMPTY_ERROR_RESOURCE_ID, emptyErrorResId);
        args.putBoolean(DIALOG_CANCELLABLE, cancellable);
        dialogFragment.setCancelable(cancellable);
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * The built dialog is a DoNotDisturbDialog, and this class wires no buttons for it.
     */
    public static HLDialogFragment newDoNotDisturbInstance() {
        HLDialogFragment dialogFragment = new HLDialogFragment();

        Bundle args = new Bundle();
        args.putString("type", "doNotDisturb");
        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Carries no arguments besides the type. The rating comes from the bar or from saved state.
     */
    public static HLDialogFragment newCallQualitySurveyInstance() {
        HLDialogFragment callQualitySurvey = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", CALL_QUALITY_SURVEY);
        callQualitySurvey.setArguments(args);

        return callQualitySurvey;
    }

    /**
     * The name is shown HTML-escaped in bold. The id is kept only so the listener can read it back
     * through getContactId.
     */
    public static HLDialogFragment newContactUnreachableInstance(String name, int id) {
        HLDialogFragment callQualitySurvey = new HLDialogFragment();
        Bundle args = new Bundle();
        args.putString("type", "contactUnreachable");
        args.putString("contact_name", name);
        args.putInt("contact_id", id);
        callQualitySurvey.setArguments(args);

        return callQualitySurvey;
    }

    /**
     * The users are stored with putSerializable and cast back to User[] in
     * createSessionChatDetailsDialog, so the stored array type must stay User[].
     */
    public static HLDialogFragment newSessionChatDetailsInstance(User[] users) {
        HLDialogFragment dialogFragment = new HLDialogFragment();

        Bundle args = new Bundle();
        args.putString("type", TAG_SESSION_CHAT_DETAILS);
        args.putSerializable("users", users);

        dialogFragment.setArguments(args);

        return dialogFragment;
    }

    /**
     * Every branch reads the arguments without a null check, so the fragment must be created
     * through one of the factories.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Passing this as the button listener sends presses to onClick below, which maps
        // BUTTON_POSITIVE to onDialogPositiveClick.
        if(TextUtils.equals(getArguments().getString("type"), "alert")) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getInt("title"))
                    .setMessage(getArguments().getInt("message"))
                    .setPositiveButton(android.R.string.ok, this)

                    .create();
        } else if(TextUtils.equals(getArguments().getString("type"), "alertString")) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getString("title"))
                    .setMessage(getArguments().getString("message"))
                    .setPositiveButton(android.R.string.ok, this)
                    .create();
        } else if(TextUtils.equals(getArguments().getString("type"), ALERT_STRING_WITH_CANCEL)) {
            return new MaterialAlertDialogBuilder(getActivity())
                    .setTitle(getArguments().getInt("title"))
                    .setMessage(getArguments().getInt("message"))
                    .setPositiveButton(getArguments().getInt("positive"),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // User confirmed OK button.
                                    if (hlDialogListener != null) {
                                        hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (hlDialogListener != null) {
                                        hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                                    }
                                }
                            })
                    .create();
        } else if(TextUtils.equals(getArguments().getString("type"), ALERT_MULTIPLE_CONTACTS)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(getArguments().getInt("title"));
            View dialogView = getLayoutInflater().inflate(R.layout.fragment_alert_contact, null);
            final ArrayList<String> emailArray = getArguments().getStringArrayList("email_array");
            final ArrayList<String> phoneArray = getArguments().getStringArrayList("phone_array");
            final String contactName = getArguments().getString("contact_name");

            ArrayAdapter<String> emailAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    emailArray);

            emailAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            ArrayAdapter<String> phoneAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_item,
                    phoneArray);

            phoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // Spinner element
            final Spinner spinEmail = dialogView.findViewById(R.id.spinner_email);
            final Spinner spinPhone = dialogView.findViewById(R.id.spinner_phone);

            spinEmail.setAdapter(emailAdapter);
            spinPhone.setAdapter(phoneAdapter);

            builder.setView(dialogView);
            builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Selecting the last position leaves contactEmail unchanged.
                                    // For example, with three emails, position 2 is skipped while
                                    // position 0 or 1 is copied.
                                    if(spinEmail.getSelectedItemPosition() != emailArray.size() - 1) {
                                        contactEmail = spinEmail.getSelectedItem().toString();
                                    }
                                    // The phone spinner follows the same rule: its last position
                                    // leaves contactPhone as it was.
                                    if(spinPhone.getSelectedItemPosition() != phoneArray.size() - 1) {
                                        contactPhone = spinPhone.getSelectedItem().toString();
                                    }
                                    // The name is copied only on OK, so getContactName stays "" if
                                    // the dialog closes any other way.
                                    HLDialogFragment.this.contactName = contactName;
                                    // User confirmed OK button.
                                    if (hlDialogListener != null) {
                                        hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                                    }
                                }
                            });
            return builder.create();
        } else if(TextUtils.equals(getArguments().getString("type"), "alertWithLink")) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(getArguments().getInt("title"));
            builder.setMessage(getArguments().getInt("message"));

            // This handler only launches the link. No listener method is called for the button
            // itself, so the listener hears only the dismissal that follows.
            builder.setPositiveButton(getResources().getString(R.string.UPDATE),
                        (DialogInterface dialog, int id) -> {
                            Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(getResources().getString(
                                            getArguments().getInt("link"),
                                            "net.torvator.aristocrat")));
                            startActivity(marketIntent);
                        });
            return builder.create();
        } else if(TextUtils.equals(getArguments().getString("type"), "alertWithLinkString")) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(getArguments().getString("title"));
            builder.setMessage(getArguments().getString("message"));

            builder.setPositiveButton(getResources().getString(R.string.UPDATE),
                    (DialogInterface dialog, int id) -> {
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                Uri.parse(getResources().getString(
                                        getArguments().getInt("link"),
                                        "net.torvator.aristocrat")));
                        startActivity(marketIntent);
                    });
            return builder.create();
        } else if(TextUtils.equals(getArguments().getString("type"), "changeAccountString")) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());
            final View dialogView = requireActivity().getLayoutInflater().inflate(
                    R.layout.change_account_string_dialog_layout, null);
            final AppCompatEditText editText;
            // Phone mode hides the plain field and uses the edit text found by tag inside the
            // phone layout. This fragment watches that layout so afterTextChanged can validate the
            // number. Text mode hides the phone layout instead and applies the hint.
            if(getArguments().getBoolean("isPhoneNumber", false)) {
                dialogView.findViewById(R.id.account_string).setVisibility(View.GONE);
                phoneNumberLayout = dialogView.findViewById(R.id.phone_layout);
                editText = phoneNumberLayout.findViewWithTag("phone_edit_text_tag");
                phoneNumberLayout.addTextChangedListener(this);
            } else {
                dialogView.findViewById(R.id.phone_layout).setVisibility(View.GONE);
                editText = dialogView.findViewById(R.id.account_string);
                editText.setHint((CharSequence) getArguments().get("textHint"));
            }
            TextView tvDescription = dialogView.findViewById(R.id.description);
            String description = getArguments().getString(DESCRIPTION_TEXT);
            // A null or empty description hides the view rather than leaving a blank gap.
            if (TextUtils.isEmpty(description)) {
                tvDescription.setVisibility(View.GONE);
            } else {
                tvDescription.setVisibility(View.VISIBLE);
                tvDescription.setText(description);
            }

            editText.setText(getArguments().getString("currentValue"));
            // Both the -1 default and 0 mean no limit because of the greater-than-zero check. For
            // example, 20 caps typing at 20 characters.
            final int maxLength = getArguments().getInt(TEXT_INPUT_MAX_LENGTH, -1);
            if (maxLength > 0) {
                editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
            }
            editText.requestFocus();
            builder.setView(dialogView)
                    .setTitle(getArguments().getString("dialogTitle"))
                    .setPositiveButton(getArguments().getInt(CONFIRM_TEXT, android.R.string.ok),
                    (dialog, id) -> {
                        // User confirmed OK button.
                        if (hlDialogListener != null) {
                            // The value is stored before the callback so the listener can call
                            // getChangedAccountString inside onDialogPositiveClick. requireNonNull
                            // turns a null Editable into the NullPointerException caught below,
                            // which yields "".
                            try {
                                if(getArguments().getBoolean("isPhoneNumber", false)) {
                                    // The phone branch takes the layout's formatted number rather
                                    // than the raw text of the edit field.
                                    changedAccountString =
                                            phoneNumberLayout.getFormattedNumber();
                                }
                                else {
                                    changedAccountString = Objects.requireNonNull(editText.getText()).toString();
                                }
                            } catch (NullPointerException e) {
                                changedAccountString = "";
                            }
                            hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                        }
                    });
            // When not cancellable there is no Cancel button, the builder is made non-cancelable,
            // and touches outside are ignored. The factory has already called setCancelable(false)
            // on the fragment.
            boolean cancellable = getArguments().getBoolean(DIALOG_CANCELLABLE, true);
            if(cancellable) {
                builder.setNegativeButton(android.R.string.cancel, (dialog, id) -> {
                    if (hlDialogListener != null) {
                        hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                    }
                });
            } else {
                builder.setCancelable(false);
            }

            AlertDialog emailInputDialog = builder.create();
            emailInputDialog.setCanceledOnTouchOutside(cancellable);
            // With an empty-error id, the show listener disables OK if the field starts empty, and
            // the watcher re-checks after each edit. The watcher trims the text, so a value of
            // only spaces counts as empty and shows the error.
            int emptyError = getArguments().getInt(EMPTY_ERROR_RESOURCE_ID, 0);
            if (emptyError != 0) {
                emailInputDialog.setOnShowListener(dialog ->
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE)
                                                               .setEnabled(!TextUtils.isEmpty(editText.getText())));
                editText.addTextChangedListener(new DefaultTextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        boolean empty = TextUtils.isEmpty(s.toString().trim());
                        editText.setError(empty ? getString(emptyError) : null);
                        // Skips the button update while the fragment holds no dialog.
                        if(getDialog() != null) {
                            ((AlertDialog) getDialog())
                                    .getButton(DialogInterface.BUTTON_POSITIVE)
                                    .setEnabled(!empty);
                        }
                    }
                });
            }
            return emailInputDialog;
        } else if(TextUtils.equals(getArguments().getString("type"), "doNotDisturb")) {
            return new DoNotDisturbDialog(requireActivity());
        } else if(TextUtils.equals(getArguments().getString("type"), CALL_QUALITY_SURVEY)) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            Activity activity = getActivity();
            // Without an activity the survey view and Close button are never added, so an empty
            // dialog is returned.
            if (activity != null) {
                LayoutInflater inflater = activity.getLayoutInflater();
                View surveyView = inflater.inflate(R.layout.call_quality_survey_layout, null);
                HLRatingBar ratingBar = surveyView.findViewById(R.id.hl_rating_bar);
                // Restores the rating saved by onSaveInstanceState so recreation keeps the
                // selection. Without saved state the field's current value is used, which is 0 on
                // a new fragment.
                if(savedInstanceState != null) {
                    rating = savedInstanceState.getInt(USER_RATING_KEY);
                }
                // Bar positions start at 0: rating 3 selects position 2, and rating 0 passes -1.
                ratingBar.setSelectedPosition(rating-1);
                ratingBar.setSelectionListener(new HLRatingBar.HLRatingBarSelectionListener() {
                    @Override
                    public void onSelectionMade(int selectedPosition) {
                        // A selection is reported at once as a positive click, with no separate OK
                        // button. Position 4 becomes rating 5.
                        rating = selectedPosition+1;
                        if (hlDialogListener != null) {
                            hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                        }
                    }
                });
                builder.setView(surveyView)
                       .setNegativeButton(R.string.close, (dialog, id) -> {
                           if (hlDialogListener != null) {
                               hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                           }
                       });
            }
            AlertDialog callQualityDialog  = builder.create();
            // Touching outside does not dismiss the survey; only Close or a cancel does.
            callQualityDialog.setCanceledOnTouchOutside(false);
            return callQualityDialog;
        } else if(TextUtils.equals(getArguments().getString("type"), "contactUnreachable")) {
            contactId = getArguments().getInt("contact_id");
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
            builder.setTitle(R.string.send_invite_alert_title);
            String contactName = getString(R.string.message_unreachable_top);
            String endMessage = getString(R.string.message_unreachable_bottom);
            // The contact name is HTML-escaped before being placed in the markup, so characters
            // such as < or & show literally. String.valueOf turns a missing name into the text
            // "null". The top and bottom strings are inserted unescaped, so they may carry markup.
            builder.setMessage(HtmlCompat.fromHtml(contactName +  "<br" +
                    "><b>" + TextUtils.htmlEncode(String.valueOf(getArguments().getString(
                    "contact_name"))) + "</b>" + "<br>" + endMessage, HtmlCompat.FROM_HTML_MODE_COMPACT));
            builder.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User confirmed OK button.
                            if (hlDialogListener != null) {
                                hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (hlDialogListener != null) {
                                        hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                                    }
                                }
                            });
            return builder.create();
        } else if (TextUtils.equals(getArguments().getString("type"), TAG_SESSION_CHAT_DETAILS)) {
            return createSessionChatDetailsDialog();
        } else {
            // Fallback for "progress" and for any other or missing type. It is not cancelable, so
            // it stays until dismissed in code.
            ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(getString(getArguments().getInt("message")));
            progressDialog.setCancelable(false);

            return progressDialog;
        }
    }

    /**
     * Only the rating is persisted. The other result fields start from their defaults again on a
     * recreated instance.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(USER_RATING_KEY, rating);
        super.onSaveInstanceState(outState);
    }

    /**
     * Must be called before the fragment attaches to take effect over the lookup, since onAttach
     * keeps a listener that is already set. The field is not saved, so after recreation the
     * onAttach lookup applies.
     */
    public void setHlDialogListener(HLDialogListener hlDialogListener) {
        this.hlDialogListener = hlDialogListener;
    }

    /**
     * Lookup order is the parent fragment if it implements the interface, otherwise the host
     * context. A failed cast is logged with Timber and leaves the listener null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (hlDialogListener == null) {
            try {
                if(getParentFragment() instanceof HLDialogListener) {
                    hlDialogListener = ((HLDialogListener) getParentFragment());
                }
                else {
                    hlDialogListener = ((HLDialogListener) context);
                }
            } catch (ClassCastException e) {

                Timber.e(e, "%s must implement HLDialogListener", context.toString());
            }
        }
    }

    /**
     * Serves the "alert" and "alertString" dialogs. Only positive and negative button values are
     * handled; any other value does nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if( hlDialogListener != null ) {
            switch (which) {
                case Dialog.BUTTON_POSITIVE:
                    hlDialogListener.onDialogPositiveClick(HLDialogFragment.this);
                    break;
                case Dialog.BUTTON_NEGATIVE:
                    hlDialogListener.onDialogNegativeClick(HLDialogFragment.this);
                    break;
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    }

    /**
     * Registered only on phoneNumberLayout, so that field is set whenever this runs. Empty text is
     * accepted: clearing the field removes the error and enables OK, while a partial number that
     * the layout reports invalid shows not_a_valid_phone and disables OK.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        if(!phoneNumberLayout.isValidNumber() && !phoneNumberLayout.getText().isEmpty()) {
            phoneNumberLayout.setError(getString(R.string.not_a_valid_phone));
            if(getDialog() != null) {
                ((AlertDialog) getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(false);
            }
        } else {
            phoneNumberLayout.setError(null);
            if(getDialog() != null) {
                ((AlertDialog) getDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE)
                        .setEnabled(true);
            }
        }
    }

    /**
     * Holds the last confirmed value, "" until a positive click.
     */
    public String getChangedAccountString() {
        return changedAccountString;
    }

    /**
     * Returns 0 until a selection is made or a saved rating is restored.
     */
    public int getRating() {
        return rating;
    }

    public String getContactName() {
        return contactName;
    }

    public String getContactPhone() {
        return contactPhone;
    }

    public String getContactEmail() {
        return contactEmail;
    }

    public int getContactId() {
        return contactId;
    }

    /**
     * The users array must be non-null or Arrays.asList throws. The adapter is set with a null
     * click listener, so tapping a row triggers nothing in this class.
     */
    private Dialog createSessionChatDetailsDialog() {
        User[] users = (User[]) (getArguments().getSerializable("users"));

        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getActivity());
        builder.setTitle(R.string.info);

        ChatDetailsAdapter chatDetailsAdapter = new ChatDetailsAdapter(getContext(), Arrays.asList(users));
        builder.setAdapter(chatDetailsAdapter, null);

        return builder.create();
    }

    /**
     * Called when the dialog is cancelled, for example by back or an outside touch. The dismissal
     * that follows still reaches onDismiss, so a listener sees both callbacks.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (hlDialogListener != null) {
            hlDialogListener.onDialogCanceled(HLDialogFragment.this);
        }
    }

    /**
     * Runs after every close, including button presses, so a positive or negative callback is
     * followed by onDialogDismissed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (hlDialogListener != null) {
            hlDialogListener.onDialogDismissed(HLDialogFragment.this);
        }
    }
}
