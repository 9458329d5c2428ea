/*
 * Shows the signed-in user's profile and lets them edit display name, title, location and mobile
 * phone, change their password and replace their avatar. Each edit button records the target field
 * in changingString and opens a string dialog. onDialogPositiveClick sends the result to the
 * matching change method, which sends the update to HLClient and updates the text at once.
 * Password, avatar, name and policy results come back later through the @Subscribe handlers. The
 * avatar flow runs context menu, then permission request, then gallery or camera, then
 * onActivityResult, which decodes, rotates and resizes the image and uploads it through
 * changeAvatar. setupAdaptableUI shows or hides cards by auth type, help space and enterprise
 * license, and runs again whenever the user is refreshed.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.Constants;
import com.renvevex.lime.LimeApp;
import com.renvevex.lime.R;
import com.renvevex.lime.events.DetailsChangeEvent;
import com.renvevex.lime.fragments.HLDialogFragment;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.core.android_util.ViewExtensionsKt;
import com.renvevex.lime.hlsdk.misc.Environment;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.NullUser;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.misc.PermissionsUtil;
import com.renvevex.lime.misc.PhoneUtils;
import com.renvevex.lime.misc.PictureManager;
import com.renvevex.lime.models.analytics.VIPAnalytics;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Implements the permission-result callback so storage and camera grants return here, and the
 * dialog listener so HLDialogFragment positive and negative clicks are routed to this activity.
 */
public class MyAccountActivity extends ClientActivity implements ActivityCompat.OnRequestPermissionsResultCallback, HLDialogFragment.HLDialogListener {

	private CoordinatorLayout mCoordLayout;
	private AppCompatImageView mAvatar;
	/**
	 * Set by startCameraActivityForResult and read back in onActivityResult for the photo request
	 * code; it is not part of the saved instance state, and a null value there makes the photo
	 * result be dropped.
	 */
	private File mAvatarFile = null;

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate; save and restore must use
	 * the same constants, and the values only need to be distinct within the bundle.
	 */
	private final String SAVEDSTATE_AVATAR_CONTEXT_MENU = "savedstate_avatar_context_menu";
	private final String SAVEDSTATE_HELP_SPACE_URL = "savedsate_help_space_url";
	private final String SAVEDSTATE_CHANGING_STRING = "savedsate_changing_string";

	private TextInputEditText mPassword;
	private TextInputEditText mNewPassword;
	private TextInputEditText mConfNewPassword;
	private TextView mPasswordPolicy;

	private TextView nameText;
	private TextView titleText;
	private TextView locationText;
	private TextView mobilePhoneText;

	/**
	 * True from onCreateContextMenu until onContextMenuClosed; it is saved so onResume can reopen
	 * the avatar menu after the activity is recreated.
	 */
	private boolean mShowingAvatarContextMenu;
	/**
	 * Names the field the open edit dialog targets: "name", "title", "location" or "mobile_phone",
	 * or empty when no edit is pending. It is saved so a dialog result delivered after recreation
	 * still reaches the right change method.
	 */
	private String changingString = "";
	/**
	 * Copied to the clipboard by copyUrlToClipboard; while it is empty, copying does nothing.
	 */
	private String helpSpaceLink = "";

	/**
	 * Tells a storage permission request apart from the camera request
	 * (Constants.CAMERA_PIC_REQUEST) in onRequestPermissionsResult, so the two values must differ.
	 */
	private final int REQUEST_CODE_STORAGE = 0;


	/**
	 * Closes the screen as soon as the client drops back to CONNECTING; every other status leaves
	 * it open.
	 */
	@Override
	public void onHLConnectionStatusChanged(HLConnectionStatus connectingStatus) {
		if (connectingStatus == HLConnectionStatus.CONNECTING) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.my_account_activity);

		mCoordLayout = findViewById(R.id.my_account_coord_layout);

		setupBasicActionBar(R.string.myAccount);

