/*
 * Shows scanned QR text in a length-limited text box and lets the user either send it back to the
 * calling activity or store it in one of a ticket's TEXT custom fields. Arguments from newInstance
 * are read in onCreate and applied to the views in initUi. Editing runs inside a support action
 * mode: initializeActionMode snapshots the text into mTextToSave, accept keeps the edited text,
 * and decline or any exit restores the snapshot. A text watcher keeps mAllowedToSave and the
 * counter in step with the 255-character limit, which decides whether accept is offered and
 * whether OK may save. The popup menu picks the target field, and saveButtonClicked either
 * replaces or appends to its value.
 */
package com.talsatra.baseclient.activities.main_activity.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.PopupMenu;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.talsatra.baseclient.R;
import com.talsatra.baseclient.activities.base.fragments.BaseAnalyticsFragment;
import com.talsatra.baseclient.analytics.GoogleAnalyticsConstants;
import com.talsatra.common.communication.ticketServerInterface.responses.Ticket;
import com.talsatra.common.managers.PersistenceManager;
import com.talsatra.common.model.BaseField;
import com.talsatra.common.model.Field;
import com.talsatra.common.model.TextField;
import com.talsatra.common.utils.JavaUtils;
import com.talsatra.common.utils.Log;
import com.talsatra.common.utils.ResourcesManager;
import com.talsatra.common.utils.SoftKeyboardUtil;
import com.talsatra.common.utils.TicketUtils;
import com.talsatra.common.utils.Toaster;
import com.talsatra.common.utils.text.DefaultTextWatcher;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Clicks on the field picker, cancel and OK buttons all arrive through onClick and are told apart
 * by view id.
 */
public class QRReaderDisplayFragment extends BaseAnalyticsFragment implements View.OnClickListener {
    public static final String TAG = "QRReaderDisplayFragment";
    private static final String ARGUMENT_TICKET = "TICKET";
    private static final String ARGUMENT_TITLE = "TITLE";
    private static final String ARGUMENT_TEXT = "TEXT";
    private static final String ARGUMENT_IS_EDITABLE = "IS_EDITABLE";
    private static final String ARGUMENT_RETURN_MODE = "RETURN_MODE";
    private static final String SAVED_STATE_EDIT_ACTION_MODE = "EDIT_ACTION_MODE";
    /**
     * Upper limit for both the edited text and the combined value after an append.
     */
    private static final int MAX_TEXT_FIELD = 255;
    /**
     * Static, so a single reference is shared by every instance of this fragment; it is set when
     * editing starts and cleared on destroy.
     */
    private static ActionMode mActionMode;

    private Ticket mTicket;
    private String mTitle;
    /**
     * Fallback title, used when the title argument is missing or null.
     */
    private String mDefaultTitle = ResourcesManager.getString(R.string.qr_reader_title);

    private EditText mQrReaderET;
    /**
     * An EditText used as a button: clicking it opens the field popup, and its text shows the
     * chosen field's name.
     */
    private EditText mPickFieldToSaveBtn;
    private Button mSaveBtn;
    private Button mCancelBtn;
    private TextView mCounterText;

    private List<Field> mCustomFields;
    private boolean mReturnValueMode;
    private PopupMenu mPopupMenu;
    /**
     * Holds the menu item id, which is the chosen field's id cast to int; looked up on the ticket
     * and in the configuration when saving.
     */
    private int mSelectedMenuItemID = R.id.none;
    /**
     * Popup item order, where 0 means none and N means mCustomFields.get(N - 1).
     */
    private int mSelectedMenuItemIndex = 0;
    private boolean mIsEditActionModeEnabled;
    private boolean mShouldEnableEdit;
    /**
     * Static like mActionMode; true while the current text is at most MAX_TEXT_FIELD characters
     * long.
     */
    private static boolean mAllowedToSave;
    /**
     * Last accepted text: the value restored on decline, saved into a field, or returned as the
     * scan result.
     */
    private String mTextToSave;
    /**
     * Drives the edit mode, whose single accept item is shown or hidden by mAllowedToSave.
     */
    private ActionMode.Callback mActionModeCallBack = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.qr_reader_actionmode_menu, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated -> validateLength
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Hides accept while the text is over the limit; validateLength invalidates the mode
            // when the limit is crossed so this runs again.
            MenuItem menuItem = menu.findItem(R.id.edit_qr_data_accept);
            if (menuItem != null)
                menuItem.setVisible(mAllowedToSave);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Locks the text box and re-enables the buttons before the chosen action is applied.
            SoftKeyboardUtil.hideKeyboard(getActivity());
            mQrReaderET.setFocusableInTouchMode(false);
            mQrReaderET.setFocusable(false);
            mQrReaderET.setSelection(mQrReaderET.getText().length());
            mSaveBtn.setEnabled(true);
            mCancelBtn.setEnabled(true);

