/*
 * Hosts the login screens in the welcome_view container and keeps one fragment there at a time
 * under a fixed tag, so callbacks can find it. On creation or on a new intent it may log the user
 * out, pass an OAuth redirect to the welcome fragment, or hand off to a running video call.
 * Authentication and refresh callbacks inherited from ClientActivity update progress and the
 * password policy on that fragment. On success, proceedLogin starts the next screen in a fresh
 * task and finishes this one; that screen comes from EXTRA_INTENT only when it resolves inside
 * this package.
 */
package com.renvevex.lime.controllers.welcome;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.renvevex.lime.R;
import com.renvevex.lime.controllers.AppMainScreen;
import com.renvevex.lime.controllers.ClientActivity;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;
import com.renvevex.lime.misc.ModulesAuthFlowManager;
import com.renvevex.lime.models.HLAuthenticationHelper;

import java.util.Objects;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class WelcomeActivity extends ClientActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * The welcome fragment and the PIN fragment both use this tag, so every lookup checks the type
     * with instanceof before casting.
     */
    private final String HL_WELCOME_FRAGMENT_TAG = "hl_welcome_fragment_tag";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity_layout);
        Fragment hlWelcomeFragment = getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG);
        // After recreation the fragment manager restores the tagged fragment, and adding one only
        // when it is absent keeps a second copy from being stacked.
        if (hlWelcomeFragment == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.welcome_view, new HLWelcomeFragment(), HL_WELCOME_FRAGMENT_TAG)
                    .commit();
        }

        if (getIntent() != null && getIntent().hasExtra("doLogout")) {
            // Only an extra that is present and true triggers logout; doLogout=false does nothing.
            if (getIntent().getBooleanExtra("doLogout", false)) {
                ModulesAuthFlowManager.INSTANCE.userLogout();
            }
        }

        // Runs after the fragment is set up; if a call is active, the activity finishes right
        // away.
        checkForActiveCall();
    }

    /**
     * Changes current fragment to provided one
     *
     * @param fragment to be displayed
     */
    private void changeFragment(Fragment fragment) {
        // The replace removes the previous fragment, so the tag lookup finds only the newest one,
        // and with no back stack entry the back key cannot return to the old fragment.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.welcome_view, fragment, HL_WELCOME_FRAGMENT_TAG)
                .commit();
    }

    /**
     * Switches current fragment to {@link HLWelcomeFragment}
     */
    public void switchToHLWelcomeFragment() {
        changeFragment(new HLWelcomeFragment());
    }

    /**
     * Switches current fragment to {@link RegisterDeviceByPinFragment}
     */
    public void switchToRegisterDeviceByPinFragment() {
        changeFragment(new RegisterDeviceByPinFragment());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent means later getIntent calls, including getNextIntent, read its
        // extras rather than those of the launching intent.
        setIntent(intent);
        // The logout flag wins, so any OAuth data in the same intent is ignored.
        if (intent.getBooleanExtra("doLogout", false)) {
            ModulesAuthFlowManager.INSTANCE.userLogout();
        } else {
            handleNewOauthIntent(intent);
        }
    }

    /**
     * Handles a new intent sent to this activity
     *
     * @param intent the new intent
     */
    private void handleNewOauthIntent(Intent intent) {
        // Only a URI with the expected scheme and a host equal to the oauth_sign_in string counts
        // as a redirect; any other intent falls back to the active-call check.
        if (intent.getData() != null &&
                TextUtils.equals(intent.getData().getScheme(), "net.torvator.aristocrat") &&
                TextUtils.equals(intent.getData().getHost(), getString(R.string.oauth_sign_in))) {

            try {
                // requireNonNull turns a missing fragment into the NullPointerException caught
                // below, so the redirect is only logged and dropped.
                HLWelcomeFragment hlWelcomeFragment = (HLWelcomeFragment) Objects.requireNonNull(getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG));
                hlWelcomeFragment.decodeOauthReturn(intent.getData());
            } catch (NullPointerException e) {
                Timber.e(e , "couldn't find our fragment");
            }
        } else {
            checkForActiveCall();
        }
    }

    /**
     * Checks if there is any active call and if so returns to it
     */
    private void checkForActiveCall() {
        // A call that is not finished means one is ongoing; finishing keeps the welcome screen
        // from staying behind the call.
        if (!HLGssVideoManager.INSTANCE.isCallFinished()) {
            Timber.d("Currently in a call -> return to it");
            HLClient.INSTANCE.returnToActiveCall();
            finish();
        }
    }


    //region Activity Events
    @Override
    public void onResume() {
        super.onResume();

        // Started on every resume, before the PIN check.
        HLAuthenticationHelper.INSTANCE.startHLFullClient();

        // "{}" is the default when no PIN is stored, and any other value replaces the current
        // fragment with the PIN fragment on every resume.
        String pinEntered = SharedPrefsUtil.Companion.readSharedSetting(getApplicationContext(),
                                                                        "sp_pin_value", "{}");

        if (!pinEntered.equals("{}")) {
            switchToRegisterDeviceByPinFragment();
        }
    }


    @Override
    protected void onRefreshFailed(int httpStatusCode) {
        // Clears all shared settings, including the stored PIN, so the next resume stays on the
        // welcome fragment.
        SharedPrefsUtil.Companion.clearSharedPrefs(this);

        EventBus.getDefault().post(new LogoutEvent(true));
        alertDialog(R.string.ALERT_ERROR_HEADING, httpStatusCode, "authentication_failed");
    }


    @Override
    public void onUserRefreshed(RefreshUserEvent event) {
        // While a disclaimer is pending, nothing happens here, and any progress indicator is left
        // as it is.
        if (!hlClient.needsToAcceptDisclaimer()) {
            if (event.isSuccess()) {
                proceedLogin();
            } else {
                // On failure, the progress indicator is hidden only when the welcome fragment is
                // the one showing.
                Fragment hlWelcomeFragment = getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG);
                if (hlWelcomeFragment instanceof HLWelcomeFragment) {
                    ((HLWelcomeFragment) hlWelcomeFragment).showProgress(false);
                }
            }
        }
    }

    @Override
    public void onHLConnectionStatusChanged(HLConnectionStatus status) {
        if(status == HLConnectionStatus.CONNECTED) {

            HLClient.INSTANCE.getPasswordPolicy().done(hlPasswordPolicy -> {
                // The fragment is looked up when the policy arrives rather than earlier, because
                // it may have been replaced while the request was pending.
                final Fragment fragment = getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG);
                if (fragment instanceof HLWelcomeFragment) {
                    ((HLWelcomeFragment) fragment).onUserPasswordPolicyRetrieved(hlPasswordPolicy);
                }

            });
        }
    }

    @Override
    public void onAuthenticationSuccess(HLAuthenticatedUser authenticatedUser) {
        super.onAuthenticationSuccess(authenticatedUser);

        // remove any old info
        SharedPrefsUtil.Companion.wipeSharedSetting(this, "pref_username");
        SharedPrefsUtil.Companion.wipeSharedSetting(this, "pref_password");

        // Same disclaimer gate as in onUserRefreshed; when a disclaimer is pending, login does not
        // continue from here.
        if (!hlClient.needsToAcceptDisclaimer()) {
            proceedLogin();
        }
    }

    /**
     * Continues login dance
     */
    private void proceedLogin() {
        Intent intent = getNextIntent();
        // These flags clear the whole task, so back cannot return to the login screens.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Get intent for next screen
     *
     * @return Intent of next screen
     */
    private Intent getNextIntent() {
        // With no extra, or one that resolves to another package, the result is the main screen;
        // an extra that resolves inside this package is returned pinned to that activity.
        Intent tmpIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        if (tmpIntent != null && !isOwnActivityIntent(tmpIntent)) {
            tmpIntent = null;
        }
        if(tmpIntent == null){
            tmpIntent = new Intent(this, AppMainScreen.class);
        }

        return tmpIntent;
    }

    /**
     * Checks whether the given intent resolves to an activity of this application
     *
     * @param intent the intent to check
     * @return true if the intent targets an activity of this application
     */
    private boolean isOwnActivityIntent(Intent intent) {
        // The selector is cleared before resolving so resolution uses the intent's own fields;
        // note that this changes the caller's intent object.
        intent.setSelector(null);
        ComponentName component = intent.resolveActivity(getPackageManager());
        if (component == null || !getPackageName().equals(component.getPackageName())) {
            return false;
        }
        // Pins the resolved component so the launch goes to the activity that was checked and is
        // not resolved again.
        intent.setComponent(component);
        return true;
    }

    @Override
    public void onAuthenticationFailed(Throwable errorBody) {
        // The progress indicator is hidden first, and then the error goes to the inherited
        // handleAuthFailedError.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(HL_WELCOME_FRAGMENT_TAG);
        if (fragment instanceof HLWelcomeFragment) {
            ((HLWelcomeFragment) fragment).showProgress(false);
        }
        handleAuthFailedError(errorBody);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //endregion Activity Events
}