		nameText = findViewById(R.id.my_account_display_name);
		titleText = findViewById(R.id.my_account_title);
		locationText = findViewById(R.id.my_account_location);
		mobilePhoneText = findViewById(R.id.my_mobile_phone);
		// The formatting watcher also reformats text set from code, so the stored phone number set
		// below is shown in local format.
		mobilePhoneText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		TextView emailText = findViewById(R.id.my_account_email);

		mAvatar = findViewById(R.id.my_account_avatar_icon);
		mPassword = findViewById(R.id.my_account_old_password);
		mNewPassword = findViewById(R.id.my_account_new_password);
		mConfNewPassword = findViewById(R.id.my_account_new_password_conf);
		mPasswordPolicy = findViewById(R.id.password_policy_description);

		// Asynchronous request; the policy text arrives in onPasswordPolicyRetrieved and is later
		// reused as the message when the server rejects a new password as invalid.
		HLClient.INSTANCE.getPasswordPolicy();

		// Dereferences the current user without the NullUser fallback used in setupAdaptableUI, so
		// a signed-in user must exist when this screen is created.
		nameText.setText(HLClient.INSTANCE.getCurrentUser().getName());
		titleText.setText(HLClient.INSTANCE.getCurrentUser().getTitle());
		locationText.setText(HLClient.INSTANCE.getCurrentUser().getLocation());
		mobilePhoneText.setText(HLClient.INSTANCE.getCurrentUser().getMobilePhone());
		emailText.setText(HLClient.INSTANCE.getCurrentUser().getEmail());

		PictureManager.getInstance().loadImageIntoView(HLClient.INSTANCE.getCurrentUser().getAvatar().getUrl(), mAvatar);

		// . add a context menu to the avatar view
		registerForContextMenu(mAvatar);

		// . set an onclick listener for the avatar button
		mAvatar.setOnClickListener(view -> mAvatar.showContextMenu());

		// . restore our saved state, if there is one
		if (savedInstanceState != null) {
			// Restored before setupAdaptableUI runs, which replaces helpSpaceLink again whenever
			// the user has a help space.
			mShowingAvatarContextMenu = savedInstanceState.getBoolean(SAVEDSTATE_AVATAR_CONTEXT_MENU);
			helpSpaceLink = savedInstanceState.getString(SAVEDSTATE_HELP_SPACE_URL);
			changingString = savedInstanceState.getString(SAVEDSTATE_CHANGING_STRING);
		}

		// . adjust our UI based on account type/roles/etc
		setupAdaptableUI();

		View toolbar = findViewById(R.id.toolbar_layout);
		View scrollView = findViewById(R.id.scrollView);

