/*
 * Lets the user invite a friend by name and email, either typed in or taken from a picked contact.
 * Each edit to either field recomputes mEmailCorrect and enables the invite button only when the
 * trimmed name is non-empty and the email passes Util.isValidEmailAddress. The contact book button
 * asks for READ_CONTACTS if needed, then launches the system contact picker with request code 100.
 * onActivityResult collects the contact's email rows into mContactArray and hands them to
 * EmailPickerDialogFragment, while fillInContactInfo writes a chosen name and email into the
 * fields. sendInvitation shows a progress dialog tagged inviteProgress, which onFriendInvited
 * dismisses when the result event arrives.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.Constants;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.fragments.EmailPickerDialogFragment;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.core.android_util.ViewExtensionsKt;
import com.renvevex.lime.misc.PermissionsUtil;
import com.renvevex.lime.misc.Util;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.util.ArrayList;
import java.util.HashMap;

import org.greenrobot.eventbus.Subscribe;
import org.jdeferred2.DoneCallback;

import timber.log.Timber;

public class InviteFriendsActivity extends ClientActivity {
	private TextInputEditText mNameTxt;
	private TextInputEditText mEmailTxt;
	private Button mInviteBtn;

	private MaterialButton mContactBookButton;
	/**
	 * Rows of the last picked contact, one map per email with keys "Name" and "Email"; rebuilt on
	 * each picker result and passed whole to the email dialog.
	 */
	private ArrayList<HashMap<String, String>> mContactArray;
	/**
	 * Result of the last email check, read by _validateInviteFields together with the current name
	 * text.
	 */
	private boolean mEmailCorrect;

	@Override
	public void onHLConnectionStatusChanged(HLConnectionStatus connectionStatus) {
		// Leaves the screen whenever the client reports it is connecting again; every other status
		// is ignored here.
		if (connectionStatus == HLConnectionStatus.CONNECTING) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friends_activity);
		setupBasicActionBar(R.string.INVITE_FRIENDS);

		mNameTxt = findViewById(R.id.invite_name_edit_text);
		mEmailTxt = findViewById(R.id.invite_email_edit_text);
		mContactBookButton = findViewById(R.id.contact_book_edit_text);
		mInviteBtn = (Button) findViewById(R.id.invite_btn);

		// Sets the initial button state before any watcher exists; with both fields empty the
		// button starts disabled.
		_validateEmail();

		mContactBookButton.setOnClickListener(view -> {
			// With permission already granted, the picker opens only if the disclaimer was
			// accepted, otherwise the click does nothing. Without permission, the outcome of the
			// request arrives in onRequestPermissionsResult.
			if (PermissionsUtil.checkReadContactsPermission(InviteFriendsActivity.this)) {
				if (hlClient.isDisclaimerAccepted()) {
					openContactPicker();
				}
			} else {
				String[] permissionsArr = new String[]{Manifest.permission.READ_CONTACTS};
				ActivityCompat.requestPermissions(InviteFriendsActivity.this, permissionsArr, Constants.REQUEST_CODE_READ_CONTACTS);
			}
		});

		// listen to the text changes
		mNameTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Name edits also run the email check, so the button state always reflects both
				// fields together.
				_validateEmail();
			}
		});

		mEmailTxt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				_validateEmail();
			}
		});

		// Check the intent value
		if (getIntent().getExtras() != null) {
			// These setText calls run after the watchers are attached, so values prefilled from
			// the extras trigger validation and can enable the button at once.
			String emailId = getIntent().getExtras().getString("email");
			mEmailTxt.setText(emailId);

			String name = getIntent().getExtras().getString("name");
			mNameTxt.setText(name);
		}

		ViewExtensionsKt.setupSystemBarsInsets(findViewById(R.id.toolbar_actionbar_invite_friends),
				findViewById(R.id.content_layout));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == Constants.REQUEST_CODE_READ_CONTACTS) {
			if (PermissionsUtil.verifyPermissions(grantResults) && hlClient.isDisclaimerAccepted()) {
				// Opens the picker straight away once the permission is granted and the disclaimer accepted.
				openContactPicker();
			}
		}
	}

	private void openContactPicker() {
		// ACTION_PICK on the contacts URI returns the chosen contact's URI to onActivityResult
		// under request code 100, the same code checked there.
		Intent contactPickerIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
		try {
			startActivityForResult(contactPickerIntent, 100);
		} catch (ActivityNotFoundException ex) {
			Timber.e(ex, "no activity for contacts");
			Toast.makeText(InviteFriendsActivity.this,
					R.string.no_activity_found_to_handle_intent_error_message, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled picks and results for other request codes fall through with no effect on the
		// fields.
		if (resultCode == RESULT_OK && requestCode == 100) {
			mContactArray = new ArrayList<>();
			Cursor cur = null;
			try {
				// The last path segment of the returned contact URI is its contact ID, used below
				// to select every email row of that contact.
				String id = data.getData().getLastPathSegment();
				{
					String whereName = ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=?";
					String[] whereNameParams = new String[]{id};
					cur = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
							whereName, whereNameParams, null);

					// The indices stay -1 only when the cursor is null, and the loop that reads
					// them runs only on a non-null cursor.
					int colEmailIndex = -1;
					int colNameIndex = -1;
					if (cur != null) {
						colEmailIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
						colNameIndex = cur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
					}

					if (cur != null && cur.moveToFirst()) {
						// One map per email row; a contact with two addresses yields two entries,
						// both carrying the same display name.
						do {
							String name = cur.getString(colNameIndex);
							String email = cur.getString(colEmailIndex);
							HashMap<String, String> map = new HashMap<>();
							map.put("Name", name);
							map.put("Email", email);
							mContactArray.add(map);
						} while (cur.moveToNext());
					}
				}
			} catch (Exception e) {
			} finally {
				if (cur != null) {
					cur.close();
				}
				// This runs even after an exception, using whatever rows were added before it;
				// with none, both fields are cleared and a no-email toast is shown.
				if (mContactArray.size() > 0) {
					_showEmailDialog();
				} else {
					mNameTxt.setText("");
					mEmailTxt.setText("");
					showToast(R.string.NO_EMAIL);
				}
			}
		}
	}


	public void sendInvitation(View v) {
		DialogFragment progressDialog = HLDialogFragment
				.newProgressInstance(R.string.INVITE_PROGRESS);
		// The tag is how onFriendInvited later finds and dismisses this dialog.
		progressDialog.show(getSupportFragmentManager(), "inviteProgress");
		if (mEmailTxt.getText() != null && mNameTxt.getText() != null) {
			// The done callback only records an analytics event; the outcome shown to the user
			// comes through the FriendInvitedEvent handled in onFriendInvited.
			HLClient.INSTANCE.createContactRequest(mEmailTxt.getText().toString(), mNameTxt.getText().toString()).then(new DoneCallback<Boolean>() {
				@Override
				public void onDone(Boolean result) {
					VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(), "InviteFriend", "invitationsent");
				}
			});
		}
	}

	/**
	 * Receives the invite outcome from the event bus: success shows a toast and closes the screen,
	 * failure keeps it open behind an error alert.
	 */
	@Subscribe
	public void onFriendInvited(FriendInvitedEvent event) {
		DialogFragment progressDialog = (DialogFragment) getSupportFragmentManager().findFragmentByTag("inviteProgress");
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		if (event.isSuccess()) {
			showToast(R.string.invitation_sent_successfully);
			finish();
		} else {
			int description;
			// The error text is picked in order: library exception description, then no network,
			// then a message equal to DUPLICATE_FRIEND_REQUEST ignoring case, then a generic
			// message. For example, a non-library error while offline shows NETWORK_UNAVAILABLE
			// even if its message names a duplicate.
			if (BallyhooExceptionDB.isBallyhooException(event.getError())) {
				description = BallyhooExceptionDB.getDescription(event.getError());
			} else if (!Util.isNetworkAvailable(getApplicationContext())) {
				description = R.string.NETWORK_UNAVAILABLE;
			} else if (getResources().getString(R.string.DUPLICATE_FRIEND_REQUEST).equalsIgnoreCase(event.getError().getMessage())) {
				description = R.string.DUPLICATE_FRIEND_REQUEST_ERR_MSG;
			} else {
				description = R.string.SEND_FRIEND_INVITE_ERROR_MESSAGE;
			}

			HLDialogFragment.newAlertInstance(
					R.string.ALERT_ERROR_HEADING,
					description)
					.show(getSupportFragmentManager(),
							"friendInviteFailed");
		}
	}

	@Override
	public void onUserRefreshed(RefreshUserEvent event) {
		// empty impl
	}

	private void _showEmailDialog() {
		// Posting to the main looper defers showing the dialog to a later message, after
		// onActivityResult has returned.
		new Handler(getMainLooper()).post(new Runnable() {
			public void run() {
				// The name passed alongside the rows comes from the first row, since every row
				// holds the same contact's display name.
				EmailPickerDialogFragment emailDialog = EmailPickerDialogFragment.newInstance(mContactArray.get(0).get
						("Name"), mContactArray);
				emailDialog.show(getSupportFragmentManager(), "emailDialog");
			}
		});
	}

	/**
	 * Overwrites both fields; the text watchers then re-run validation for the new values.
	 */
	public void fillInContactInfo(String username, String userEmail) {
		mNameTxt.setText(username);
		mEmailTxt.setText(userEmail);
	}

	/**
	 * Valid the email in while user typing email
	 */
	private void _validateEmail() {
		mEmailCorrect = Util.isValidEmailAddress(mEmailTxt.getText().toString().trim());
		_validateInviteFields();
	}

	private void _validateInviteFields() {
		// Blank or whitespace-only names keep the button disabled even when the email is valid.
		if (!mNameTxt.getText().toString().trim().equalsIgnoreCase("") && mEmailCorrect) {
			mInviteBtn.setEnabled(true);
		} else {
			mInviteBtn.setEnabled(false);
		}
	}
}