            int itemId = item.getItemId();
            if (itemId == R.id.edit_qr_data_decline) {
                Log.d(TAG, "edit_qr_data_decline");
                // Decline throws the edits away by putting back the snapshot taken when editing
                // began.
                mQrReaderET.setText(mTextToSave);
            } else if (itemId == R.id.edit_qr_data_accept) {
                Log.d(TAG, "edit_qr_data_accept");
                mTextToSave = mQrReaderET.getText().toString();
            }
            // Finishing triggers onDestroyActionMode, which writes mTextToSave into the box again;
            // after accept this is the same text, after decline the snapshot.
            mode.finish();
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Also runs when the mode is closed without an item, such as by the back key, so the
            // box reverts to mTextToSave in that case too.
            Log.d(TAG, "onDestroyActionMode");
            mIsEditActionModeEnabled = false;
            // Clears the shared reference only when it still points at this mode, so a newer mode
            // started elsewhere is left in place.
            if (mActionMode == mode) {
                mActionMode = null;
            }
            mQrReaderET.setText(mTextToSave);
            SoftKeyboardUtil.hideKeyboard(getActivity());
            mQrReaderET.setFocusableInTouchMode(false);
            mQrReaderET.setFocusable(false);
            mQrReaderET.setSelection(mQrReaderET.getText().length());
            setEnabledStateOfButtons(true);
        }
    };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Log.d(TAG,"onCreate() called with: savedInstanceState = [" + savedInstanceState + "]");
        super.onCreate(savedInstanceState);
        // Remembers whether editing was active before recreation; initUi then starts the action
        // mode again.
        if (savedInstanceState != null) {
            mIsEditActionModeEnabled = savedInstanceState.getBoolean(SAVED_STATE_EDIT_ACTION_MODE);
        }
        Bundle args = getArguments();
        if (args != null) {
            mTitle = args.getString(ARGUMENT_TITLE, mDefaultTitle);
            // The ticket was stored as a Serializable by newInstance and may be null.
            mTicket = (Ticket) args.get(ARGUMENT_TICKET);
            mShouldEnableEdit = args.getBoolean(ARGUMENT_IS_EDITABLE);
            mReturnValueMode = args.getBoolean(ARGUMENT_RETURN_MODE);
        }
        // Custom fields of the ticket; the popup's item order indexes into this list.
        mCustomFields = TicketUtils.getCustomFields(mTicket);
        // Resets the shared flag, because it is static and may still hold a previous instance's
        // value.
        mAllowedToSave = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qrreader, container, false);
        initUi(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title, subtitle and up arrow are applied again after
        // returning to this screen.
        setupActionBar();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the shared action mode reference together with the views it acted on.
        mActionMode = null;
    }

    private void setupActionBar() {
        setHasOptionsMenu(true);

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return;
        }
        actionBar.setDisplayShowCustomEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(shouldShowBackButton());
        actionBar.setTitle(mTitle);
        // The subtitle shows the ticket id string built from mTicket.
        actionBar.setSubtitle(TicketUtils.getTicketIdString(mTicket));
        actionBar.setDisplayShowTitleEnabled(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.qr_reader_menu, menu);
        // Read-only screens lose the edit entry, so the action mode can then only start because
        // the text is too long.
        if (!mShouldEnableEdit) {
            menu.removeItem(R.id.edit_qr_data_menu_item);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Recomputes mAllowedToSave, for example 255 characters gives true and 256 gives false, and
     * invalidates the action mode only when the value flips.
     */
    private void validateLength(int length) {
        boolean prevValue = mAllowedToSave;
        mAllowedToSave = length <= MAX_TEXT_FIELD;
        if (prevValue != mAllowedToSave) {
            if (mActionMode != null) {
                mActionMode.invalidate();
            }
        }
    }

    /**
     * Shows e.g. "256/255" in red, or "12/255" in black, based on the flag just set by
     * validateLength.
     */
    private void updateCounterText(int length) {
        int color = mAllowedToSave ? Color.BLACK : Color.RED;
        mCounterText.setTextColor(color);
        mCounterText.setText(length + "/" + MAX_TEXT_FIELD);
    }

    private void addTextListener() {
        // Added after the initial text is set, so the first setText and the marking pass do not
        // fire it.
        mQrReaderET.addTextChangedListener(new DefaultTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // validateLength runs first because updateCounterText picks its colour from the
                // flag it sets.
                validateLength(s.length());
                updateCounterText(s.length());
            }
        });
    }

    protected void initUi(View view) {
        mQrReaderET = view.findViewById(R.id.qr_reader_edit_text);
        mQrReaderET.setOnClickListener(this);
        // mTextToSave is assigned here only when arguments exist, and its length is read further
        // down, so the fragment expects to be built through newInstance.
        if (getArguments() != null) {
            String text = getArguments().getString(ARGUMENT_TEXT, "");
            mQrReaderET.setText(text);
            mTextToSave = text;
        }

        Editable viewText = mQrReaderET.getText();
        if(!TextUtils.isEmpty(viewText)){
            SpannableString spannable = new SpannableString(viewText);
            // Non-empty text goes through a shared marking step that sets styled spans on the box.
            com.talsatra.common.utils.TextUtils.initTextAndApplyMarking(mQrReaderET, spannable);
        }
        addTextListener();
        mPickFieldToSaveBtn = view.findViewById(R.id.pick_field_btn);
        mPickFieldToSaveBtn.setOnClickListener(this);
        view.findViewById(R.id.cancel_button).setOnClickListener(this);
        mSaveBtn = view.findViewById(R.id.ok_button);
        mCancelBtn = view.findViewById(R.id.cancel_button);
        mCounterText = view.findViewById(R.id.counter_text);
        mSaveBtn.setOnClickListener(this);
        // Starts with the buttons enabled and the counter hidden; initializeActionMode may switch
        // this below.
        setEnabledStateOfButtons(true);

        initPopUpMenu();
        // Checks the initial text against the limit; if it is too long, edit mode is forced so the
        // user has to shorten it.
        validateLength(mTextToSave.length());
        if(!mAllowedToSave)
            mIsEditActionModeEnabled = true; //text is too long, must change it to continue
        if (!mShouldEnableEdit) {
            initNonEditMode(view);
        }
        // Also covers restoring an edit that was open when the instance state was saved.
        if(mIsEditActionModeEnabled)
            initializeActionMode();

        // Return mode sends the text back to the caller, so no field is chosen and OK reads as
        // save; without a saved ticket (null or id 0) there is no field to write to.
        if (mReturnValueMode) {
            mPickFieldToSaveBtn.setVisibility(View.GONE);
            mSaveBtn.setText(R.string.common_button_save);
        } else if (mTicket == null || mTicket.getTicketId() == 0) {
            mPickFieldToSaveBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the buttons, input row and picker, and lets the text area fill the parent by dropping
     * its fixed height and dimension ratio.
     */
    private void initNonEditMode(View view) {
        mCancelBtn.setVisibility(View.INVISIBLE);
        mSaveBtn.setVisibility(View.INVISIBLE);
        view.findViewById(R.id.input_layout_text).setVisibility(View.INVISIBLE);
        mPickFieldToSaveBtn.setVisibility(View.INVISIBLE);

        View qrReaderET = view.findViewById(R.id.edit_text_layout);
        if (qrReaderET != null) {
            ViewGroup.LayoutParams params = qrReaderET.getLayoutParams();
            if (params != null) {
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            }
        }
        ConstraintLayout constraintLayout = view.findViewById(R.id.qr_top_layout);
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        // An empty ratio removes the layout's aspect ratio so the MATCH_PARENT height can apply.
        set.setDimensionRatio(R.id.edit_text_layout, "");
        set.applyTo(view.findViewById(R.id.qr_top_layout));
    }

    private void initPopUpMenu() {
        // Themed wrapper so the popup uses the app's popup style.
        Context wrapper = new ContextThemeWrapper(getContext(), R.style.AppTheme_popupMenuTheme);
        mPopupMenu = new PopupMenu(wrapper, mPickFieldToSaveBtn);
        mPopupMenu.setGravity(Gravity.END);
        addOptionsToPopupMenu(mPopupMenu);

        mPopupMenu.setOnMenuItemClickListener(item -> {
            int id = item.getItemId();
            mSelectedMenuItemID = id;
            mSelectedMenuItemIndex = item.getOrder();
            // Order 0 is the none entry: the picker is cleared and OK reads as send; any other
            // choice shows the field name and reads as save.
            if (mSelectedMenuItemIndex == 0) {
                mPickFieldToSaveBtn.setText("");
            } else {
                mPickFieldToSaveBtn.setText(item.getTitle());
            }
            mSaveBtn.setText(getString(mSelectedMenuItemIndex == 0 ? R.string.common_button_send : R.string.common_button_save));

            return true;
        });

    }

    /**
     * Adds a none item with order 0, then each TEXT field at index i with order i + 1. Skipped
     * fields leave gaps, so with fields [A TEXT, B DATE, C TEXT], C gets order 3 and maps back to
     * index 2.
     */
    private void addOptionsToPopupMenu(PopupMenu popupMenu) {
        popupMenu.getMenu().add(1, 0, 0, getString(R.string.common_settings_none));
        for (int i = 0; i < mCustomFields.size(); i++) {
            Field field = mCustomFields.get(i);
            if (JavaUtils.equals(field.getType(), "TEXT")) {
                popupMenu.getMenu().add(1, (int) field.getId(), i + 1, field.getName());
            }
        }
    }

    @Override
    protected String getAnalyticsCategory() {
        return GoogleAnalyticsConstants.Category.qrReaderScreen;
    }

    /**
     * Always true, so the up arrow is always shown and leads to onCancelPressed.
     */
    private boolean shouldShowBackButton() {
        return true;
    }

    /**
     * Leaving the screen is handed to the activity's back handling.
     */
    public void onCancelPressed() {
        if (getActivity() != null) {
            getActivity().onBackPressed();
        }
    }

    /**
     * Same as the five-argument form with return mode off.
     */
    public static Fragment newInstance(Ticket ticket, String title, String text, boolean isEditable) {
        return newInstance(ticket, title, text, isEditable, false);
    }

    public static Fragment newInstance(Ticket ticket, String title, String text, boolean isEditable, boolean returnModeOn) {
        Fragment fragment = new QRReaderDisplayFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGUMENT_TICKET, ticket);
        args.putString(ARGUMENT_TITLE, title);
        args.putString(ARGUMENT_TEXT, text);
        args.putBoolean(ARGUMENT_IS_EDITABLE, isEditable);
        args.putBoolean(ARGUMENT_RETURN_MODE, returnModeOn);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Opens the field popup anchored on the picker.
        if (id == R.id.pick_field_btn) {
            mPopupMenu.show();
        } else if (id == R.id.cancel_button) {
            onCancelPressed();
        } else if (id == R.id.ok_button) {
            // On a read-only screen OK just leaves.
            if (!mShouldEnableEdit) {
                onCancelPressed();
                return;
            }

            if (!mAllowedToSave) {
                Toaster.show(R.string.text_too_long);
                return;
            }

            // With no field chosen nothing needs merging; saveButtonClicked then returns the
            // result or leaves.
            if (mSelectedMenuItemIndex == 0) {
                saveButtonClicked(false);
            } else {
                Field field = mCustomFields.get(mSelectedMenuItemIndex - 1);
                // A chosen field that already holds text asks replace or append; an empty or null
                // value goes straight to append, which then equals the new text.
                if (field != null && field.getValue() != null && !field.getValue().equals("")) {
                    createReplaceOrAppendDialog();
                } else {
                    saveButtonClicked(false);
                }
            }
        }
    }

    /**
     * Snapshots the current text so decline can restore it, makes the box editable and focused
     * with the cursor at the end, then starts the action mode.
     */
    public void initializeActionMode() {
        mTextToSave = mQrReaderET.getText().toString();
        mQrReaderET.setFocusableInTouchMode(true);
        mQrReaderET.setFocusable(true);
        mQrReaderET.setSelection(mQrReaderET.getText().length());
        mQrReaderET.requestFocus();

        if (getContext() != null) {
            SoftKeyboardUtil.showKeyboard(getContext());
        }
        if (getActivity() != null) {
            mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(mActionModeCallBack);
            mIsEditActionModeEnabled = true;
            // Save and cancel stay disabled, with the counter visible, until the action mode ends.
            setEnabledStateOfButtons(false);
        }

        updateCounterText(mTextToSave.length());
        Log.d(TAG, "onActionClicked: setting mQrReaderET focusable");
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int menuItemId = item.getItemId();
        // The edit item only exists when editing is allowed, as onCreateOptionsMenu removes it
        // otherwise.
        if (menuItemId == R.id.edit_qr_data_menu_item) {
            initializeActionMode();
        } else if (menuItemId == android.R.id.home) {
            onCancelPressed();
        } else if (!super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    private void createReplaceOrAppendDialog() {
        if (getContext() != null) {
            final AlertDialog.Builder builder = new MaterialAlertDialogBuilder(new ContextThemeWrapper(getContext(), R.style.AlertDialogCustom));
            builder.setMessage(getContext().getString(R.string.replace_or_append_message));
            builder.setCancelable(true);
            // Positive replaces the field value, negative appends to it; both go through
            // saveButtonClicked.
            builder.setPositiveButton(getContext().getString(R.string.replace), (dialogInterface, i) -> saveButtonClicked(true));
            builder.setNegativeButton(getContext().getString(R.string.append), (dialogInterface, i) -> saveButtonClicked(false));
            final AlertDialog alertDialog = builder.create();
            // Dialog buttons exist only once the dialog is shown, so their colour is set in the
            // show listener.
            alertDialog.setOnShowListener(dialogInterface -> {
                Button buttonOk = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                buttonOk.setTextColor(Color.BLACK);
                Button buttonCancel = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                buttonCancel.setTextColor(Color.BLACK);
            });
            alertDialog.show();
        }
    }

    private void saveButtonClicked(boolean isReplace) {
        // In return mode the text goes straight back to the calling activity, whatever field or
        // merge choice was made.
        if (mReturnValueMode) {
            finishWithResult();
            return;
        }

        String ticketTitle = getString(R.string.qr_reader_message_default_title);
        if (mSelectedMenuItemIndex != 0) {
            ticketTitle = mPickFieldToSaveBtn.getText().toString();
        }

        // Index N maps to mCustomFields.get(N - 1), matching the order given in
        // addOptionsToPopupMenu.
        if (mSelectedMenuItemIndex != 0) {
            Field field = mCustomFields.get(mSelectedMenuItemIndex - 1);
            // Only TextField values are changed here; the field's current value is then copied to
            // the ticket.
            if (field instanceof TextField) {
                if (isReplace) {
                    // Replace writes the accepted text as is; it already passed the 255 limit in
                    // onClick.
                    field.setValue(mTextToSave);
                } else {
                    String prevValue = ((TextField) field).getValue();
                    if (prevValue == null
                            && mSelectedMenuItemIndex != 0) {
                        prevValue = "";
                    }
                    // Appending joins the old and new text with one space: "A" + " " + "B" gives
                    // "A B". A null or empty old value gives "B". The combined length is checked because
                    // each part can fit on its own: 200 + 1 + 100 = 301 is rejected.
                    String newValue = TextUtils.isEmpty(prevValue) ? mTextToSave : prevValue + " " + mTextToSave;
                    if (newValue.length() > MAX_TEXT_FIELD) {
                        Toaster.show(R.string.text_too_long);
                        return;
                    }
                    field.setValue(newValue);
                }
            }

            // If the ticket has no field with this id, the matching field from the organization
            // configuration gets the value and is added to the ticket's field list.
            BaseField ticketField = mTicket.getFieldById(mSelectedMenuItemID);
            if (ticketField != null) {
                ticketField.setValue(field.getValue());
            } else {
                List<BaseField> customFieldsFromConfig = PersistenceManager.getInstance().getOrganizationConfiguration().getCustomFields();
                Iterator<BaseField> iterator = customFieldsFromConfig.iterator();
                while (iterator.hasNext()) {
                    BaseField customField = iterator.next();
                    if (customField.getId() == mSelectedMenuItemID) {
                        customField.setValue(field.getValue());

                        List<BaseField> ticketFields = mTicket.getFields();
                        // A ticket without a field list gets a new one before the field is added.
                        if (ticketFields == null) {
                            ticketFields = new ArrayList<>();
                            mTicket.setFields(ticketFields);
                        }
                        ticketFields.add(customField);

                        // Stops at the first configuration field whose id matches.
                        break;
                    }
                }
            }
        } else {
            // With none selected there is nothing to store, so the screen is left.
            onCancelPressed();
            return;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveMap) {
        super.onSaveInstanceState(saveMap);
        // Stores the edit flag that onCreate reads back after recreation.
        saveMap.putBoolean(SAVED_STATE_EDIT_ACTION_MODE, mIsEditActionModeEnabled);
    }

    /**
     * Modifies the state of the save and cancel buttons
     *
     * @param isEnabled a boolean representing the wanted state of the buttons (true == enabled)
     */
    public void setEnabledStateOfButtons(boolean isEnabled) {
        // Called with false when the action mode starts and with true when it ends, so the buttons
        // are usable only outside editing.
        mSaveBtn.setEnabled(isEnabled);
        mCancelBtn.setEnabled(isEnabled);
        //The counter is visible only while the buttons are disabled
        mCounterText.setVisibility(isEnabled ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the last accepted text as the "scan_result" extra with RESULT_OK and closes the
     * activity; nothing happens if the fragment is detached.
     */
    private void finishWithResult() {
        if (getActivity() != null) {
            getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("scan_result", mTextToSave));
            getActivity().finish();
        }
    }

}