		ViewExtensionsKt.setupSystemBarsInsets(toolbar, scrollView);
	}

	public void editDisplayName(View view) {
		if (!isFinishing()) {
			changingString = "name";
			// changingString is set before the dialog is shown so onDialogPositiveClick can tell
			// which field it edits; the isFinishing guard avoids showing a fragment on a closing
			// activity.
			HLDialogFragment.newChangeAccountStringInstance(HLClient.INSTANCE.getCurrentUser().getName(),
					getString(R.string.change_user_display_name), getString(R.string.display_name), false)
					.show(getSupportFragmentManager(), "changeAccountString");
		}
	}

	public void editTitle(View view) {
		if (!isFinishing()) {
			changingString = "title";
			HLDialogFragment.newChangeAccountStringInstance(HLClient.INSTANCE.getCurrentUser().getTitle(),
					getString(R.string.change_user_title), getString(R.string.user_title), false)
					.show(getSupportFragmentManager(), "changeTitle");
		}
	}

	public void editLocation(View view) {
		if (!isFinishing()) {
			changingString = "location";
			HLDialogFragment.newChangeAccountStringInstance(HLClient.INSTANCE.getCurrentUser().getLocation(),
					getString(R.string.change_user_location), getString(R.string.user_location), false)
					.show(getSupportFragmentManager(), "changeLocation");
		}
	}

	public void editMobilePhone(View view) {
		if (!isFinishing()) {
			changingString = "mobile_phone";
			// The only edit dialog that passes true as the last argument; the other three pass
			// false.
			HLDialogFragment.newChangeAccountStringInstance(HLClient.INSTANCE.getCurrentUser().getMobilePhone(),
					getString(R.string.change_mobile_phone), getString(R.string.mobile_phone), true)
					.show(getSupportFragmentManager(), "changeMobilePhone");
		}
	}

	//. doing our UI setup for account type, roles
	private void setupAdaptableUI() {

		// Falls back to NullUser so the visibility rules below still run when no user is
		// available.
		UserInterface user = HLClient.INSTANCE.getCurrentUser();
		if (user == null) {
			user = new NullUser();
		}

		// setup UI for help space url
		View helpSpaceCard = findViewById(R.id.my_help_space_card);
		// The copy button starts hidden and is made visible again only in the help-space branch.
		findViewById(R.id.my_help_space_url_copy_button).setVisibility(View.GONE);
		if (user.hasHelpSpace()) {
			helpSpaceCard.setVisibility(View.VISIBLE);
			helpSpaceLink = user.getHelpSpaceUrl();
			TextView helpLinkTextView = findViewById(R.id.help_space_url);
			// A long press on the link copies it exactly as the copy button does, and returning
			// true consumes the event.
			helpLinkTextView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					copyUrlToClipboard(v);
					return true;
				}
			});
			helpLinkTextView.setText(user.getHelpSpaceUrl());
			helpLinkTextView.setVisibility(View.VISIBLE);
			findViewById(R.id.my_help_space_url_copy_button).setVisibility(View.VISIBLE);
		} else {
			helpSpaceCard.setVisibility(View.GONE);
		}

		// adjust some UI based on account type
		adjustUiForAccountType(user);
	}

	//. doing our UI setup for account type
	private void adjustUiForAccountType(UserInterface user) {
		// Only PASSWORD accounts end up with a visible change-password card; for example, an
		// OAUTH_2 account keeps GONE here.
		int visibility = View.GONE;
		if (user.getAuthType() == Account.AuthType.PASSWORD) {
			visibility = View.VISIBLE;
		}
		// A null or UNKNOWN auth type hides both the password card and the manage-account link,
		// and skips the switch below.
		if (user.getAuthType() == null || user.getAuthType() == Account.AuthType.UNKNOWN) {
			findViewById(R.id.change_password_card).setVisibility(View.GONE);
			findViewById(R.id.manage_account_layout).setVisibility(View.GONE);
		} else {
			// . change password card is only shown for password accounts
			findViewById(R.id.change_password_card).setVisibility(visibility);
			switch (user.getAuthType()) {
				case PASSWORD: {
					// . set the "manage account" button to link to the forgot password page
					Environment.DataCenter dc = Environment.DataCenter.getDataCenterFromLabel(SharedPrefsUtil.Companion.readSharedSetting(getApplicationContext(), "hl_data_center", "proda"));
					// The formatted string is that data center's "app_link_host" entry with the page's path.
					String manageAccountHost = getString(R.string.FORGET_PASS_URL, Environment.ENVIRONMENT_CONFIG.get(dc.getLabel()).get("app_link_host"));
					// If the host fails to form a valid URL, url stays null and the manage-account
					// layout is hidden instead of showing a broken link.
					URL url = null;
					try {
						url = new URL("https://" + manageAccountHost); // this does not include a final /
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					if (url != null) {
						String urlStr = url.toString();
						TextView manageAccountTextView = findViewById(R.id.my_account_link);
						manageAccountTextView.setText(urlStr);
						findViewById(R.id.manage_account_layout).setVisibility(View.VISIBLE);
						// Password accounts get extra bottom padding under the email when the link
						// is shown; the OAUTH_2 branch resets that padding to zero.
						findViewById(R.id.my_account_email).setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.my_account_last_line_bot_padding));
					} else {
						findViewById(R.id.manage_account_layout).setVisibility(View.GONE);
					}
					break;
				}
				case OAUTH_2:
					// . set the "manage account" button to link to their oauth2 url
					String urlStr = user.getOauth2().getAccountUrl().toString();
					TextView manageAccountTextView = findViewById(R.id.my_account_link);
					manageAccountTextView.setText(urlStr);
					findViewById(R.id.manage_account_layout).setVisibility(View.VISIBLE);
					findViewById(R.id.my_account_email).setPadding(0, 0, 0, 0);
					break;
				case UNKNOWN:
				default:
					break;
			}
		}

		// license type
		// . only show this for enterprise users
		if (inEnterprise()) {
			String typeString;
			String descString;
			// DEVICE shows its own type label but reuses the TEAM description string; every other
			// license type falls into the expert label and description.
			switch (HLClient.INSTANCE.getCurrentUser().getLicenseType()) {
				case TEAM:
					typeString = getString(R.string.license_type_team);
					descString = getString(R.string.license_type_description_team, appNameRepository.getAppName());
					break;
				case DEVICE:
					typeString = getString(R.string.license_type_device);
					descString = getString(R.string.license_type_description_team, appNameRepository.getAppName());
					break;
				default:
					typeString = getString(R.string.license_type_expert);
					descString = getString(R.string.license_type_description_expert, appNameRepository.getAppName());
					break;
			}
			((TextView) findViewById(R.id.my_account_license_type)).setText(typeString);
			((TextView) findViewById(R.id.my_account_license_type_description)).setText(descString);
			findViewById(R.id.license_type_layout).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.license_type_layout).setVisibility(View.GONE);
		}
	}

	/**
	 * Does nothing when the clipboard service is unavailable or helpSpaceLink is empty; on a copy
	 * it confirms with a long snackbar on the coordinator layout.
	 */
	public void copyUrlToClipboard(View view) {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard != null) {
			if (!TextUtils.isEmpty(helpSpaceLink)) {
				ClipData clipDataURL = ClipData.newPlainText("personal_room_url", helpSpaceLink);
				clipboard.setPrimaryClip(clipDataURL);
				Snackbar.make(mCoordLayout, getText(R.string.link_copied_to_clipboard), Snackbar.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Persists the menu flag, help link and pending edit field read back in onCreate.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(SAVEDSTATE_AVATAR_CONTEXT_MENU, mShowingAvatarContextMenu);
		outState.putString(SAVEDSTATE_HELP_SPACE_URL, helpSpaceLink);
		outState.putString(SAVEDSTATE_CHANGING_STRING, changingString);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Posting defers showContextMenu until the view hierarchy has been laid out after resume.
		if (mShowingAvatarContextMenu) {
			mAvatar.post(() -> mAvatar.showContextMenu());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	public void changeName(String newName) {
		Timber.d("changeName");
		// Every change method stops here when canMakeChanges fails; that check also shows the user
		// a toast.
		if(!canMakeChanges())
			return;

		// Skips unchanged or empty names: with "Ann" stored, "" and "Ann" are ignored, while "Bea"
		// is sent and shown at once, before the server confirms.
		if (!HLClient.INSTANCE.getCurrentUser().getName().equals(newName) && !TextUtils.isEmpty(newName)){
			HLClient.INSTANCE.setUserName(newName).then((result) -> {
				// . send a google analytics event that the changes were saved
				VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),  "MyAccount", "savedchanges");
			});
			nameText.setText(newName);
		}
	}

	public void changeTitle(String newTitle) {
		Timber.d("changeTitle");
		if(!canMakeChanges())
			return;

		// Same rules as changeName, but no analytics callback is attached to the request.
		if (!HLClient.INSTANCE.getCurrentUser().getTitle().equals(newTitle) && !TextUtils.isEmpty(newTitle)) {
			HLClient.INSTANCE.setUserTitle(newTitle);
			titleText.setText(newTitle);
		}
	}

	public void changeLocation(String newLocation) {
		Timber.d("changeLocation");
		if(!canMakeChanges())
			return;

		// Unlike name and title, an empty location is accepted and sent.
		if (!HLClient.INSTANCE.getCurrentUser().getLocation().equals(newLocation)) {
			HLClient.INSTANCE.setUserLocation(newLocation).then((result) -> {
				// . send a google analytics event that the changes were saved
				VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),  "MyAccount", "savedchanges");
			});
			locationText.setText(newLocation);
		}
	}

	public void changeMobilePhone(String newPhoneNumber) {
		Timber.d("changeMobilePhone");
		if(!canMakeChanges())
			return;

		// An empty number is also accepted, and the label shows the number in its pretty form
		// rather than the raw text.
		if (!HLClient.INSTANCE.getCurrentUser().getMobilePhone().equals(newPhoneNumber)) {
			HLClient.INSTANCE.setUserPhone(newPhoneNumber).then((result) -> {
				// . send a google analytics event that the changes were saved
				VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),  "MyAccount", "savedchanges");
			});
			mobilePhoneText.setText(PhoneUtils.getPrettyPhoneNumber(newPhoneNumber));
		}
	}

	/**
	 * All three fields stay disabled until local validation fails, changes are not allowed, or
	 * onPasswordChanged reports a result.
	 */
	public void changePassword(View view) {
		// Non-password accounts return here before any field is disabled.
		if (HLClient.INSTANCE.getCurrentUser().getAuthType() != Account.AuthType.PASSWORD) {
			return;
		}
		mPassword.setEnabled(false);
		mNewPassword.setEnabled(false);
		mConfNewPassword.setEnabled(false);
		// A null Editable is read as an empty string.
		String old = mPassword.getText() == null ? "" : mPassword.getText().toString();
		String newPassword = mNewPassword.getText() == null ? "" : mNewPassword.getText().toString();
		String confirmedPassword = mConfNewPassword.getText() == null ? "" : mConfNewPassword.getText().toString();
		// Only the new password is checked locally: it must equal the confirmation and not be
		// blank after trimming. For example, "  " and "  " match but count as blank, while "a" and
		// "b" are a mismatch; the old password goes to the server unchecked.
		if (newPassword.equals(confirmedPassword) && !newPassword.trim().equalsIgnoreCase("")) {
			if(canMakeChanges()) {
				// The progress dialog's "passwordProgress" tag is how onPasswordChanged finds and
				// dismisses it, so the two tags must match.
				HLDialogFragment.newProgressInstance(R.string.passwordAlert).show(getSupportFragmentManager(), "passwordProgress");
				HLClient.INSTANCE.setUserPassword(old, newPassword).then((result) -> {
					// . send a google analytics event that the changes were saved
					VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),  "MyAccount", "savedchanges");
				});
			} else {
				mPassword.setEnabled(true);
				mNewPassword.setEnabled(true);
				mConfNewPassword.setEnabled(true);
			}
		} else {
			if (newPassword.trim().equalsIgnoreCase("")) {
				HLDialogFragment.newAlertInstance(R.string.ALERT_ERROR_HEADING, R.string.passwordBlank)
						.show(getSupportFragmentManager(), "passwordBlank");
				mPassword.setEnabled(true);
				mNewPassword.setEnabled(true);
				mConfNewPassword.setEnabled(true);
			} else {
				HLDialogFragment.newAlertInstance(R.string.empty, R.string.passwordMismatch)
						.show(getSupportFragmentManager(), "passwordMismatch");
				mPassword.setEnabled(true);
				mNewPassword.setEnabled(true);
				mConfNewPassword.setEnabled(true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		Timber.d("onBackPressed");
		super.onBackPressed();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.menu_avatar, menu);
		menu.setHeaderTitle(this.getResources().getString(R.string.changeAvatar));
		// mAvatar is the only view registered for a context menu, so this always builds the avatar
		// menu and marks it as showing.
		mShowingAvatarContextMenu = true;
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		super.onContextMenuClosed(menu);
		mShowingAvatarContextMenu = false;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.avatar_choose_existing:
				// Below Android Q, WRITE_EXTERNAL_STORAGE must be granted before opening the
				// picker; on Q and above the picker opens directly.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
					if (!PermissionsUtil.checkStoragePermissions(this)) {
						// Permission has not been granted and must be requested.
						ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE);
					} else {
						// Storage permission has been granted
						chooseExistingImage(this);
					}
				}
				// Scoped storage permissions are no longer needed
				else {
					chooseExistingImage(this);
				}
				return true;

			case R.id.avatar_take_photo:
				if (PermissionsUtil.checkCameraPermission(this)) {
					// . camera permissions already granted, start the camera activity
					startCameraActivityForResult();
				} else {
					// . we don't have permissions yet, so ask for them
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, Constants.CAMERA_PIC_REQUEST);
				}
				return true;

			case R.id.avatar_cancel:
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	// . start the camera activity to take a new photo as the avatar image
	private void startCameraActivityForResult() {
		// The target file is created and kept in mAvatarFile before launch, because the camera
		// writes to it and onActivityResult reads it back.
		mAvatarFile = PictureManager.getInstance().createImageFileForAvatar(this);
		Uri contentUri = getUriFromFile(mAvatarFile);

		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
		// The camera app must be able to write to the content URI, so write permission is granted
		// through the intent flag and also by an explicit grant.
		takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		grantUriPermission("net.torvator.aristocrat", contentUri,
				Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		startActivityForResult(takePictureIntent, Constants.TAKE_PHOTO_REQUEST_CODE);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Subscribe
	public void onNameChanged(NamedChangedEvent event) {
		if (event.isSuccess()) {
			// A successful rename is re-posted as a DetailsChangeEvent so other listeners on the
			// default bus can refresh.
			EventBus.getDefault().post(new DetailsChangeEvent());
		}
	}

	@Subscribe
	public void onPasswordChanged(PasswordChangedEvent event) {

		// Found by the tag used in changePassword; it may be absent, for example if the dialog was
		// already dismissed.
		Fragment progressAlert = getSupportFragmentManager().findFragmentByTag("passwordProgress");
		if (progressAlert != null) {
			((DialogFragment)progressAlert).dismiss();
		}
		if(event.isSuccess()) {
			HLDialogFragment.newAlertInstance(R.string.success, R.string.passwordSuccess)
					.show(getSupportFragmentManager(), "passwordChanged");
			mPassword.setText(getResources().getString(R.string.empty));
			mNewPassword.setText(getResources().getString(R.string.empty));
			mConfNewPassword.setText(getResources().getString(R.string.empty));
			mPassword.setEnabled(true);
			mNewPassword.setEnabled(true);
			mConfNewPassword.setEnabled(true);
		} else {
			// A server error whose message equals the incorrect-password string shows a
			// wrong-password alert. An invalid-password error shows the retrieved policy text,
			// which is empty if the policy never arrived. Any other error gets the generic alert.
			if (event.getError() instanceof BallyhooException && event.getError().getMessage().equals(getResources().getString(R.string.incorrectPassword))) {
				HLDialogFragment.newAlertInstance(R.string.empty, R.string.wrongPassword).show(getSupportFragmentManager(), "wrongPassword");
			} else if (BallyhooExceptionDB.isInvalidPasswordException(event.getError())) {
				HLDialogFragment.newAlertInstance("", mPasswordPolicy.getText().toString()).show(getSupportFragmentManager(), "passwordPolicyError");
			} else {
				HLDialogFragment.newAlertInstance(R.string.ALERT_ERROR_HEADING, R.string.passwordError)
						.show(getSupportFragmentManager(), "passwordError");
			}
			// Success and failure both clear and re-enable the three fields that changePassword
			// disabled.
			mPassword.setText(getResources().getString(R.string.empty));
			mNewPassword.setText(getResources().getString(R.string.empty));
			mConfNewPassword.setText(getResources().getString(R.string.empty));
			mPassword.setEnabled(true);
			mNewPassword.setEnabled(true);
			mConfNewPassword.setEnabled(true);
		}
	}

	@Subscribe
	public void onAvatarChanged(AvatarChangedEvent event) {

		// Re-enables the avatar disabled in changeAvatar, whatever the upload outcome.
		mAvatar.setEnabled(true);
		if (event.isSuccess()) {
			Snackbar.make(mCoordLayout, getText(R.string.AVATAR_UPDATE_SUCCESS), Snackbar.LENGTH_LONG).show();
			UserInterface user = HLClient.INSTANCE.getCurrentUser();
			// The new image is loaded from the current user's avatar URL, not from the local
			// bitmap.
			PictureManager.getInstance().loadImageIntoView(user.getAvatar().getUrl(), mAvatar);
		} else {
			alertDialog(R.string.ALERT_ERROR_HEADING, R.string.avatarError, "avatarError");
		}
	}

	@Subscribe
	public void onPasswordPolicyRetrieved(PasswordPolicyRetrievedEvent passwordPolicyRetrievedEvent) {
		// Fills the text that onPasswordChanged later shows when a new password breaks the policy.
		mPasswordPolicy.setText(passwordPolicyRetrievedEvent.getPolicy().getPasswordRequiredDescription());
	}

	@Subscribe
	public void onPhoneChanged(PhoneChangedEvent event) {
	}

	@Override
	public void onUserRefreshed(RefreshUserEvent event) {
		// A successful refresh re-applies the help-space, auth-type and license visibility, since
		// those can change with the account.
		if (event.isSuccess()) {
			setupAdaptableUI();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Verify that this request is for storage or camera permissions.
		if (requestCode == REQUEST_CODE_STORAGE || requestCode == Constants.CAMERA_PIC_REQUEST) {
			if (PermissionsUtil.verifyPermissions(grantResults)) {
				// On a grant, the request code decides whether the picker or the camera starts.
				if (requestCode == REQUEST_CODE_STORAGE) {
					// Storage permission has been granted
					chooseExistingImage(this);
				} else {
					// camera permission has been granted
					startCameraActivityForResult();
				}
			} else // Permission request was denied.
				if (shouldShowCameraOrStoragePermissionsSnackbar(requestCode)) {
					String alertSubheadStr = getResources().getString(R.string.permsExplanationReadStorageAlertSubheader, appNameRepository.getAppName());
					HLDialogFragment.newAlertInstance(getResources().getString(R.string.permsExplanationReadStorageAlertTitle),
							alertSubheadStr).show(getSupportFragmentManager(), "storagePermsAlert");
				} else {
					// Permission request was denied.
					if (requestCode == REQUEST_CODE_STORAGE) {
						String readStorageStr = getResources().getString(R.string.snackbarReadStoragePerms, appNameRepository.getAppName());

						// Opens this app's system details page in a new task so the user can grant
						// storage access by hand.
						View.OnClickListener listener = v -> {
							// Build intent that displays the App settings screen.
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							Uri uri = Uri.parse("package:" + getPackageName());
							intent.setData(uri);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						};

						Snackbar.make(
								mCoordLayout,
								readStorageStr,
								BaseTransientBottomBar.LENGTH_INDEFINITE)
								.setAction(R.string.snackbarPermsAction, listener)
								.show();
					}
				}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Cancelled or failed results are ignored.
		if (resultCode == RESULT_OK) {
			Uri imageData = Uri.EMPTY;

			PictureManager pm = PictureManager.getInstance();
			Bitmap bitmap = null;
			switch (requestCode) {
				case Constants.TAKE_PHOTO_REQUEST_CODE:
					try {
						// A null mAvatarFile ends up in the NullPointerException handler, which
						// logs it and drops the photo.
						imageData = Uri.fromFile(mAvatarFile);
					} catch (NullPointerException e) {
						Timber.e(e, "avatar file was null");
						return;
					}
					break;

				case Constants.CHOOSE_PHOTO_REQUEST_CODE:
					// . get the content URI, -- note, this can be null if the user canceled out of
					// . the select dialog, so return if it's null
					imageData = data.getData();
					if (imageData == null) {
						Timber.e("URI is null");
						return;
					}
					break;
			}

			try {
				// . the image may have an orientation tag, get it so we can rotate the bitmap if
				// . needed, the default value is orientation zero
				int orientation = pm.getRotationFromExifOrientation(getContentResolver(), imageData);

				// . get the bitmap from the URI, &  rotate it by the orientation value
				bitmap = pm.getBitmapFromUri(imageData);
				bitmap = pm.rotateBitmap(bitmap, orientation);
				bitmap = pm.resizeForAvatar(bitmap);

				// A null bitmap after processing means nothing is uploaded.
				if (bitmap != null) {
					changeAvatar(bitmap);
				}
			} catch (IOException | OutOfMemoryError e) {
				e.printStackTrace();
			} catch (NullPointerException npe) {
				npe.printStackTrace();
			}
		}
	}

	private void changeAvatar(Bitmap bitmap) {
		// The indefinite snackbar stays until replaced, and the avatar stays disabled until
		// onAvatarChanged reports back, which blocks a second upload.
		Snackbar.make(mCoordLayout, getResources().getText(R.string.imageChange), BaseTransientBottomBar.LENGTH_INDEFINITE).show();
		mAvatar.setEnabled(false);

		byte[] bytes = new byte[0];
		if (bitmap != null) {
			// The bitmap is sent as a JPEG at quality 50; the byte array stays empty only when no
			// bitmap is given.
			bytes = PictureManager.getInstance().getJpegByteArrayFromBitmap(bitmap, 50);
		}

		HLClient.INSTANCE.setUserAvatar(bytes).then(user -> {
			// . send a google analytics event that the changes were saved
			VIPAnalytics.getInstance().sendGAEvent(LimeApp.getContext(),  "MyAccount", "savedchanges");
		});
	}

	/**
	 * Changes are allowed only once the client reports the disclaimer accepted; otherwise a
	 * network-unavailable toast is shown and false returned.
	 */
	private boolean canMakeChanges() {
		if (hlClient.isDisclaimerAccepted()) {
			return true;
		} else {
			showToast(R.string.NETWORK_UNAVAILABLE);
			return false;
		}
	}

	@Override
	public void onDialogPositiveClick(HLDialogFragment dialog) {
		// Dispatches on the field saved by the edit method: editTitle sets "title", so a positive
		// click calls changeTitle with the dialog text. Unknown values call nothing.
		if(TextUtils.equals(changingString, "name"))
			changeName(dialog.getChangedAccountString());
		else if(TextUtils.equals(changingString, "title"))
			changeTitle(dialog.getChangedAccountString());
		else if(TextUtils.equals(changingString, "location"))
			changeLocation(dialog.getChangedAccountString());
		else if(TextUtils.equals(changingString, "mobile_phone"))
			changeMobilePhone(dialog.getChangedAccountString());
		// Reset so a later positive click without a fresh edit cannot re-apply the old field.
		changingString = "";
	}

	@Override
	public void onDialogNegativeClick(HLDialogFragment dialog) {
		// Cancelling leaves changingString set; the next edit method overwrites it before another
		// dialog opens.
		return;
	}
}
