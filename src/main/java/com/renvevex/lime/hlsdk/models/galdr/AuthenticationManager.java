/*
 * Signs the user in and tracks the login state. Each login route (password, anonymous token,
 * appliance registration, OAuth tokens, refresh token, instant-user token) starts a request on the
 * client's Galdr connection and chains shared steps onto the returned Deferred. Except for the
 * anonymous route, those steps go through finishAuthCallback: it stores the token pair on the
 * login user, loads user info and workspaces, switches workspace, sets AUTHENTICATED and runs
 * checkDisclaimer. checkDisclaimer either posts DisclaimerRequiredEvent or calls
 * onDisclaimerAccept to reach PASSED_DISCLAIMER_CHECK. Status changes during login go through
 * setAuthenticationStatus, which posts an AuthenticationEvent; workspace queries are passed to a
 * WorkspaceManager built on the same client.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.exceptions.NoWorkspacesException;
import com.renvevex.lime.hlsdk.client.events.LogoutEvent;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.galdr.events.AuthenticationEvent;
import com.renvevex.lime.hlsdk.models.galdr.events.DisclaimerRequiredEvent;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

class AuthenticationManager implements IAuthenticationManager {

    HLGaldrClient hlGaldrClient;
    WorkspaceManager workspaceManager;
    /**
     * Starts as NOT_AUTHENTICATED; isAuthenticated and isPassedDisclaimerCheck read it together
     * with the token and connection state.
     */
    private AuthenticationStatus authenticationStatus = AuthenticationStatus.NOT_AUTHENTICATED;

    public WorkspaceManager getWorkspaceManager() {
        return workspaceManager;
    }

    AuthenticationManager(HLGaldrClient hlGaldrClient) {
        this.hlGaldrClient = hlGaldrClient;
        this.workspaceManager = new WorkspaceManager(hlGaldrClient);
    }

    /**
     * Writes the field directly, so unlike setAuthenticationStatus it takes no lock and posts no
     * AuthenticationEvent.
     */
    void shutDown() {
        authenticationStatus = AuthenticationStatus.NOT_AUTHENTICATED;
    }

    /**
     * Moves to PASSED_DISCLAIMER_CHECK only from AUTHENTICATING or AUTHENTICATED. From
     * NOT_AUTHENTICATED or PASSED_DISCLAIMER_CHECK it returns a block that resolves true and
     * changes nothing. For example, a second call after a successful first one sees
     * PASSED_DISCLAIMER_CHECK and takes this early return.
     */
    Deferred onDisclaimerAccept(boolean isAnonymous) {
        if (authenticationStatus != AuthenticationStatus.AUTHENTICATING && authenticationStatus != AuthenticationStatus.AUTHENTICATED) {
            return hlGaldrClient.runBlock(new BasicBlock() {
                @Override
                public Object run() throws Exception {
                    return true;
                }
            });
        }
        setAuthenticationStatus(AuthenticationStatus.PASSED_DISCLAIMER_CHECK);

        workspaceManager.clearDeclinedDisclaimers();

        // Now refresh the current user's information.
        if (!isAnonymous) {
            // Non-anonymous users get their data reloaded through refreshUser; anonymous users
            // just get a block that resolves true.
            return hlGaldrClient.refreshUser(hlGaldrClient.mCurrentUser);
        }
        return hlGaldrClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return true;
            }
        });
    }

    @Override
    public boolean isAuthenticated() {
        // All three conditions must hold, and either post-login status counts. Example: a
        // non-empty token, a live connection and AUTHENTICATED give true; the same with
        // AUTHENTICATING gives false. isPassedDisclaimerCheck below accepts only
        // PASSED_DISCLAIMER_CHECK.
        return !TextUtils.isEmpty(hlGaldrClient.getCurrentUser().getAuthToken())
                && hlGaldrClient.isConnected()
                && (authenticationStatus == AuthenticationStatus.PASSED_DISCLAIMER_CHECK
                || authenticationStatus == AuthenticationStatus.AUTHENTICATED);
    }

    @Override
    public boolean isPassedDisclaimerCheck() {
        return !TextUtils.isEmpty(hlGaldrClient.getCurrentUser().getAuthToken())
                && hlGaldrClient.isConnected()
                && authenticationStatus == AuthenticationStatus.PASSED_DISCLAIMER_CHECK;
    }

    @Override
    public synchronized void setAuthenticationStatus(AuthenticationStatus authenticationStatus) {
        // Each call posts the new status on the default EventBus, even when it equals the current
        // one.
        Timber.d("setAuthenticationStatus: %s", authenticationStatus);
        this.authenticationStatus = authenticationStatus;
        EventBus.getDefault().post(new AuthenticationEvent(authenticationStatus));
    }

    @Override
    public synchronized AuthenticationStatus getAuthenticationStatus() {
        return authenticationStatus;
    }

    @Override
    public Deferred anonymousAuthenticate(String anonymousToken) {
        Timber.d("andr-1893 anonymousAuthenticate");
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);
        // The success result is cast to String and becomes the current user. This route skips
        // finishAuthCallback, so it never calls getUserWorkspaces or sets AUTHENTICATED.
        // checkDisclaimer(true) can still reach PASSED_DISCLAIMER_CHECK, because the status is
        // AUTHENTICATING when onDisclaimerAccept runs.
        Deferred authD = hlGaldrClient.mGaldrClient.anonymousAuthenticate(Util.getDeviceId(hlGaldrClient.getContext()), anonymousToken);
        authD.addBlocks((o) -> {
            Timber.d("andr-1893 Authenticated anonymously.");
            hlGaldrClient.setCurrentUser(new HLUser((String) o));
            return checkDisclaimer(true);
        }, authenticateErrback);
        return authD;
    }

    /**
     * Logs in a user with username and password, then loads their info, workspaces and disclaimer state.
     *
     * @return the deferred of the login sequence.
     */
    @Override
    public Deferred authenticate(String username, String password) {
        Timber.d("ANDR-2483 authenticate");
        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);
        Deferred authD = hlGaldrClient.mGaldrClient.userAuthenticate(username, password, Util.getDeviceId(hlGaldrClient.getContext()));
        authD.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                // Records in shared preferences that this user holds exchanged tokens;
                // authenticateWithRefreshToken reads the flag to decide whether to call
                // exchangeToken. The result passes through unchanged, so finishAuthCallback still
                // receives the token pair.
                if (!SharedPrefsUtil.Companion.readSharedSetting(hlGaldrClient.getContext(),
                        "has_user_exchanged_token", false)) {
                    SharedPrefsUtil.Companion.saveSharedSetting(hlGaldrClient.getContext(),
                            "has_user_exchanged_token", true);
                }
                return o;
            }
        });
        // finishAuthCallback casts the result to Object[] holding {authToken, refreshToken}; a
        // failure anywhere before it goes to authenticateErrback.
        authD.addBlocks(finishAuthCallback(), authenticateErrback);
        return authD;
    }

    @Override
    public Deferred generateAppliancePin(String applianceId) {
        return hlGaldrClient.mGaldrClient.applianceGeneratePin(applianceId);
    }

    @Override
    public Deferred checkApplianceRegistration(final Context context, String applianceId) {
        Deferred authD = hlGaldrClient.mGaldrClient.applianceCheckRegistration(applianceId);
        authD.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                if (!SharedPrefsUtil.Companion.readSharedSetting(context,
                        "has_user_exchanged_token", false)) {
                    SharedPrefsUtil.Companion.saveSharedSetting(context,
                            "has_user_exchanged_token", true);
                }
                // Unlike the other routes, this one sets AUTHENTICATING only after the
                // registration check succeeds.
                setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);
                return o;
            }
        });
        authD.addBlocks(finishAuthCallback(), authenticateErrback);
        // The connection is registered only after the finishAuthCallback chain has produced its
        // result.
        authD.addCallback((o) -> {
            return hlGaldrClient.registerConnection();
        });
        return authD;
    }

    @Override
    public List<Workspace> getWorkspaces() {
        return workspaceManager.getWorkspaces();
    }

    @Override
    public boolean hasToChangeWorkspace(Context context) {
        return workspaceManager.getWorkspaceCallHandler().hasToChangeWorkspace(context);
    }

    @Override
    public String getPreferredWorkspaceName(Context context) {
        return workspaceManager.getPreferredWorkspaceName(context);
    }

    @Override
    public int getCurrentWorkspaceId() {
        return getWorkspaceManager().getCurrentWorkspaceId();
    }

    @Override
    public LiveData<Integer> getCurrentWorkspaceIdLiveData() {
        return getWorkspaceManager().currentWorkspaceIdLiveData;
    }

    @Override
    public Deferred switchToWorkspace(int workspaceId) {
        // After a successful switch (second argument true), checkDisclaimer(false) runs again, and
        // its result becomes the result of this chain.
        Deferred d = workspaceManager.switchWorkspace(workspaceId, true);
        d.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                return checkDisclaimer(false);
            }
        });
        return d;
    }

    @Override
    public Deferred switchToPreferredWorkspace() {
        return switchToWorkspace(workspaceManager.getPreferredWorkspaceId(hlGaldrClient.getContext()));
    }

    @Override
    public Deferred switchToInCallWorkspace() {
        // Unlike switchToWorkspace, this runs no disclaimer check after the switch.
        return workspaceManager.getWorkspaceCallHandler().setCorrectWorkspaceBeforeCall();
    }

    @Override
    public Deferred onSuccessfulOauthAuthentication(final String authToken, final String refreshToken) {
        Timber.d("onSuccessfulOauthAuthentication");
        // The tokens are already known, so setLoginUser runs right away, before the chain.
        // runBlock then wraps the same pair, so finishAuthCallback calls setLoginUser again with
        // identical values. This route never sets AUTHENTICATING itself and attaches no
        // authenticateErrback.
        if (!SharedPrefsUtil.Companion.readSharedSetting(hlGaldrClient.getContext(),
                "has_user_exchanged_token", false)) {
            SharedPrefsUtil.Companion.saveSharedSetting(hlGaldrClient.getContext(),
                    "has_user_exchanged_token", true);
        }
        setLoginUser(new Object[]{authToken, refreshToken});
        Deferred authD = hlGaldrClient.runBlock(new BasicBlock() {
            @Override
            public Object run() throws Exception {
                return new Object[]{authToken, refreshToken};
            }
        });
        authD.addCallback(finishAuthCallback());
        authD.addCallback((o) -> {
            return hlGaldrClient.registerConnection();
        });
        return authD;
    }

    @Override
    public Deferred refreshUserToken(String clientId, String refreshToken) {
        Timber.d("andr-1893 refreshUserToken");
        Deferred d = hlGaldrClient.mGaldrClient.userRefreshToken(clientId, refreshToken);
        // Only a refresh-impossible error posts LogoutEvent. The error is returned in every case,
        // so later errbacks still see the failure.
        d.addErrback((Throwable e) -> {
            if (BallyhooExceptionDB.isTokenRefreshImpossibleException(e)) {
                Timber.e(e, "andrsdk-1128 not possible to refresh token, so logout");
                EventBus.getDefault().post(new LogoutEvent());
            }
            return e;
        });
        return d;
    }

    @Override
    public Deferred authenticateWithRefreshToken(String refreshToken) {

        Timber.d("ANDR-2483 refreshUserToken");

        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        // The client id is passed as an empty string here, while RetryErrback passes the user's
        // auth token in that position.
        Deferred authD = refreshUserToken("", refreshToken);

        // Exchange the refreshed tokens if that hasn't been done yet.
        if (!SharedPrefsUtil.Companion.readSharedSetting(hlGaldrClient.getContext(),
                "has_user_exchanged_token", false)) {
            authD.addCallback(new Callback<Object>() {
                @Override
                public Object cb(Object o) throws Exception {
                    Object[] result = (Object[]) o;
                    return exchangeToken((String) result[0], (String) result[1]);
                }
            });
        }

        authD.addBlocks(finishAuthCallback(), authenticateErrback);

        authD.addCallback((o) -> {
            return hlGaldrClient.registerConnection();
        });
        return authD;
    }

    @Override
    public Deferred authenticateInstantUser(String token) {

        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATING);

        // Uses the same finish chain and connection registration as the refresh-token route, but
        // with the device id and the instant-user token.
        Deferred authD = hlGaldrClient.mGaldrClient.instantUserAuthenticate(Util.getDeviceId(hlGaldrClient.getContext()), token);

        authD.addBlocks(finishAuthCallback(), authenticateErrback);

        authD.addCallback((o) -> {
            return hlGaldrClient.registerConnection();
        });
        return authD;
    }

    @Override
    public Deferred exchangeToken(String refreshToken, String password) {

        Timber.d("andrsdk-522 exchange token");
        Deferred authD = hlGaldrClient.mGaldrClient.userExchangeToken(refreshToken, password);
        authD.addBlocks((o) -> {
            // On success the exchanged flag is stored as true unconditionally; a failure resets
            // the login state through authenticateErrback.
            SharedPrefsUtil.Companion.saveSharedSetting(hlGaldrClient.getContext(), "has_user_exchanged_token", true);
            return o;
        }, authenticateErrback);
        return authD;
    }

    /**
     * Shared failure handler for the login routes. It sets NOT_AUTHENTICATED, replaces the current
     * user with NULL_USER and returns the error so the caller's chain still fails.
     */
    private Errback authenticateErrback = new Errback() {
        @Override
        public Object eb(Throwable e) throws Exception {
            Timber.e(e, "error authenticating");
            setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
            hlGaldrClient.setCurrentUser(HLUser.NULL_USER);
            return e;
        }
    };

    /**
     * Builds a fresh callback on each call. The incoming result must be an Object[] with the auth
     * token at index 0 and the refresh token at index 1.
     */
    private Callback<Object> finishAuthCallback() {
        return new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                Timber.d("ANDR-2483 Authenticated. Getting info");
                setLoginUser((Object[]) o);
                // Loads the login user's info first; its result is then replaced by the workspace
                // list, which the next callback receives as List<Workspace>.
                Deferred loginUserD = hlGaldrClient.updateUserInfo(hlGaldrClient.loginUser);
                loginUserD.addCallback(new Callback<Object>() {
                    @Override
                    public Object cb(Object r) throws Exception {
                        return hlGaldrClient.getUserWorkspaces();
                    }
                });
                loginUserD.addCallback(new Callback<List<Workspace>>() {
                    @Override
                    public Object cb(List<Workspace> workspaces) throws Exception {
                        // An empty list aborts the login with NoWorkspacesException. Otherwise the
                        // preferred id from the app context picks the workspace to switch to.
                        if (workspaces.size() == 0) {
                            throw new NoWorkspacesException("User must belong to at least 1 workspace to login.");

                        }
                        int workspaceId = workspaceManager.getPreferredWorkspaceId(hlGaldrClient.getContext());
                        return workspaceManager.setWorkspacesAndSwitch(workspaces, workspaceId);
                    }
                });

                // Mark as authenticated, then check whether disclaimers still need to be accepted.
                loginUserD.addCallback(new Callback<Object>() {
                    @Override
                    public Object cb(Object o) throws Exception {
                        // AUTHENTICATED must be set before checkDisclaimer; otherwise
                        // onDisclaimerAccept's guard would keep the status from moving to
                        // PASSED_DISCLAIMER_CHECK.
                        setAuthenticationStatus(AuthenticationStatus.AUTHENTICATED);
                        return checkDisclaimer(false);
                    }
                });
                return loginUserD;
            }
        };
    }

    /**
     * Updates the current user's info, permissions and enterprises, then posts a
     * {@link DisclaimerRequiredEvent} if the user needs to accept a disclaimer, or
     * accepts the disclaimer state otherwise.
     *
     * @return the deferred of the check.
     */
    @Override
    public Deferred checkDisclaimer(boolean isAnonymous) {
        // Starts from the current user, which is not always the login user used in
        // finishAuthCallback; the anonymous route sets only the current user.
        final Deferred authD = hlGaldrClient.updateUserInfo(hlGaldrClient.getCurrentUser());
        authD.addCallback(o -> {
            // Anonymous users skip the permission and enterprise updates; a plain true lets the
            // chain go on.
            if (!hlGaldrClient.mCurrentUser.isAnonymous()) {
                return hlGaldrClient.updateUserPermissions();
            }
            return true;
        });
        authD.addCallback(o -> {
            if (!hlGaldrClient.mCurrentUser.isAnonymous()) {
                return hlGaldrClient.updateUserEnterprises();
            }
            return true;
        });
        authD.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                // Replaces the chain's result with the Boolean that the final callback reads.
                return hlGaldrClient.getCurrentUser().needsToAcceptDisclaimer();
            }
        });
        authD.addErrback(new Errback() {
            @Override
            public Object eb(Throwable e) throws Exception {
                Timber.e(e, "error getting basic user info");
                // Logs the error and rethrows it, so the failure continues down the chain.
                throw (Exception) e;
            }
        });
        // Check if any disclaimers need to be accepted.
        authD.addCallback(new Callback<Boolean>() {
            @Override
            public Object cb(Boolean needsToAccept) throws Exception {
                // If true, only the event is posted and the status stays unchanged until the
                // disclaimer is accepted elsewhere. Otherwise onDisclaimerAccept runs; this
                // callback resolves to true in both branches.
                if (needsToAccept) {
                    EventBus.getDefault().post(new DisclaimerRequiredEvent());
                } else {
                    onDisclaimerAccept(isAnonymous);
                }
                return true;
            }
        });
        return authD;
    }

    @Override
    public void onDisclaimerDeclined() {
        workspaceManager.onDisclaimerDeclined();
    }

    @Override
    public void clearDeclinedDisclaimers() {
        workspaceManager.clearDeclinedDisclaimers();
    }

    /**
     * NULL_USER is compared by reference. When no login user exists, a new HLUser is built from
     * result[0] (auth token) and result[1] (refresh token); otherwise both tokens are updated on
     * the existing object.
     */
    private void setLoginUser(Object[] result) {
        if (hlGaldrClient.loginUser == HLUser.NULL_USER) {
            hlGaldrClient.setLoginUser(new HLUser((String) result[0], (String) result[1]));
        } else {
            hlGaldrClient.loginUser.setAuthToken((String) result[0]);
            hlGaldrClient.loginUser.setRefreshToken((String) result[1]);
        }
    }
}
