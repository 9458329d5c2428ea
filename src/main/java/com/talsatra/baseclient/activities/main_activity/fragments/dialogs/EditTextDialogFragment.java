/*
 * Shows a single-field text dialog whose title, initial text, hint, button labels, character limit
 * and password mode come from a Bundle filled by the nested builder and attached in newInstance.
 * onCreate takes the target fragment as the listener. onCreateDialog inflates the layout through
 * createView and initUi and then applies the arguments. The positive button hands the current text
 * to the listener before dismissing, Enter presses are watched so that a third line break is
 * undone, and a checkbox toggles whether a password is shown in plain text.
 */
package com.talsatra.baseclient.activities.main_activity.fragments.dialogs;

import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.common.analytics.AnalyticsTracker;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * A Dialog Fragment that works as a simple EditText dialog
 */
public class EditTextDialogFragment extends DialogFragment {
    /**
     * Bundle keys written by the builder and read back in onCreateDialog; the string values only
     * need to be distinct from one another.
     */
    private static final String ARG_DIALOG_TITLE = "arg_dialog_title";
    private static final String ARG_INITIAL_EDIT_TEXT_VALUE = "arg_initial_edit_text_value";
    private static final String ARG_EDIT_TEXT_HINT = "arg_edit_text_hint";
    private static final String ARG_DISMISS_BUTTON_TEXT = "arg_dismiss_button_text";
    private static final String ARG_APPROVE_BUTTON_TEXT = "arg_approve_button_text";
    private static final String ARG_IS_PASSWORD = "arg_is_password";
    private static final String ARG_CHAR_LIMIT = "arg_chat_limit";

    private static final int NOTE_LIMIT_CHAR = 160;
    private static final int MAX_NUMBER_OF_LINES = 3;


    /**
     * Cast from the target fragment in onCreate; it stays null when no target fragment is set,
     * because casting null does not throw, and the positive button then skips the callback.
     */
    private OnEditTextDialogFragmentEvent mListener;
    private TextView                      mDialogTitle;
    private EditText                      mDialogEditText;
    private TextView                      mNegativeButton;
    private TextView                      mPositiveButton;
    private CheckBox                      mPasswordCheckBox;
    /**
     * Typeface captured before the password input type is applied, so it can be put back each time
     * setInputType may swap in a different face.
     */
    private Typeface                      mOriginalTypeFace;

    /**
     * The builder's Bundle becomes the fragment arguments, so the settings are available again
     * when the fragment is recreated.
     */
    public static EditTextDialogFragment newInstance(EditTextDialogBuilder builder) {
        EditTextDialogFragment fragment = new EditTextDialogFragment();
        fragment.setArguments(builder.getArgs());
        return fragment;
    }

