/*
 * Builds an invitation form that requests an invite link from the shared client as soon as its
 * view is created, shows the short link with copy actions, and collects a participant name plus an
 * email or phone number. Those can be typed, chosen from email autocomplete, or filled from a
 * picked contact. Every text change, link arrival and connection change re-runs isFormValid, which
 * enables the invite button only when a link exists, an email or phone is valid, and the client is
 * authenticated. Sending passes the fields with the link's short form and signature to the client,
 * and on success it may start a call on the link's long form. The fragment listens on the default
 * EventBus only between onResume and onPause, so one-time-use invite results can clear the fields
 * that were delivered.
 */
package com.renvevex.lime.fragments;

import static android.Manifest.permission.READ_CONTACTS;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.lime.Constants;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.controllers.session.JoinLinkActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.client.model.HLHelpSpaceCall;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.theme.AppNameRepository;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.misc.PermissionsUtil;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;
import com.renvevex.lime.services.HLInCallService;
import com.renvevex.lime.widget.PhoneNumberTextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;

import timber.log.Timber;

/**
 * Acts as its own contacts loader callback, text watcher, focus listener, contact-picker result
 * callback and dialog listener, so every input event is handled on this one instance.
 */
public class SendIndirectInviteFragment
        extends Fragment
        implements LoaderManager.LoaderCallbacks<Cursor>, TextWatcher, View.OnFocusChangeListener,
        ActivityResultCallback<Uri>,
        HLDialogFragment.HLDialogListener {
    /**
     * Filled by the injection in onCreate and used only to format the heading text.
     */
    @Inject
    AppNameRepository appNameRepository;
    /**
     * Fragment tag for the chooser dialog shown when a picked contact has more than one email or
     * phone number.
     */
    private static final String ALERT_MULTIPLE_CONTACTS = "multiple_contacts";
    /**
     * Read in onCreate, which calls getArguments() without a null check, so instances need
     * arguments such as those set by newInstance.
     */
    private static final String ARG_IS_IN_CALL = "is_in_call";

    /**
     * Id to identity READ_CONTACTS permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;

    protected AutoCompleteTextView mEmailView;
    private TextInputLayout mEmailViewLayout;
    protected EditText mParticipantNameView;
    protected PhoneNumberTextInputLayout phoneNumberLayout;
    protected EditText mCustomInviteMessageView;

    private TextView mInviteToHLCall;
    private CheckBox mOneTimeLinkCheckBox;
    private Button mInviteButton;
    private ProgressBar linkProgressBar;
    private TextView linkTextView;
    private ImageButton linkCopyButton;

    /**
     * Keeps register and unregister paired so the EventBus never sees this instance registered
     * twice or unregistered when absent.
     */
    private boolean registeredToEventBus;
    /**
     * Launched from the address book button; the picked contact's URI arrives in
     * onActivityResult(Uri).
     */
    private ActivityResultLauncher<Void> getContactLauncher;
    /**
     * When true, createLink asks for a TPI link tied to the active call's session, and the
     * one-time-use checkbox is never set up.
     */
    private boolean isFromCall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate, so the repository is set before any view is built.
        LimeApp.appComponent.limeFragmentComponent().create().inject(this);
        super.onCreate(savedInstanceState);
        // The flag is copied once here and never changes for the life of the fragment.
        this.isFromCall  =  getArguments().getBoolean(ARG_IS_IN_CALL);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // Activity result registration has to happen before the fragment is created, and onAttach
        // runs early enough to meet that rule.
        getContactLauncher = registerForActivityResult(new ActivityResultContracts.PickContact(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_send_indirect_invite, container, false);

        mEmailView = view.findViewById(R.id.email);
        mEmailViewLayout = view.findViewById(R.id.invite_email_layout);
        // Every watched field calls afterTextChanged, and so isFormValid, on each edit; on losing
        // focus it calls onFocusChange, which shows field errors.
        mEmailView.addTextChangedListener(this);
        mEmailView.setOnFocusChangeListener(this);
        // This may show a permission prompt or rationale as soon as the view is built, and it
        // starts the email loader only once READ_CONTACTS is already granted.
        populateAutoComplete();
        phoneNumberLayout = view.findViewById(R.id.invite_phone_layout);
        phoneNumberLayout.addTextChangedListener(this);
        phoneNumberLayout.setPhoneOnFocusChangeListener(this);
        mParticipantNameView = view.findViewById(R.id.participant_name);
        mParticipantNameView.addTextChangedListener(this);
        mParticipantNameView.setOnFocusChangeListener(this);

        mInviteToHLCall = (TextView) view.findViewById(R.id.invite_to_HL_call);
        // Any exception while formatting the heading is logged, and the layout's own text is left
        // in place.
        try {
            mInviteToHLCall.setText(getResources().getString(R.string.invite_to_HL_call, appNameRepository.getAppName()));
        }
        catch(Exception e) {
            Timber.e(e, "activity was null");
        }

        mCustomInviteMessageView = view.findViewById(R.id.custom_invite_message);
        // The keyboard's send action sends only when the form is valid; returning false lets the
        // keyboard handle every other action itself.
        mCustomInviteMessageView.setOnEditorActionListener((view1, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEND && isFormValid()) {
                sendInvitation();
                return true;
            }
            return false;
        });

        mOneTimeLinkCheckBox = (CheckBox) view.findViewById(R.id.one_time_use_link_checkbox);
        // Shown only when the permission check passes and the form was not opened from a call;
        // otherwise the checkbox keeps its inflated visibility, and createLink ignores it unless
        // it is visible.
        if(HLPermissions.check("one_time_use_links") && !isFromCall) {
            // Restores the saved choice, and defaults to checked when nothing has been saved yet.
            mOneTimeLinkCheckBox.setChecked(SharedPrefsUtil.Companion.readSharedSetting(requireActivity(), "pref_use_one_time_use_link", true));
            mOneTimeLinkCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPrefsUtil.Companion.saveSharedSetting(buttonView.getContext(), "pref_use_one_time_use_link", isChecked);
                    // The new choice is saved, and after 100 ms on the current thread's looper a
                    // new link is requested, because createLink reads isChecked to pick OTU or
                    // MHS.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            createLink();
                        }
                    }, 100);
                }
            });
            mOneTimeLinkCheckBox.setVisibility(View.VISIBLE);
        }
        mInviteButton = (Button) view.findViewById(R.id.my_help_space_invite_button);
        mInviteButton.setOnClickListener(view1 -> sendInvitation());

        TextView mAddressBookButton = (TextView) view.findViewById(R.id.address_book_button);
        // With the permission granted, the picker opens only once the disclaimer is accepted;
        // otherwise the click does nothing. Without the permission, the request goes through the
        // host activity using its own request code.
        mAddressBookButton.setOnClickListener(view1 -> {
            if (PermissionsUtil.checkReadContactsPermission(getContext())) {
                if(HLClient.INSTANCE.isDisclaimerAccepted()) {
                    try {
                        getContactLauncher.launch(null);
                    }
                    catch (ActivityNotFoundException e) {
                        Timber.e(e, "no activity for contacts");
                        Toast.makeText(getContext(), R.string.no_activity_found_to_handle_intent_error_message, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (getActivity() != null) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_CONTACTS}, Constants.REQUEST_CODE_READ_CONTACTS);
                }
            }
        });

        this.linkProgressBar  = (ProgressBar) view.findViewById(R.id.fetching_link_spinner);
        this.linkTextView = (TextView) view.findViewById(R.id.link_url_text);
        // A long press on the link text and the copy button both run copyUrlToClipboard.
        this.linkTextView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copyUrlToClipboard();
                return true;
            }
        });
        this.linkCopyButton = (ImageButton) view.findViewById(R.id.link_url_copy_button);
        this.linkCopyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyUrlToClipboard();
            }
        });

        // A link is requested only when none is held, so a view rebuilt on the same instance keeps
        // the link it already has.
        if(this.link == null) {
            createLink();
        }

        // The button starts disabled here, because no link is held yet on a first build.
        isFormValid();

        return view;
    }

    /**
     * Stays null while a link request is in flight; isFormValid treats null as not sendable, and
     * sendInvitation reads the link's fields.
     */
    private HLLink link;
    /**
     * Set by the most recent createLink; sendInvitation uses it to choose the analytics event.
     */
    private LinkType linkType;

    /**
     * Clears the current link first, so the button is disabled and the spinner shows while the
     * request runs. It then picks the type: TPI with the active call's session id when opened from
     * a call, OTU when the checkbox is visible and checked, and MHS otherwise with tpiId left
     * empty. For example, not in a call with the box visible and checked gives OTU.
     */
    private void createLink() {
        this.link = null;
        isFormValid();
        updateLinkText();
        linkType = LinkType.MHS;
        String tpiId = "";
        if(this.isFromCall) {
            this.linkType = LinkType.TPI;
            tpiId = HLClient.INSTANCE.getHlGaldrClient().getActiveGaldrCallEntryInfo().getSessionId();
        } else if(mOneTimeLinkCheckBox.getVisibility() == View.VISIBLE && mOneTimeLinkCheckBox.isChecked()) {
           this.linkType = LinkType.OTU;
        }

        // Only the done callback is attached, so if the request fails the link stays null, the
        // spinner keeps showing and the invite button stays disabled.
        HLClient.INSTANCE.createLink(this.linkType, tpiId).done(new DoneCallback<HLLink>() {
            @Override
            public void onDone(HLLink result) {
                setLink(result);
                isFormValid();
            }
        });
    }

    private void setLink(HLLink link) {
        this.link = link;
        updateLinkText();
    }

    /**
     * A link with an empty short link counts as missing: the spinner shows, the text is hidden,
     * and copying is disabled.
     */
    private void updateLinkText() {
        if(this.link == null || TextUtils.isEmpty(this.link.getShortLink())) {
            linkProgressBar.setVisibility(View.VISIBLE);
            linkTextView.setVisibility(View.GONE);
            linkCopyButton.setEnabled(false);
        } else {
            linkTextView.setVisibility(View.VISIBLE);
            linkTextView.setText(this.link.getShortLink());
            linkProgressBar.setVisibility(View.GONE);
            linkCopyButton.setEnabled(true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration covers only the resumed period, so non-sticky events posted while paused
        // are not received.
        registerToEventBus();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterFromEventBus();
    }

    /**
     * Consumes the sticky user info refresh event.
     * @param event the refresh event.
     */
    @Subscribe(sticky = true)
    public void onRefreshUserInfo(RefreshUserInfoEvent event) {
        Timber.d("onRefreshUserInfo");
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * CONNECTED re-runs validation to re-enable the button when allowed, CONNECTING disables it,
     * and any other status leaves the button unchanged.
     */
    public void onHLConnectionStatusChanged(HLConnectionStatus status) {
        Timber.d("onBallyhooConnectionChange: %s", status);
        switch(status) {
            case CONNECTED:
                isFormValid();
                break;
            case CONNECTING:
                mInviteButton.setEnabled(false);
                break;
        }
    }

    /**
     * Callback received when a permissions request has been completed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Reacts only to this fragment's request code with exactly one granted result, and then
        // starts the email loader.
        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutoComplete();
            }
        }
    }

    /**
     * Loader id 0 is used, so a later call reuses the existing loader instead of querying again.
     */
    private void populateAutoComplete() {
        Timber.d("populateAutoComplete");

        if (!mayRequestContacts()) {
            return;
        }
        Timber.d("populateAutoComplete we have permission");

        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    /**
     * Returns true only when the permission is already granted. Otherwise it asks, either straight
     * away or from the OK action of an indefinite snackbar, and returns false; a grant then comes
     * back through onRequestPermissionsResult.
     */
    private boolean mayRequestContacts() {
        if (requireActivity().checkSelfPermission(READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (shouldShowRequestPermissionRationale(READ_CONTACTS)) {
            Snackbar.make(mEmailView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPermissions(new String[]{READ_CONTACTS}, REQUEST_READ_CONTACTS);
                        }
                    }).show();
        } else {
            requestPermissions(new String[]{READ_CONTACTS}, REQUEST_READ_CONTACTS);
        }
        return false;
    }

    /**
     * Creates a CursorLoader that fetches the user's email addresses from the contacts provider.
     */
    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Timber.d("onCreateLoader");
        // Queries data rows whose MIME type is email, with primary addresses first, so the
        // autocomplete list puts them first.
        return new CursorLoader(requireActivity(),
                ContactsContract.Data.CONTENT_URI,
                ProfileQuery.PROJECTION,

                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE +
                        " = ?", new String[]{ContactsContract.CommonDataKinds.Email
                .CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> cursorLoader, Cursor cursor) {
        Timber.d("onLoadFinished");
        // An empty cursor gives an empty list, because moveToFirst fails and isAfterLast is then
        // true. Duplicate addresses are kept, and the cursor is not closed here.
        if(cursor != null) {
            List<String> emails = new ArrayList<>();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                emails.add(cursor.getString(ProfileQuery.ADDRESS));
                cursor.moveToNext();
            }

            addEmailsToAutoComplete(emails);
        }
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> cursorLoader) {
    }

    /**
     * The projection order defines the column indexes: ADDRESS = 0 reads the first column, the
     * email address.
     */
    private interface ProfileQuery {
        String[] PROJECTION = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
        };

        int ADDRESS = 0;
    }

    /**
     * Replaces any earlier adapter, so the dropdown shows only the latest load.
     */
    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        //Create adapter to tell the AutoCompleteTextView what to show in its dropdown list.
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(requireActivity(),
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);

        mEmailView.setAdapter(adapter);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * The name, email and phone fields all share this watcher, so any edit re-checks the form.
     */
    @Override
    public void afterTextChanged(Editable s) {
        isFormValid();
    }

    /**
     * Both error states are refreshed together whenever the email or phone field loses focus,
     * because the "required" message depends on both fields. Losing focus on the name field is
     * ignored.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if(!hasFocus) {
            int id = view.getId();
            if (id == mEmailView.getId() || id == phoneNumberLayout.getPhoneNumberViewId()) {
                setErrorForEmailView();
                setErrorForPhoneView();
            }
        }
    }

    /**
     * An empty or valid email clears the error. Otherwise the message says the email is invalid
     * when a required field is present, and says one is required when none is.
     */
    private void setErrorForEmailView() {
        if(TextUtils.isEmpty(mEmailView.getText().toString().trim()) || isEmailValid()) {
            mEmailViewLayout.setError(null);
        }
        else {
            if (isRequiredFieldPresent()) {
                mEmailViewLayout.setError(getString(R.string.not_a_valid_email));
            } else {
                mEmailViewLayout.setError(getString(R.string.email_or_phone_is_required));
            }
        }
    }

    /**
     * Satisfied by a non-blank email, or by a phone number together with a country code; a number
     * without a country code does not count.
     */
    private boolean isRequiredFieldPresent() {
        return (!TextUtils.isEmpty(mEmailView.getText().toString().trim()) ||
                    (!TextUtils.isEmpty(phoneNumberLayout.getText()) && !TextUtils.isEmpty(phoneNumberLayout.getCountryCode())));
    }

    /**
     * Also clears the email error when valid, so simply checking validity updates the UI.
     */
    private boolean isEmailValid() {
        boolean valid = Util.isValidEmailAddress(mEmailView.getText().toString().trim());
        if(valid) {
            mEmailViewLayout.setError(null);
        }
        return valid;
    }

    /**
     * Needs a link before anything else. A non-blank valid email is enough on its own, and
     * isPhoneValid is then called only for its side effect. Otherwise the phone needs a country
     * code, text and a valid number. For example, with a link held, an invalid email and a valid
     * phone, the result is true through the second branch. The button also needs authentication,
     * but the return value does not.
     */
    private boolean isFormValid() {
        boolean valid = false;

        if(this.link != null) {
            if (!TextUtils.isEmpty(mEmailView.getText().toString().trim()) && isEmailValid()) {
                valid = true;
                isPhoneValid();    // clears the phone error if the entered number is valid
            } else if (!TextUtils.isEmpty(phoneNumberLayout.getCountryCode()) && !TextUtils.isEmpty(phoneNumberLayout.getText()) && isPhoneValid()) {
                valid = true;
            }
        }

        mInviteButton.setEnabled(valid && HLClient.INSTANCE.authenticated());


        return valid;
    }

    /**
     * A missing country code or number counts as invalid without calling isValidNumber; the error
     * is cleared only when the number passes.
     */
    private boolean isPhoneValid() {
        String phone = phoneNumberLayout.getText();
        boolean valid = !TextUtils.isEmpty(phoneNumberLayout.getCountryCode()) && !TextUtils.isEmpty(phone);
        if(valid) {
            valid = phoneNumberLayout.isValidNumber();
            if(valid) {
                phoneNumberLayout.setError(null);
            }
        }
        return valid;
    }

    /**
     * Follows the same rules as the email error: empty or valid clears it, and otherwise the
     * message depends on isRequiredFieldPresent.
     */
    private void setErrorForPhoneView() {
        if(TextUtils.isEmpty(phoneNumberLayout.getText()) || isPhoneValid()) {
            phoneNumberLayout.setError(null);
        }
        else {
            if (isRequiredFieldPresent()) {
                phoneNumberLayout.setError(getString(R.string.not_a_valid_phone));
            } else {
                phoneNumberLayout.setError(getString(R.string.email_or_phone_is_required));
            }
        }
    }

    /**
     * On a successful result, each channel whose status equals 0 has its field cleared; a failed
     * event, or any other status, leaves the fields as they are.
     */
    @Subscribe
    public void handleOneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResultEvent event) {
        if(event.wasSuccessful()) {
            if(event.getResult().getSmsInviteStatus() == 0) {
                clearPhoneNumber();
            }
            if (event.getResult().getEmailInviteStatus() == 0) {
                clearEmail();
            }
        }
    }

    /**
     * Copies only when a context, a link, a clipboard service and a non-empty short link all
     * exist; the snackbar is shown only while the view exists.
     */
    public void copyUrlToClipboard() {
        Context context = getContext();
        if(context != null && this.link != null) {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && !TextUtils.isEmpty(this.link.getShortLink())) {
                ClipData clip = ClipData.newPlainText("personal_room_url", this.link.getShortLink());
                clipboard.setPrimaryClip(clip);

                if (getView() != null) {
                    Snackbar.make(getView(), getText(R.string.link_copied_to_clipboard), Snackbar.LENGTH_LONG).show();
                }
            }
        }

    }

    /**
     * Reached from the invite button, which is enabled only when isFormValid passes, or from the
     * keyboard action, which checks it first; either way a link is held. The phone is taken
     * formatted, while the email is taken raw and not trimmed.
     */
    protected void sendInvitation() {
        String phoneNumber = phoneNumberLayout.getFormattedNumber();
        String inviteEmail = mEmailView.getText().toString();

        // When both the email and the phone are empty, nothing is sent and no analytics event is
        // fired.
        if(TextUtils.isEmpty(inviteEmail) && TextUtils.isEmpty(phoneNumber)) {
            //do nothing
        } else {
            HLClient.INSTANCE.sendLink(mParticipantNameView.getText().toString(),
                    inviteEmail,
                    phoneNumber,
                    mCustomInviteMessageView.getText().toString(),
                    link.getShortLink(),
                    link.getSignature()).done(successParameters -> {
                        // Only the success callback is attached. After a success while no call is
                        // active, the join screen opens and a call starts on the link's long form.
                        Timber.d("andr-2133 successfully sent link %s", successParameters.getEmail());
                        if(!HLClient.INSTANCE.isInCall()) {
                            startActivity(JoinLinkActivity.Companion.createMeetIntent(getContext(), link.getLongLink()));
                            HLClient.INSTANCE.startCall(new HLHelpSpaceCall(link.getLongLink(), true), HLInCallService.class);
                        }
            });
            // The analytics event fires as soon as the request is issued, before its outcome is
            // known; TPI links send no event.
            switch(linkType) {
                case OTU:
                    VIPAnalytics.getInstance().sendGAEvent(requireActivity(), "OneTimeUseLink", "createsend");
                    break;
                case MHS:
                    VIPAnalytics.getInstance().sendGAEvent(requireActivity(), "MyHelpSpace", "SentInvite");
                    break;
            }
        }
    }

    private void clearEmail() {
        mEmailView.setText("");
    }

    private void clearPhoneNumber() {
        phoneNumberLayout.setText("");
    }

    /**
     * The contact id is the last path segment of the picked URI, and email rows and phone rows are
     * queried by that id.
     */
    @Override
    public void onActivityResult(Uri result) {

        Timber.d("andr-2227 onActivityResult");
        Activity activity = getActivity();
        if(activity != null && result != null) {
            ArrayList<String> emailAddresses = new ArrayList<>();
            ArrayList<String> phoneNumbers = new ArrayList<>();
            Cursor emails = null;
            Cursor phones = null;
            String memberName = "";
            try {
                String contactId = result.getLastPathSegment();
                emails = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?", new String[]{contactId}, null);

                if (emails != null) {
                    int emailIdx = emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
                    int nameIdx = emails.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);

                    // The name is overwritten by each email row, so the last row's name wins;
                    // repeated addresses are dropped through the contains check.
                    if (emails.moveToFirst()) {
                        do {
                            memberName = emails.getString(nameIdx);
                            String email = emails.getString(emailIdx);

                            if (!emailAddresses.contains(email)) {
                                emailAddresses.add(email);
                            }

                        } while (emails.moveToNext());
                    }
                }

                phones = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[]{contactId}, null);

                if (phones != null) {
                    int phoneIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int nameIndex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

                    if (phones.moveToFirst()) {
                        do {
                            // Phone rows supply the name only when no email row gave one.
                            if (TextUtils.isEmpty(memberName)) {
                                memberName = phones.getString(nameIndex);
                            }
                            String phone = phones.getString(phoneIndex);

                            if (!phoneNumbers.contains(phone)) {
                                phoneNumbers.add(phone);
                            }

                        } while (phones.moveToNext());
                    }
                }
            }
            catch(Exception e) {
                //do nothing
            }
            finally {
                if(emails != null) {
                    emails.close();
                }
                if(phones != null) {
                    phones.close();
                }
            }

            // With at most one of each, the fields are filled directly and any absent value is
            // cleared; for example, one email and no phones sets the email and empties the phone.
            // With more than one of either, a "leave blank" entry is added to both lists and a
            // chooser dialog is shown that reports back to this fragment.
            if(emailAddresses.size() <= 1 && phoneNumbers.size() <= 1) {
                mParticipantNameView.setText(memberName);

                if(emailAddresses.size() == 1) {
                    mEmailView.setText(emailAddresses.get(0));
                }
                else {
                    mEmailView.setText("");
                }
                if(phoneNumbers.size() == 1) {
                    phoneNumberLayout.setText(phoneNumbers.get(0));
                }
                else {
                    phoneNumberLayout.setText("");
                }
            }
            else {
                emailAddresses.add(getResources().getString(R.string.leave_blank));
                phoneNumbers.add(getResources().getString(R.string.leave_blank));
                HLDialogFragment dialog = HLDialogFragment.newAlertInstanceContacts(R.string.title_alert_contacts, emailAddresses, phoneNumbers, memberName);
                dialog.show(getParentFragmentManager(), ALERT_MULTIPLE_CONTACTS);
                dialog.setHlDialogListener(this);
            }
        }
    }

    /**
     * Posts to the main looper and takes the title from the first entry's "Name" value, so the
     * list must not be empty.
     */
    private void _showEmailDialog(ArrayList<HashMap<String,String>> contactArray) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EmailPickerDialogFragment dialog = EmailPickerDialogFragment.newInstance(contactArray.get(0).get("Name"), contactArray);

                dialog.show(getParentFragmentManager(), "emailDialog");
            }
        });

    }

    @Override
    public void onDialogCanceled(HLDialogFragment dialog) {
    }

    @Override
    public void onDialogDismissed(HLDialogFragment dialog) {
    }

    /**
     * Copies the chosen name, email and phone into the form; the edits to the name and email
     * fields re-run validation through the text watcher.
     */
    @Override
    public void onDialogPositiveClick(HLDialogFragment dialog) {
        mParticipantNameView.setText(dialog.getContactName());
        mEmailView.setText(dialog.getContactEmail());
        phoneNumberLayout.setText(dialog.getContactPhone());
    }

    @Override
    public void onDialogNegativeClick(HLDialogFragment dialog) {
    }

    private void registerToEventBus() {
        if(!registeredToEventBus) {
            EventBus.getDefault().register(this);
            registeredToEventBus = true;
        }
    }

    private void unregisterFromEventBus() {
        if(registeredToEventBus) {
            EventBus.getDefault().unregister(this);
            registeredToEventBus = false;
        }
    }

    /**
     * Stores the in-call flag in the arguments, which onCreate requires.
     */
    public static SendIndirectInviteFragment newInstance(boolean fromCall) {
        SendIndirectInviteFragment fragment = new SendIndirectInviteFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_IN_CALL, fromCall);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Create instances through newInstance, which sets the arguments that onCreate reads.
     */
    protected SendIndirectInviteFragment() {

    }
}
