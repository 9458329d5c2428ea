/*
 * Screen for sending invitations, showing contacts, directory and invite tabs in a non-swipeable
 * ViewPager2 that only the bottom navigation switches. Intent extras pick the dark theme and say
 * whether the screen was opened from a call; together with video-manager capabilities, the
 * "directory" permission and the user's license, they decide which tabs the adapter gets. The
 * pager position lives in currentTabPosition, which the navigation listener, transitionToTab and
 * saved state all share. EventBus subscribers show or hide the network status bar, report one-time
 * invite link results as toasts, and close the screen once invites are done or the call ends.
 */
package com.renvevex.lime.controllers;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.R;
import com.renvevex.lime.adapters.SendInvitePagerAdapter;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.core.android_util.ViewExtensionsKt;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.hlsdk.models.gss.events.CallFinishedEvent;
import com.renvevex.lime.views.NetworkStatusBar;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public class SendInviteToCallActivity extends ClientActivity {
    /**
     * Id to identify READ_CONTACTS permission request.
     */
    private static final int REQUEST_READ_CONTACTS = 0;

    private static final String ARG_FROM_CALL = "from_call";
    private static final String ARG_DARK_THEME = "dark_theme";
    private static final String SAVEDSTATE_CURRENT_TAB = "savedstate_current_tab";

    private ViewPager2 viewPager2;
    private SendInvitePagerAdapter pagerAdapter;
    private BottomNavigationView bottomNavigationView;
    /**
     * Pager position, not tab id; restored from SAVEDSTATE_CURRENT_TAB in onCreate and written
     * back in onSaveInstanceState.
     */
    private int currentTabPosition = 0;
    private NetworkStatusBar mNetworkConnectionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Night mode is set before super.onCreate so the delegate applies it while the activity is
        // created, before the layout is inflated.
        if (getIntent().getBooleanExtra(ARG_DARK_THEME, false)) {
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_to_my_help_space);

        bottomNavigationView = findViewById(R.id.invite_bottom_nav_view);
        mNetworkConnectionBar = findViewById(R.id.connection);
        if (savedInstanceState != null) {
            // getInt falls back to 0 when the key is absent, which opens the first tab.
            currentTabPosition = savedInstanceState.getInt(SAVEDSTATE_CURRENT_TAB);
        }
        setupPagerAdapter();
        ViewExtensionsKt.setupSystemBarsInsets(findViewById(R.id.toolbar_actionbar_invite_to_my_help_space), findViewById(R.id.invite_bottom_nav_view));
    }

    private void setupPagerAdapter(){
        viewPager2 = findViewById(R.id.invite_content_view_pager);
        // The pager does not restore its own position; currentTabPosition restores it, so there is
        // a single source for the selected tab.
        viewPager2.setSaveEnabled(false);
        // Swiping is off, so the bottom navigation is the only way to change tabs.
        viewPager2.setUserInputEnabled(false);

        final boolean fromCall = getIntent().getBooleanExtra(ARG_FROM_CALL, false);
        // Contacts needs both the video manager's contact-invite capability and the "directory"
        // permission.
        final boolean enableContactsTab = HLGssVideoManager.INSTANCE.canInviteContact() && HLPermissions.check("directory");
        // Inside a call the invite tab follows canInviteLink; outside a call it is shown only for
        // users whose license type is EXPERT.
        final boolean enableInviteTab = fromCall ?
                HLGssVideoManager.INSTANCE.canInviteLink() :
                HLClient.INSTANCE.getCurrentUser().getLicenseType().equals(LicenseType.EXPERT);


        pagerAdapter = new SendInvitePagerAdapter(this, fromCall, enableContactsTab, enableInviteTab);
        viewPager2.setAdapter(pagerAdapter);
        // Runs after setAdapter so getItemCount and containsItem reflect the tabs just chosen.
        updatePagerAdapter();

        // Tab ids: 10 = contacts, 11 = directory, 12 = invite
        bottomNavigationView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Reset first so a menu id not handled below falls back to position 0.
                currentTabPosition = 0;
                switch (item.getItemId()) {
                    case R.id.nav_in_call_send_invite:
                        currentTabPosition = pagerAdapter.getPositionFromId(12);
                        break;
                    case R.id.nav_in_call_contacts:
                        currentTabPosition = pagerAdapter.getPositionFromId(10);
                        break;
                    case R.id.nav_in_call_directory:
                        currentTabPosition = pagerAdapter.getPositionFromId(11);
                        break;
                }

                transitionToTab(currentTabPosition);
                return true;
            }
        });

        // Applies the restored or default position and sets the matching action bar title on first
        // display.
        transitionToTab(currentTabPosition);
    }


    /**
     * Shows the bottom navigation only when more than one tab is available,
     * with its items matching the tabs of the {@link #pagerAdapter}.
     */
    private void updatePagerAdapter() {
        // With a single tab there is nothing to switch between, so the whole navigation bar is
        // hidden rather than showing one item.
        if (pagerAdapter.getItemCount() > 1) {
            bottomNavigationView.setVisibility(View.VISIBLE);
            bottomNavigationView.getMenu().findItem(R.id.nav_in_call_send_invite).setVisible(pagerAdapter.containsItem(12L));
            bottomNavigationView.getMenu().findItem(R.id.nav_in_call_directory).setVisible(pagerAdapter.containsItem(11L));
            bottomNavigationView.getMenu().findItem(R.id.nav_in_call_contacts).setVisible(pagerAdapter.containsItem(10L));
        } else {
            bottomNavigationView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SAVEDSTATE_CURRENT_TAB, currentTabPosition);
    }

    /**
     * Transitions to the tab at the specified index.
     *
     * @param position The position of the tab
     */
    private void transitionToTab(final int position) {
        // Skips the call when the pager is already there; false makes it jump without a scroll
        // animation.
        if (viewPager2.getCurrentItem() != position)
            viewPager2.setCurrentItem(position, false);

        // The title follows the tab id at that position: 11 gives the directory title, 10 the
        // contacts title, and any other id, including 12, the send invitation title.
        if (pagerAdapter.getItemId(position) == 11L)
            setupBasicActionBar(R.string.tab_directory_txt);
        else if (pagerAdapter.getItemId(position) == 10L)
            setupBasicActionBar(R.string.contacts);
        else
            setupBasicActionBar(R.string.send_invitation);


    }


    //==============================================================================================
    //region Events
    //==============================================================================================

    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
        this.showNetworkStatusBar(false);
    }

    /**
     * Sticky, so an event posted before this activity registered is still delivered.
     */
    @Subscribe(sticky = true)
    public void onRefreshUserInfo(RefreshUserInfoEvent event) {
        Timber.d("onRefreshUserInfo");
        try {
            showNetworkStatusBar(false);
        } finally {
            // In finally so the sticky event is removed even if hiding the bar throws, and is not
            // delivered again to later subscribers.
            EventBus.getDefault().removeStickyEvent(event);
        }
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus status) {
        Timber.d("onBallyhooConnectionChange: %s", status);
        switch (status) {
            case CONNECTED:
                // Even when connected, the bar stays visible until the disclaimer is accepted.
                if (!hlClient.isDisclaimerAccepted()) {
                    showNetworkStatusBar(true);
                } else {
                    showNetworkStatusBar(false);
                }
                break;
            // Statuses other than CONNECTED and CONNECTING leave the bar as it is.
            case CONNECTING:
                showNetworkStatusBar(true);
                break;
        }
    }

    //endregion

    //==============================================================================================
    //region Private Helpers
    //==============================================================================================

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

    private void populateAutoComplete() {
        Timber.d("populateAutoComplete");
        if (!mayRequestContacts()) {
            return;
        }

        Timber.d("populateAutoComplete we have permission");
    }

    private boolean mayRequestContacts() {
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a single granted result for this request code continues to populateAutoComplete.
        if (requestCode == REQUEST_READ_CONTACTS) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                populateAutoComplete();
            }
        }
    }

    private void addEmailsToAutoComplete(List<String> emailAddressCollection) {
        ArrayAdapter<String> adapter =
                new ArrayAdapter<String>(SendInviteToCallActivity.this,
                        android.R.layout.simple_dropdown_item_1line, emailAddressCollection);
    }

    @Subscribe
    public void handleOneTimeUseLinkInviteResultEvent(OneTimeUseLinkInviteResultEvent event) {
        if (event.wasSuccessful()) {
            // Set by the SMS result and read by the email result, so the screen closes only when
            // both parts allow it.
            boolean finish = false;

            // Invite status: 0 = sent, 1 = skipped, anything else is an error code
            {
                // Example: SMS status 1 and email status 0 shows one success toast for the email
                // and finishes; an SMS error such as INVALID_MOBILE_NUMBER with email status 1
                // shows the not-mobile toast and keeps the screen open.
                switch (event.getResult().getSmsInviteStatus()) {
                    case 0:
                        showSuccess(event.getResult().getPhoneNumber());
                        finish = true;
                        break;

                    case 1:
                        finish = true;
                        break;

                    default:
                        // Non-zero, non-one statuses are looked up as error codes: invalid E.164
                        // or mobile numbers get their own message, all others a generic one.
                        switch (BallyhooExceptionDB.lookupEnum(event.getResult().getSmsInviteStatus())) {
                            case INVALID_E164_NUMBER:
                            case INVALID_MOBILE_NUMBER:
                                showFailure(R.string.send_sms_invite_error_not_mobile_number, event.getResult().getPhoneNumber());
                                break;
                            default:
                                showFailure(R.string.help_space_invitation_send_specific_error, event.getResult().getPhoneNumber());
                                break;
                        }
                        finish = false;
                        break;
                }
            }
            {
                switch (event.getResult().getEmailInviteStatus()) {
                    case 0:
                        showSuccess(event.getResult().getEmail());
                        // A sent email closes the screen only if the SMS part did not fail.
                        if (finish) finish();
                        break;

                    case 1:
                        if (finish) finish();
                        break;

                    default:
                        showFailure(R.string.help_space_invitation_send_specific_error, event.getResult().getEmail());
                        // An email failure shows its toast and finishes regardless of the SMS
                        // outcome.
                        finish();
                        break;
                }
            }

        } else if (BallyhooExceptionDB.COOLDOWN.getCode() == event.getErrorCode()) {
            showFailure(R.string.resend_invite_cooldown, null);
        } else {
            // Other failed sends name the destination the event reports as current.
            showFailure(R.string.help_space_invitation_send_specific_error, event.getCurrentInviteDestination());
        }
    }

    @Subscribe
    public void onCallFinished(CallFinishedEvent event) {
        // Closes the invite screen as soon as a call-finished event arrives.
        finish();
    }

    private void showSuccess(String email) {
        Toast.makeText(this, getString(R.string.help_space_invitation_sent_successfully, email), Toast.LENGTH_LONG).show();
    }

    private void showFailure(int txtId, String destination) {
        Toast.makeText(this, getString(txtId, destination), Toast.LENGTH_LONG).show();
    }

    /**
     * Show the network error bar.
     *
     * @param show {@code true}  to set visible, {@code false} to set gone
     */
    private void showNetworkStatusBar(boolean show) {
        // Does nothing while the bar reference is null, for example if the layout has no view with
        // that id.
        if (show && mNetworkConnectionBar != null) {
            mNetworkConnectionBar.show();
        } else if (!show && mNetworkConnectionBar != null) {
            mNetworkConnectionBar.hide();

        }
    }

    //endregion

    public static Intent createIntent(Context context){
        // Light theme and not from a call, so the invite tab depends on the user's license rather
        // than in-call link capability.
        return createIntent(context, false, false);
    }

    public static Intent createIntent(Context context, boolean darkTheme, boolean fromCall){
        Intent intent = new Intent(context, SendInviteToCallActivity.class);
        intent.putExtra(ARG_DARK_THEME, darkTheme);
        intent.putExtra(ARG_FROM_CALL, fromCall);
        return intent;
    }
}