    public EditTextDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fragment targetFragment = getTargetFragment();
        // A target fragment that does not implement the interface is reported with its own
        // description in the exception message.
        try {
            mListener = (OnEditTextDialogFragmentEvent) targetFragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(targetFragment.toString() + " must implement" + OnEditTextDialogFragmentEvent.class.getSimpleName());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // createView must run first, because it assigns the view fields that every following line
        // uses.
        View view = createView();
        Bundle args = getArguments();
        mDialogTitle.setText(args.getString(ARG_DIALOG_TITLE));
        // Any string the builder never set comes back as null from getString.
        mDialogEditText.setText(args.getString(ARG_INITIAL_EDIT_TEXT_VALUE));
        mDialogEditText.setHint(args.getString(ARG_EDIT_TEXT_HINT));

        // allow auto scrolling to last written char
        mDialogEditText.setSelection(mDialogEditText.getText().length());

        // set char limit for edittext
        int charLimit = args.getInt(ARG_CHAR_LIMIT, Integer.MAX_VALUE);
        mDialogEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(charLimit)});

        mNegativeButton.setText(args.getString(ARG_DISMISS_BUTTON_TEXT));
        mPositiveButton.setText(args.getString(ARG_APPROVE_BUTTON_TEXT));

        boolean isPassword = args.getBoolean(ARG_IS_PASSWORD, false);
        if (isPassword) {
            // The face is read before setInputType and restored after it, because switching to a
            // password variation can change the field's typeface.
            mOriginalTypeFace = mDialogEditText.getTypeface();
            mPasswordCheckBox.setVisibility(View.VISIBLE);
            mDialogEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            mDialogEditText.setTypeface(mOriginalTypeFace);
        }

        return new MaterialAlertDialogBuilder(getActivity())
                .setView(view)
                .create();
    }

    /**
     * Inflates the dialog layout and wires its views; onCreateDialog calls it before any argument
     * is applied.
     */
    public View createView() {
        View view = View.inflate(getActivity(), R.layout.dialog_edittext, null);
        initUi(view);
        return view;
    }

    public void initUi(View view) {
        mDialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        mDialogEditText = (EditText) view.findViewById(R.id.dialog_edit_text);
        mNegativeButton = (TextView) view.findViewById(R.id.negative_button);
        mPositiveButton = (TextView) view.findViewById(R.id.positive_button);
        mPasswordCheckBox = (CheckBox) view.findViewById(R.id.show_password_checkbox);

        // Switches between the visible and hidden password variations, then moves the cursor back
        // to the end and restores the saved typeface, since changing the input type can alter
        // both.
        mPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                int inputType;
                if (isChecked) {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
                } else {
                    inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                }

                mDialogEditText.setInputType(inputType);
                mDialogEditText.setSelection(mDialogEditText.getText().length());
                mDialogEditText.setTypeface(mOriginalTypeFace);
            }
        });
        mPositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the text exactly as it is at the moment of the click, logs the save
                // event and closes the dialog.
                if (mListener != null) {
                    mListener.onEditTextValueChanged(mDialogEditText.getText().toString());
                }
                AnalyticsTracker.sendEvent("EditPicture", GoogleAnalyticsConstants.AnnotationsScreenEvents.editDescriptionSaveButton);
                EditTextDialogFragment.this.dismiss();
            }
        });
        mNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditTextDialogFragment.this.dismiss();
            }
        });
        mDialogEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the release of Enter, by which time the key press has already
                // inserted its line break.
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        EditText editText = (EditText) v;

                        // split drops trailing empty strings, so a text ending in a fresh break
                        // counts only the lines before it: a\nb\n gives two entries, while
                        // a\nb\nc\n gives three.
                        String[] lines = editText.getText().toString().split("\\n");

                        // drop the newest line break once the line limit is reached
                        if (lines.length >= MAX_NUMBER_OF_LINES) {
                            String text = editText.getText().toString();
                            // Finds the line break just before the cursor: with a\nb\nc\n and the
                            // cursor at 6, lastIndexOf from 5 returns 5, and removing that index
                            // restores a\nb\nc. Three or more entries mean at least two breaks, so
                            // the fallback search always finds one.
                            int i = text.lastIndexOf("\n", editText.getSelectionStart() - 1);
                            if (i < 0) {
                                i = text.lastIndexOf("\n");
                            }
                            String textWithOneLessLine = text.substring(0, i) + text.substring(i + 1);
                            // Clearing and then appending leaves the cursor at the end of the
                            // shortened text.
                            editText.setText("");
                            editText.append(textWithOneLessLine);
                        }
                    }
                }
                // Returning false leaves the key event to the EditText's normal handling.
                return false;
            }
        });
    }

    /**
     * Implemented by the target fragment; it receives the entered text only when the positive
     * button is pressed.
     */
    public interface OnEditTextDialogFragmentEvent {
        void onEditTextValueChanged(String text);
    }

    /**
     * Collects the dialog settings in a Bundle; a setter left uncalled leaves its key absent, so
     * onCreateDialog falls back to null text, no length limit or a plain, non-password field.
     */
    public static class EditTextDialogBuilder {
        private Bundle mArgs;

        public EditTextDialogBuilder() {
            mArgs = new Bundle();
        }

        public EditTextDialogBuilder setApproveText(String text) {
            mArgs.putString(ARG_APPROVE_BUTTON_TEXT, text);
            return this;
        }

        public EditTextDialogBuilder setCancelText(String text) {
            mArgs.putString(ARG_DISMISS_BUTTON_TEXT, text);
            return this;
        }

        public EditTextDialogBuilder setHint(String text) {
            mArgs.putString(ARG_EDIT_TEXT_HINT, text);
            return this;
        }

        public EditTextDialogBuilder setInitialTextValue(String text) {
            mArgs.putString(ARG_INITIAL_EDIT_TEXT_VALUE, text);
            return this;
        }

        public EditTextDialogBuilder setTitle(String text) {
            mArgs.putString(ARG_DIALOG_TITLE, text);
            return this;

        }

        public EditTextDialogBuilder setIsPassword() {
            mArgs.putBoolean(ARG_IS_PASSWORD, true);
            return this;
        }

        public EditTextDialogBuilder setCharLimit(int limit) {
            mArgs.putInt(ARG_CHAR_LIMIT, limit);
            return this;
        }

        public Bundle getArgs() {
            return mArgs;
        }
    }
}
