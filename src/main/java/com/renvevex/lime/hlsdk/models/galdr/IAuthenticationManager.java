package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.util.List;

/**
 * Login, token and workspace operations. Each network step returns a Deferred that the caller
 * chains on.
 */
public interface IAuthenticationManager {

    boolean isAuthenticated();
    /**
     * True only after the disclaimer step. AUTHENTICATED alone returns false.
     */
    boolean isPassedDisclaimerCheck();
    void setAuthenticationStatus(AuthenticationStatus authenticationStatus);
    AuthenticationStatus getAuthenticationStatus();

    Deferred anonymousAuthenticate(String anonymousToken);

    /**
     * @param username username
     * @param password password
     * @return the deferred
     */
    Deferred authenticate(String username, String password);
    Deferred generateAppliancePin(String applianceId);
    Deferred checkApplianceRegistration(final Context context, String applianceId);

    List<Workspace> getWorkspaces();
    boolean hasToChangeWorkspace(Context c);
    String getPreferredWorkspaceName(Context context);
    int getCurrentWorkspaceId();
    LiveData<Integer> getCurrentWorkspaceIdLiveData();
    Deferred switchToWorkspace(int workspaceId);
    Deferred switchToPreferredWorkspace();
    Deferred switchToInCallWorkspace();

    /** Sets the user, and logs in. */
    Deferred onSuccessfulOauthAuthentication(final String authToken, final String refreshToken);

    /**
     * On a refresh that can never succeed, a LogoutEvent is posted before the error goes on.
     */
    Deferred refreshUserToken(String identifier, String refreshToken);

    /** Tries to refresh token, and logs user in. */
    Deferred authenticateWithRefreshToken(String refreshToken);

    Deferred authenticateInstantUser(String token);

    /**
     * On success, the token exchange is stored as done, so later refresh-token logins skip it.
     */
    Deferred exchangeToken(String refreshToken, String password);

    /**
     * @param isAnonymous whether we're trying to check the disclaimer status for anon.
     * @return the deferred.
     */
    Deferred checkDisclaimer(boolean isAnonymous);
    void onDisclaimerDeclined();
    void clearDeclinedDisclaimers();
}
