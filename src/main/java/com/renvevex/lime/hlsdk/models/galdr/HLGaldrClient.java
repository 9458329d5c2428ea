/*
 * Keeps the app's connection to the Galdr server, the signed-in user objects and a queue of
 * diagnostic events, and acts as the delegate for the server's push callbacks. The
 * GaldrClientInterface is a NullClient until startUp builds a real GaldrClient, and shutdown puts
 * the NullClient back. Most public methods read an auth token from mCurrentUser or loginUser and
 * run the matching mGaldrClient call inside SafeGaldrCallable. Their result blocks then copy the
 * answer into the user object, cache it and post an EventBus event. Session and call work is
 * forwarded to SessionCalls, and call state to HLGaldrClientStateManager. Diagnostic analytics and
 * log uploads go onto a bounded deque, which a single scheduled thread drains while a user with a
 * token is signed in.
 */
package com.renvevex.lime.hlsdk.models.galdr;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.common.util.CollectionUtils;
import com.renvevex.libballyhooj.client.GaldrClient;
import com.renvevex.libballyhooj.client.GaldrClientDelegate;
import com.renvevex.libballyhooj.client.GaldrClientInterface;
import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.lime.hlsdk.Constants;
import com.renvevex.lime.hlsdk.client.HLClient;
import com.renvevex.lime.hlsdk.client.events.AccountInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.AvatarChangedEvent;
import com.renvevex.lime.hlsdk.client.events.CallableInfoChangedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestAddedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestRemovedEvent;
import com.renvevex.lime.hlsdk.client.events.ContactRequestsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.EnterpriseContactRefreshEvent;
import com.renvevex.lime.hlsdk.client.events.FriendInvitedEvent;
import com.renvevex.lime.hlsdk.client.events.LocationChangedEvent;
import com.renvevex.lime.hlsdk.client.events.NamedChangedEvent;
import com.renvevex.lime.hlsdk.client.events.OnEnterpriseUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshFinishedEvent;
import com.renvevex.lime.hlsdk.client.events.OnGlobalRefreshStartedEvent;
import com.renvevex.lime.hlsdk.client.events.OneTimeUseLinkInviteResultEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordChangedEvent;
import com.renvevex.lime.hlsdk.client.events.PasswordPolicyRetrievedEvent;
import com.renvevex.lime.hlsdk.client.events.PersonalContactsUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.PhoneChangedEvent;
import com.renvevex.lime.hlsdk.client.events.RecentCallsRefreshedEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshEnterpriseEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserHelpSpaceUrlEvent;
import com.renvevex.lime.hlsdk.client.events.RefreshUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.TitleChangedEvent;
import com.renvevex.lime.hlsdk.client.events.UpdateUserInfoEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxMessageUpdatedEvent;
import com.renvevex.lime.hlsdk.client.events.WorkboxUpdatedEvent;
import com.renvevex.lime.hlsdk.client.model.HLAuthenticatedUser;
import com.renvevex.lime.hlsdk.client.model.HLConnectionStatus;
import com.renvevex.lime.hlsdk.client.model.LogLevel;
import com.renvevex.lime.hlsdk.client.model.NoAnswerReason;
import com.renvevex.lime.hlsdk.misc.Foreground;
import com.renvevex.lime.hlsdk.misc.LogUtil;
import com.renvevex.lime.hlsdk.misc.SharedPrefsUtil;
import com.renvevex.lime.hlsdk.misc.Util;
import com.renvevex.lime.hlsdk.misc.theme.ThemeManager;
import com.renvevex.lime.hlsdk.models.Direction;
import com.renvevex.lime.hlsdk.models.HLPermissions;
import com.renvevex.lime.hlsdk.models.HLUser;
import com.renvevex.lime.hlsdk.models.UserInterface;
import com.renvevex.lime.hlsdk.models.galdr.events.UserPermissionsUpdatedEvent;
import com.renvevex.lime.hlsdk.models.galdr.state.CallIntent;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientState;
import com.renvevex.lime.hlsdk.models.galdr.state.HLGaldrClientStateManager;
import com.renvevex.lime.hlsdk.models.galdr.state.HLVideoEntryInfo;
import com.renvevex.lime.hlsdk.models.gss.HLGssVideoManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import java8.util.Optional;

import org.greenrobot.eventbus.EventBus;
import org.jdeferred2.impl.DeferredObject;

import timber.log.Timber;

public class HLGaldrClient implements GaldrClientDelegate, CallLogSender {

    /**
     * Maps the device locale's language to a value in Constants.VALID_LANGUAGES, using only the
     * first two characters as the key. When that code is not a key, the entry for "en" is used
     * instead. The value is sent to the server only when it differs from the account's current
     * language. Example: a locale language of "xx" is not a key, so the "en" entry is compared
     * with account.getLanguage(). A language string shorter than two characters skips the whole
     * method. Nothing waits on the update: its callback passes the result through unchanged.
     */
    public void checkAndSaveLanguage(Account account) {
        String language = Locale.getDefault().getLanguage();
        if (language.length() >= 2) {
            String languageSub2 = "";

            if (!Constants.VALID_LANGUAGES.containsKey(language.substring(0,2))) {
                languageSub2 = Constants.VALID_LANGUAGES.get("en");
            } else {
                languageSub2 = Constants.VALID_LANGUAGES.get(language.substring(0,2));
            }


            if (!account.getLanguage().equals(languageSub2)) {
                // setUserLanguage sends loginUser's token, not mCurrentUser's.
                setUserLanguage(languageSub2).addCallback(new Callback() {
                    @Override
                    public Object cb(Object o) {
                        return o;
                    }
                });
            }
        }
    }

    /**
     * Drains diagnosticEvents on the diagnostic pool's single thread. Each poll waits up to one
     * minute. A null result, meaning nothing was queued within that minute, ends the loop. The
     * task then reschedules itself five seconds later while the pool is still running, so draining
     * continues until shutdownDiagnosticPoolThread shuts the pool down.
     */
    private final class SendDiagnosticsRunnable implements Runnable {
        @Override
        public void run() {
            try {
                DiagnosticEvent e;
                while ((e = HLGaldrClient.this.diagnosticEvents.poll(1, TimeUnit.MINUTES)) != null) {
                    // Events are sent only while the current user has a non-empty auth token and a
                    // client exists. Otherwise the else branch puts the event back and stops this
                    // pass.
                    if (!TextUtils.isEmpty(HLGaldrClient.this.mCurrentUser.getAuthToken()) && HLGaldrClient.this.mGaldrClient != null) {
                        // An event queued while another user id was current is discarded here and
                        // never sent with this user's token.
                        if (!Util.userIdsAreEqual(e.userId, HLGaldrClient.this.mCurrentUser.getId())) {
                            continue;
                        }

                        // Each of the two DiagnosticEvent constructors fills only one kind of
                        // payload. A parameter map means analytics. An upload event whose uploadId
                        // or file is null matches neither branch and is dropped.
                        if (e.parameters != null) {
                            HLGaldrClient.this._sendDiagnosticAnalytics(e.parameters);
                        } else if (e.file != null && e.uploadId != null) {
                            HLGaldrClient.this._sendDiagnosticUploadLogFile(e.uploadId, e.file);
                        }

                    } else {
                        // No signed-in user yet: put the event back and retry later
                        try {
                            // addFirst puts the event back at the head, so it keeps its place in
                            // the queue. If another producer has filled the deque to 128 entries
                            // in the meantime, addFirst throws IllegalStateException and this
                            // event is lost. The break ends this pass and leaves the retry to the
                            // five-second reschedule below.
                            HLGaldrClient.this.diagnosticEvents.addFirst(e);
                        } catch (IllegalStateException ex) {
                            // Do nothing, we'll lose at least one entry
                        }
                        break;
                    }
                }
            } catch (InterruptedException e) {
                // Do nothing
            }

            // A shut-down executor rejects new tasks, so the isShutdown check guards the schedule
            // call. After logout or shutdown the field is null or shut down, and draining stops
            // until startUp creates a new pool.
            if (HLGaldrClient.this.diagnosticThreadPool != null && !HLGaldrClient.this.diagnosticThreadPool.isShutdown()) {
                HLGaldrClient.this.diagnosticThreadPool.schedule(this, 5, TimeUnit.SECONDS);
            }

        }
    }

    /**
     * One queued diagnostic item, tagged with the user id that was current when it was queued;
     * SendDiagnosticsRunnable drops the item if a different user is current by send time. It holds
     * either an analytics parameter map or an upload id with log file bytes, and the fields it
     * does not use are null.
     */
    private static final class DiagnosticEvent {

        private final Serializable userId;
        private final Map<String, Object> parameters;
        private final byte[] file;
        private final String uploadId;

        /**
         * Analytics form: parameters set, upload id and file null.
         */
        private DiagnosticEvent(final Serializable _userId, final Map<String, Object> _parameters) {
            this.userId = _userId;
            this.parameters = _parameters;
            this.uploadId = null;
            this.file = null;
        }

        /**
         * Log upload form: parameter map null, upload id and file bytes set.
         */
        private DiagnosticEvent(final Serializable _userId, final String _uploadId, final byte[] _file) {
            this.userId = _userId;
            this.parameters = null;
            this.file = _file;
            this.uploadId = _uploadId;
        }
    }

    /**
     * Values kept in mConnectionStatus. setConnectionStatus acts only on NO_CONNECTION, CONNECTING
     * and CONNECTED, so GAINED_NETWORK and LOST_NETWORK never change the stored value.
     */
    public enum ConnectionStatus {
        CONNECTING,
        GAINED_NETWORK,
        LOST_NETWORK,
        NO_CONNECTION,
        CONNECTED
    }

    /**
     * Starts as the NullClient singleton. It is replaced by a real GaldrClient only in startUp,
     * and shutdown restores the NullClient. That NullClient state is the signal startUp checks
     * before building a new connection.
     */
    GaldrClientInterface mGaldrClient;
    /**
     * A weak reference does not keep the Context from being collected. getContext therefore
     * returns null once the Context is gone. The field stays unset until startUp or setContext
     * runs.
     */
    private WeakReference<Context> mContext;
    /**
     * Owns the call state: client state, call intent, the active call entry and the call timers.
     * Several setters below are synchronized on this client before they delegate to it.
     */
    private final HLGaldrClientStateManager hlGaldrClientStateManager;
    private ConnectionStatus mConnectionStatus;
    private Handler mCallTimeoutHandler;
    /**
     * Built with this client and calls back into it. Its isPassedDisclaimerCheck decides whether
     * most delegate callbacks below are handled or answered with false.
     */
    private final AuthenticationManager authenticationManager;
    /**
     * Holds the logic for every session call and session push forwarded from this class.
     */
    private final SessionCalls sessionCalls;
    /**
     * Local caches for the user and the permission set. restoreDataFromLocalCache creates them, so
     * they are null until startUp runs, and every cache writer checks for null first.
     */
    private HLUserLocalDataSource userLocalDataSource;
    private PermissionLocalDataSource permissionLocalDataSource;

    /**
     * Starts disconnected and signed out: a NullClient, NULL_USER for both user fields,
     * NO_CONNECTION, and a diagnostic deque bounded at 128 entries. A one-thread pool is created
     * here, but the drain task is only submitted in startUp. The client state is set before
     * authenticationManager and sessionCalls are built, and both of those receive this partly
     * constructed object.
     */
    public HLGaldrClient() {
        this.mGaldrClient = NullClient.getInstance();
        this.hlGaldrClientStateManager = new HLGaldrClientStateManager(this);
        this.mConnectionStatus = ConnectionStatus.NO_CONNECTION;
        this.mCurrentUser = HLUser.NULL_USER;
        this.loginUser = HLUser.NULL_USER;
        this.diagnosticEvents  = new LinkedBlockingDeque<>(128);
        this.diagnosticThreadPool = Executors.newScheduledThreadPool(1);
        this.foregroundRefreshListener = null;
        this._activeSessions = new MutableLiveData<>(null);
        this.joiningActiveSessionId = null;

        setClientState(HLGaldrClientState.States.NO_ACTIVE_SESSION.getState());
        authenticationManager = new AuthenticationManager(this);
        sessionCalls = new SessionCalls(this);
    }

    /**
     * Builds the real GaldrClient and registers this object as its delegate only while the client
     * is a NullClient, which is true on the first call and after shutdown. A repeated startUp
     * therefore keeps the existing connection and the first Context. After that it makes sure a
     * live diagnostic pool exists, submits a drain task, and restores cached user data.
     */
    public void startUp(final Context context, final String host, final int port, final String appKey) {
        if (this.mGaldrClient instanceof NullClient) {
            ConnectionConfiguration config = new ConnectionConfiguration(host, port, true, "401", "431", appKey);
            this.mGaldrClient = new GaldrClient(config);
            this.mGaldrClient.setDelegate(this);

            this.mContext = new WeakReference<>(context);
        }

        // logout and shutdown shut the pool down and set the field to null, so a new pool is made
        // here for the next session.
        if (this.diagnosticThreadPool == null || this.diagnosticThreadPool.isShutdown()) {
            this.diagnosticThreadPool = Executors.newScheduledThreadPool(1);
        }

        // Each startUp call submits one more drain task to the pool's single thread.
        diagnosticThreadPool.submit(new SendDiagnosticsRunnable());

        restoreDataFromLocalCache(context);
    }

    /**
     * Restores state saved by an earlier run without any network call. A cached user is adopted
     * only while no user is set. Cached permissions are applied only while HLPermissions is empty.
     * Data already in memory is therefore never overwritten by the cache. The three update events
     * are posted in every case.
     */
    private void restoreDataFromLocalCache(final Context context) {
        if (this.userLocalDataSource == null) {
            this.userLocalDataSource = new HLUserLocalDataSource(new WeakReference<>(context));
        }

        if (this.mCurrentUser == HLUser.NULL_USER) {
            final UserInterface cachedUser = this.userLocalDataSource.get();
            if (cachedUser != null) {
                this.mCurrentUser = cachedUser;
                // Adopting a cached user rebuilds the active-session list from that user's stored
                // recent sessions.
                invalidateRecentActiveSessions();
            }
        }

        if (this.permissionLocalDataSource == null) {
            this.permissionLocalDataSource = new PermissionLocalDataSource(new WeakReference<>(context));
        }

        if (HLPermissions.getPermissions().isEmpty()) {
            final Set<String> permissionList = this.permissionLocalDataSource.get();
            // An empty or missing cached set leaves HLPermissions empty until
            // updateUserPermissions fetches the set from the server.
            if (!CollectionUtils.isEmpty(permissionList)) {
                for (final String permission : permissionList) {
                    HLPermissions.enable(permission);
                }
            }
        }

        // Applies the stored preferred workspace through the workspace manager before the update
        // events below are posted.
        this.authenticationManager.workspaceManager.silentSetPreferredWorkspace(context);

        EventBus.getDefault().post(new UserPermissionsUpdatedEvent());
        EventBus.getDefault().post(new UpdateUserInfoEvent());
        EventBus.getDefault().post(new OnEnterpriseUpdatedEvent());
    }

    /**
     * Wipes both local caches. logout calls it so that restoreDataFromLocalCache finds no user
     * after sign-out. A null source means startUp never ran, and nothing is cleared for it.
     */
    private void clearCachedData() {
        if (this.permissionLocalDataSource != null) {
            this.permissionLocalDataSource.set(null);
        }

        if (this.userLocalDataSource != null) {
            this.userLocalDataSource.set(null);
        }
    }

    /**
     * Writes the whole current user object to the cache. It is called after successful changes
     * that should survive a restart: info, enterprises, avatar, name, phone and title.
     */
    private void saveCurrentUserInCache() {
        if (this.userLocalDataSource != null) {
            this.userLocalDataSource.set(mCurrentUser);
        }
    }

    public void setGaldrClientUserId(Serializable userId) {
        mGaldrClient.setUserId(userId);
    }

    public void setContext(Context context) {
        mContext = new WeakReference<>(context);
    }

    /**
     * Returns null once the Context has been collected. mContext must already be set by startUp or
     * setContext.
     */
    public Context getContext() {
        return mContext.get();
    }

    /**
     * Package-level access to the current client. Outside a startUp–shutdown window this is the
     * NullClient.
     */
    GaldrClientInterface getGaldrClient() {
        return mGaldrClient;
    }

    /**
     * Stops the connection and returns to the constructor's state. Diagnostics stop, and the
     * client goes back to NullClient, which lets a later startUp build a new one. The current user
     * becomes NULL_USER and the status NO_CONNECTION. loginUser and the local caches are left as
     * they are.
     */
    public void shutdown() {
        shutdownDiagnosticPoolThread();

        if (this.mGaldrClient != null) {
            this.mGaldrClient.stop();
            this.mGaldrClient = NullClient.getInstance();
        }

        this.mCurrentUser = HLUser.NULL_USER;
        this.mConnectionStatus = ConnectionStatus.NO_CONNECTION;
        this.authenticationManager.shutDown();
    }


    /**
     * The user whose data the app shows and whose token most calls send. It is NULL_USER when
     * signed out, and setCurrentUser maps a null argument to NULL_USER.
     */
    UserInterface mCurrentUser;
    /**
     * The user authenticated at sign-in. Its token is used for connection registration, push ids,
     * workspaces, language, password changes and runBlock.
     */
    UserInterface loginUser;
    /**
     * Bounded to 128 entries in the constructor. Producers append with addLast and the drain task
     * polls from the head.
     */
    private final LinkedBlockingDeque<DiagnosticEvent> diagnosticEvents;
    /**
     * The single-thread scheduler that runs SendDiagnosticsRunnable. It is null after
     * shutdownDiagnosticPoolThread until startUp creates a new one.
     */
    private ScheduledExecutorService diagnosticThreadPool;

    public HLGaldrClientState getClientState() {
        return hlGaldrClientStateManager.getClientState();
    }

    /**
     * synchronized on this client, like setCallIntent and the call timer starters, so these
     * updates to the state manager do not interleave with each other.
     */
    public synchronized void setClientState(HLGaldrClientState clientState) {
        this.hlGaldrClientStateManager.setClientState(clientState);
    }

    public synchronized void setCallIntent(CallIntent callIntent) {
        this.hlGaldrClientStateManager.setCallIntent(callIntent);
    }

    public IAuthenticationManager getAuthenticationManager() {
        return authenticationManager;
    }

    /**
     * Only CONNECTED counts as connected. CONNECTING, NO_CONNECTION and the two network states all
     * give false.
     */
    public boolean isConnected() {
        Timber.d("andr-2080 mConnectionStatus: %s", mConnectionStatus);
        return mConnectionStatus == ConnectionStatus.CONNECTED;
    }


    public boolean isConnecting() {
        return mConnectionStatus == ConnectionStatus.CONNECTING;
    }

    public boolean isInCall() {
        return HLGssVideoManager.INSTANCE.isInCall();
    }


    /**
     * Applies a status under a small transition rule. NO_CONNECTION first runs onLostConnection
     * and then stores the status. CONNECTING is stored only when the current status is
     * NO_CONNECTION. CONNECTED is always stored. GAINED_NETWORK and LOST_NETWORK fall to the
     * default branch and change nothing. Example: NO_CONNECTION, then CONNECTING, then CONNECTED
     * is stored step by step, but a CONNECTING report while CONNECTED leaves CONNECTED in place.
     */
    public synchronized void setConnectionStatus(final ConnectionStatus connectionStatus) {
        Timber.d("andr-2080 setConnectionStatus: %s", connectionStatus.toString());

        switch(connectionStatus) {
            case NO_CONNECTION:
                onLostConnection();
                this.mConnectionStatus = connectionStatus;
                break;
            case CONNECTING:
                if (this.mConnectionStatus == ConnectionStatus.NO_CONNECTION) {
                    this.mConnectionStatus = connectionStatus;
                }
                break;
            case CONNECTED:
                    this.mConnectionStatus = connectionStatus;
                break;
            default:
                break;
        }
    }



    /**
     * A lost connection drops the authentication status to NOT_AUTHENTICATED, but only after the
     * disclaimer check has passed. A user still in the sign-in flow keeps their status.
     */
    private void onLostConnection() {
        if (this.authenticationManager.isPassedDisclaimerCheck()) {
            Timber.d("onLostConnection");
            this.authenticationManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
        }
    }

    public UserInterface getCurrentUser() {
        return mCurrentUser;
    }

    /**
     * A null user signs out by storing NULL_USER. Otherwise the user's id, when known, is pushed
     * to the Galdr client, and the active-session list is rebuilt from the new user's sessions.
     */
    void setCurrentUser(UserInterface user) {
        if (user == null) {
            this.mCurrentUser = HLUser.NULL_USER;
        } else {
            this.mCurrentUser = user;

            if (user.getId() != null) {
                mGaldrClient.setUserId(user.getId());
            }

            invalidateRecentActiveSessions();
        }
    }

    public UserInterface getLoginUser() { return this.loginUser; }

    public void setLoginUser(final UserInterface user) {
        this.loginUser = user;
    }

    public HLVideoEntryInfo getActiveGaldrCallEntryInfo() {
        return this.hlGaldrClientStateManager.getActiveGaldrCallEntryInfo();
    }

    public void setActiveGaldrCallEntryInfo(final HLVideoEntryInfo videoEntryInfo) {
        this.hlGaldrClientStateManager.setActiveGaldrCallEntryInfo(videoEntryInfo);
    }

    /**
     * True when the session active in the state manager is the current user's help-space session,
     * whose id getUserHelpSpaceUrl stores.
     */
    public boolean isActiveSessionMyHelpSpace() {
        return hlGaldrClientStateManager.isGaldrSessionActiveSession(mCurrentUser.getHelpSpaceSessionId());
    }
    public boolean isGaldrSessionActiveSession(String galdrSessionId) {
        return hlGaldrClientStateManager.isGaldrSessionActiveSession(galdrSessionId);
    }

    public void onJoinActiveSession(HLVideoEntryInfo videoEntryInfo) {
        hlGaldrClientStateManager.onJoinActiveSession(videoEntryInfo);
    }

    /* Logout flows start */

    public Deferred logout() {
        // Permissions are cleared at once, before the server replies and whether or not a user was
        // signed in.
        HLPermissions.reset();
        // Already resolved with false, so a caller gets a finished Deferred when nobody is signed
        // in.
        Deferred deferred = new Deferred();
        deferred.resolve(false);

        if (this.mCurrentUser != HLUser.NULL_USER) {
            // unregisterConnection sends loginUser's token.
            deferred = this.unregisterConnection();

            // The errback logs the failure and returns false instead of rethrowing it.
            deferred.addErrback(new Errback() {
                @Override
                public Object eb(Throwable failure) {
                    Timber.e(failure, "couldn't unregister");
                    return false;
                }
            });


            // The local sign-out runs in this callback, after the unregister call. It stops
            // diagnostics, resets both users, clears the Galdr user id and sets NOT_AUTHENTICATED.
            deferred.addCallback(o -> {
                HLGaldrClient.this.shutdownDiagnosticPoolThread();
                HLGaldrClient.this.mCurrentUser = HLUser.NULL_USER;
                mGaldrClient.setUserId(null);
                HLGaldrClient.this.loginUser = HLUser.NULL_USER;
                HLGaldrClient.this.authenticationManager.setAuthenticationStatus(AuthenticationStatus.NOT_AUTHENTICATED);
                return true;
            });

        }

        // Runs synchronously, before the unregister reply arrives, and also when no user was
        // signed in.
        clearCachedData();

        return  deferred;
    }


    public HashMap<String, GaldrSession> getRecentGaldrSessions() {
        return mCurrentUser.getRecentGaldrSessions();
    }

    public ArrayList<RecentCall> getRecentCalls() {
        return mCurrentUser.getRecentCalls();
    }

    public Map<String, ContactRequest> getIncomingContactRequests() {
        return mCurrentUser.getIncomingContactRequests();
    }

    public Serializable getId() {
        return mCurrentUser.getId();
    }

    public String getName() {
        return mCurrentUser.getName();
    }

    public Avatar getAvatar() {
        return mCurrentUser.getAvatar();
    }

    public String getAvatarUrl() {
        return mCurrentUser.getAvatar().getUrl();
    }

    public String getEmail() {
        return mCurrentUser.getEmail();
    }

    public String getUserName() {
        return mCurrentUser.getUsername();
    }

    /**
     * Each enterprise getter reads the current user's default enterprise and returns a fallback
     * when there is none. The fallback is "" for the name, -1 for the id and null for the others.
     */
    public String getEnterpriseName() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getName();
        } else {
            return "";
        }
    }

    public Integer getEnterpriseColor() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getColor();
        } else {
            return null;
        }
    }

    public String getEnterpriseBigLogo() {
        if (getDefaultEnterprise() != null && getDefaultEnterprise().getBranding() != null) {
            return getDefaultEnterprise().getBranding().getBigLogoUrl();
        } else {
            return null;
        }
    }

    public String getProductName() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getProductName();
        } else {
            return null;
        }
    }

    public String getEnterpriseDefaultAvatarUrl() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getDefaultAvatarUrl();
        } else {
            return null;
        }
    }

    /**
     * -1 stands for "no default enterprise".
     */
    public Integer getEnterpriseId() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().getId();
        } else {
            return -1;
        }
    }

    /**
     * A two-step fetch using mCurrentUser's token. First it asks the server for the personal room
     * URL and stores it on the user. Then it creates a session for that URL and stores the
     * session's id as the help-space session id. If the URL request fails, the stored URL is
     * cleared to "" and a RefreshUserHelpSpaceUrlEvent carrying the error is posted.
     */
    public Deferred getUserHelpSpaceUrl() {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("getUserHelpSpaceUrl");
            return mGaldrClient.userGetPersonalRoomUrl(mCurrentUser.getAuthToken());
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {

            mCurrentUser.setHelpSpaceUrl(getContext(), (String) o);

            // getHelpSpaceUrlForGaldr is read after setHelpSpaceUrl, so the session is created
            // from the URL just stored.
            Deferred sessionDeferred = createSessionForHelpSpace(this.mCurrentUser.getHelpSpaceUrlForGaldr());
            sessionDeferred.addBlocks((Callback<GaldrSession>) session -> {
                Timber.d("setting help space session id to: %s", session.getId());
                mCurrentUser.setHelpSpaceSessionId(session.getId());
                return session;
            }, e -> {
                Timber.e("Error getting help space session");
                e.printStackTrace();
                return false;
            });
            return sessionDeferred;

        }, e -> {
            this.mCurrentUser.setHelpSpaceUrl(getContext(), "");
            EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent(e));
            return false;
        });

        // Added after the blocks above. It posts RefreshUserHelpSpaceUrlEvent without an error.
        deferred.addCallback(new Callback<Object>() {
            @Override
            public Object cb(Object o) throws Exception {
                EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent());
                return true;
            }
        });

        return deferred;
    }

    /**
     * Fetches the account with the given user's token and copies it into both that user and
     * mCurrentUser, which are the same object when clientUserRefresh starts the refresh. It then
     * re-sends the user id to the Galdr client, caches the user and posts UpdateUserInfoEvent. The
     * Account is passed on as the result, and refreshUser uses it for checkAndSaveLanguage. Errors
     * post UpdateUserInfoEvent with the failure and are rethrown.
     */
    public Deferred updateUserInfo(final UserInterface userInterface) {
        Deferred deferred = new SafeGaldrCallable(this, new Callable<Deferred>() {
            @Override
            public Deferred call() throws Exception {
                Timber.d("updateUserInfo");
                return HLGaldrClient.this.mGaldrClient.userGetInfo(userInterface.getAuthToken());
            }
        }, userInterface).call();

        deferred.addBlocks(o -> {
            final Account account = (Account) o;
            userInterface.setFromAccount(account);
            HLGaldrClient.this.mCurrentUser.setFromAccount(account);

            if (HLGaldrClient.this.mCurrentUser.getId() != null) {
                HLGaldrClient.this.mGaldrClient.setUserId(HLGaldrClient.this.mCurrentUser.getId());
            }

            HLGaldrClient.this.saveCurrentUserInCache();
            setUnavailabilityTimer();

            EventBus.getDefault().post(new UpdateUserInfoEvent());

            return account;
        }, e -> {
            EventBus.getDefault().post(new UpdateUserInfoEvent(e));
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Sends the current user's token and returns the server's list unchanged.
     */
    public Deferred getUserLanguages() {
        return new SafeGaldrCallable(this, () -> mGaldrClient.userGetLanguages(mCurrentUser.getAuthToken()),
                mCurrentUser, true).call();

    }

    /**
     * Sends loginUser's token rather than mCurrentUser's, and loginUser is also passed to
     * SafeGaldrCallable.
     */
    public Deferred setUserLanguage(String language) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.userSetLanguage(loginUser.getAuthToken(), language),
                loginUser, true).call();
    }

    /**
     * On success the Avatar returned by the server replaces the user's avatar, the user is cached,
     * and AvatarChangedEvent is posted. On failure the event carries the error and the errback
     * returns false.
     */
    public Deferred setUserAvatar(byte[] image) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserAvatar");
            return mGaldrClient.userSetAvatar(mCurrentUser.getAuthToken(), image);
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> {
            mCurrentUser.setAvatar((Avatar) o);
            EventBus.getDefault().post(new AvatarChangedEvent());

            saveCurrentUserInCache();
            return true;

        }, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                EventBus.getDefault().post(new AvatarChangedEvent(failure));
                Timber.e(failure, "error changing avatar");
                failure.printStackTrace();
                return false;
            }
        });

        return deferred;
    }

    /**
     * Stores the new email locally only after the server accepts it. Unlike name or phone, it
     * neither caches the user nor posts an event, and errors are rethrown to the caller.
     */
    public Deferred setUserEmail(String email) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserEmail");
            return mGaldrClient.userSetEmail(mCurrentUser.getAuthToken(), email);
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> {
            mCurrentUser.setEmail(email);
            return true;

        }, new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                throw (Exception) failure;
            }
        });

        return deferred;
    }

    /**
     * Updates the location locally and posts LocationChangedEvent, without writing the cache. A
     * failure posts the same event with the error and returns false.
     */
    public Deferred setUserLocation(final String location) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserLocation");
            return mGaldrClient.userSetLocation(mCurrentUser.getAuthToken(), location);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            mCurrentUser.setLocation(location);
            EventBus.getDefault().post(new LocationChangedEvent());
            return true;

        }, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                Timber.e(failure, "error changing location");
                EventBus.getDefault().post(new LocationChangedEvent(failure));
                return false;
            }
        });

        return deferred;
    }

    /**
     * Updates the name locally, posts NamedChangedEvent and caches the user. A failure posts the
     * event with the error and returns false.
     */
    public Deferred setUserName(final String name) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserName");
            return mGaldrClient.userSetName(mCurrentUser.getAuthToken(), name);
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> {
            mCurrentUser.setName(name);
            EventBus.getDefault().post(new NamedChangedEvent());

            saveCurrentUserInCache();
            return true;

        }, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                Timber.e(failure, "error changing name");
                EventBus.getDefault().post(new NamedChangedEvent(failure));
                return false;
            }
        });

        return deferred;
    }

    /**
     * Passes the server result straight through and changes nothing locally.
     */
    public Deferred setUserOnCall(final boolean onCall) {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("setUserOnCall");
            return mGaldrClient.userSetOnCall(mCurrentUser.getAuthToken(), onCall);
        }, mCurrentUser, true).call();
    }

    /**
     * The token comes from loginUser, while SafeGaldrCallable is given mCurrentUser. Nothing is
     * stored locally: only PasswordChangedEvent is posted, carrying the error on failure.
     */
    public Deferred setUserPassword(final String passwordCurrent, final  String password) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserPassword");
            return mGaldrClient.userSetPassword(loginUser.getAuthToken(), passwordCurrent, password);

        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            Timber.v("password changed");
            EventBus.getDefault().post(new PasswordChangedEvent());
            return true;

        }, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                Timber.e(failure, "error changing password");
                EventBus.getDefault().post(new PasswordChangedEvent(failure));
                return false;
            }
        });

        return deferred;
    }

    /**
     * Stores the phone as the user's mobile phone and caches the user before posting
     * PhoneChangedEvent. A failure posts the event with the error and returns false.
     */
    public Deferred setUserPhone(final String phone) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserPhone");
            return mGaldrClient.userSetPhone(mCurrentUser.getAuthToken(), phone);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            mCurrentUser.setMobilePhone(phone);

            saveCurrentUserInCache();

            EventBus.getDefault().post(new PhoneChangedEvent());
            return true;

        }, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                Timber.e(failure, "error changing phone");
                EventBus.getDefault().post(new PhoneChangedEvent(failure));

                return false;
            }
        });


        return deferred;
    }

    /**
     * Same pattern as setUserPhone. The title is stored and cached, then TitleChangedEvent is
     * posted. A failure posts the event with the error.
     */
    public Deferred setUserTitle(final String title) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserTitle");
            return mGaldrClient.userSetTitle(mCurrentUser.getAuthToken(), title);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            mCurrentUser.setTitle(title);

            saveCurrentUserInCache();

            EventBus.getDefault().post(new TitleChangedEvent());

            return true;
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                Timber.e(failure, "error changing title");
                EventBus.getDefault().post(new TitleChangedEvent(failure));
                return false;
            }
        });


        return deferred;
    }

    /**
     * Both blocks reduce the outcome to true or false. The local user is not changed and no event
     * is posted.
     */
    public Deferred setUserUnavailable(final int type, final String reason) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserUnavailable");
            return mGaldrClient.userSetUnavailable(mCurrentUser.getAuthToken(), type, reason);
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> true,  e -> false);

        return deferred;
    }

    /**
     * Stores the username locally only on success. There is no cache write or event, and errors
     * are rethrown.
     */
    public Deferred setUserUsername(final String username) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserUsername");
            return mGaldrClient.userSetUsername(mCurrentUser.getAuthToken(), username);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            mCurrentUser.setUsername(username);
            return true;
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                throw (Exception) failure;
            }
        });

        return deferred;
    }

    /**
     * Same pattern as setUserUsername, for the status.
     */
    public Deferred setUserStatus(final String status) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("setUserStatus");
            return mGaldrClient.userSetStatus(mCurrentUser.getAuthToken(), status);
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> {
            mCurrentUser.setStatus(status);
            return true;
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                throw (Exception) failure;
            }
        });

        return deferred;
    }

    /**
     * A failure is logged and resolves to false instead of propagating.
     */
    public Deferred cancelUserUnavailable() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("cancelUserUnavailable");
            return mGaldrClient.userCancelUnavailable(mCurrentUser.getAuthToken());
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> true, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                Timber.e(failure, "Error canceling unavailable");
                return false;
            }
        });

        return deferred;
    }

    /**
     * Called directly on mGaldrClient with only the email: no auth token and no SafeGaldrCallable
     * wrapper. resendUserConfirmation below does the same.
     */
    public Deferred resetUserPassword(final String email) {
        return mGaldrClient.userResetPassword(email);
    }

    public Deferred resendUserConfirmation(final String email) {
        return mGaldrClient.userResendConfirmation(email);
    }

    /**
     * Without the "view_enterprise_name" permission, no request is made and an already resolved
     * true is returned. Otherwise the server answer becomes the user's enterprise map.
     * Boolean.FALSE gives an empty map, and any other result is cast to a single Enterprise stored
     * under its id. Either way the whole map is replaced, the user is cached and
     * OnEnterpriseUpdatedEvent is posted.
     */
    public Deferred updateUserEnterprises() {
        Deferred deferred;
        if(HLPermissions.check("view_enterprise_name")) {
            deferred = new SafeGaldrCallable(this, () -> {
                Timber.d("updateUserEnterprises");
                return mGaldrClient.userGetEnterprises(mCurrentUser.getAuthToken());
            }, mCurrentUser, true).call();

            deferred.addBlocks(o -> {
                // LinkedHashMap keeps the insertion order of the entries.
                final Map<Integer, Enterprise> enterpriseMap = new LinkedHashMap<>();
                if (o != Boolean.FALSE) {
                    final Enterprise enterpriseElement = (Enterprise) o;
                    enterpriseMap.put(enterpriseElement.getId(), enterpriseElement);
                }

                mCurrentUser.setEnterprises(enterpriseMap);
                HLGaldrClient.this.saveCurrentUserInCache();

                EventBus.getDefault().post(new OnEnterpriseUpdatedEvent());

                return true;
            }, s -> {
                throw (Exception) s;
            });
        } else {
            deferred = new Deferred();
            deferred.resolve(true);
        }

        return deferred;
    }

    /**
     * The result is cast to PaginatedResult and passed on. Nothing is stored locally.
     */
    public Deferred updateUserOnCallGroups(final String query, final int page, final int perPage) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserOnCallGroups");
            return mGaldrClient.userGetOnCallGroups(mCurrentUser.getAuthToken(), query, page, perPage);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            return (PaginatedResult) o;
        }, s -> {
            throw (Exception) s;
        });

        return deferred;
        
    }

    /**
     * The branding id is sent without an auth token, and the branding is passed on unchanged.
     */
    public Deferred getUserBranding(final int brandingId) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.userGetBranding(brandingId), mCurrentUser, false).call();


        deferred.addBlocks(new Callback<BrandingV421>() {
            @Override
            public BrandingV421 cb(BrandingV421 branding) throws Exception {
                return branding;
            }
        }, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Fetches one contact with the current user's token and passes it on unchanged.
     */
    public Deferred getContact(final int contactId) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.userGetContact(mCurrentUser.getAuthToken(), contactId), mCurrentUser, true).call();


        deferred.addBlocks(new Callback<BriefContact>() {
            @Override
            public Object cb(BriefContact contact) throws Exception {
                return contact;
            }
        }, s -> {
            throw (Exception) s;
        });
        return deferred;
    }

    /**
     * Defaults to an empty query, page 1 and 100 entries per page.
     */
    public Deferred updateUserContacts() {
        return updateUserContacts("", 1, 100);
    }

    /**
     * Returns the server's page as is. Errors are rethrown.
     */
    public Deferred updateUserContacts(final String query, final int page, final int perPage) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserContacts");
            return mGaldrClient.userGetContacts(mCurrentUser.getAuthToken(), query, page, perPage);
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> {
            return o;
        }, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Picks where the policy comes from. An enterprise member with no default enterprise gets an
     * immediate error Deferred from raiseError. An enterprise member with a default enterprise
     * uses that enterprise's token. Everyone else gets the user policy, which is called directly
     * with no token. On success the PasswordPolicy is posted in PasswordPolicyRetrievedEvent and
     * passed on.
     */
    public Deferred getPasswordPolicy() {
        Deferred deferred;
        if(getCurrentUser().inEnterprise()) {
            if (getDefaultEnterprise() == null) {
                return mGaldrClient.raiseError(new Exception("no enterprise"));
            }

            deferred = new SafeGaldrCallable(this, () -> mGaldrClient.enterprisePasswordPolicy(getDefaultEnterprise().getToken()), mCurrentUser, true).call();


        } else {
            deferred = mGaldrClient.userPasswordPolicy();
        }

        deferred.addBlocks(o -> {
            Timber.d("success getting password policy");

            EventBus.getDefault().post(new PasswordPolicyRetrievedEvent((PasswordPolicy) o));

            return o;
        }, e -> {
            Timber.e(e, "error getting password policy");
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Posts FriendInvitedEvent on success, and the same event with the error on failure before
     * rethrowing.
     */
    public Deferred createContactRequest(final String email, final String message) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("createContactRequest");
            return mGaldrClient.contactRequestCreate(mCurrentUser.getAuthToken(), email, message);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            EventBus.getDefault().post(new FriendInvitedEvent());
            return true;
        },  e-> {
            EventBus.getDefault().post(new FriendInvitedEvent(e));
            throw (Exception) e;
        });

        return deferred;
    }

    /**
     * Replaces the whole incoming map with the server's array, keyed by each request id's string
     * form. A repeated id keeps the last entry, and an empty array clears the map. Then
     * ContactRequestsUpdatedEvent is posted for INCOMING.
     */
    public Deferred updateIncomingContactRequests() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateIncomingContactRequests");
            return mGaldrClient.contactRequestGetIncoming(mCurrentUser.getAuthToken());
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            ContactRequest[] requests = (ContactRequest[]) o;

            final Map<String, ContactRequest> map = new HashMap<>();
            for (final ContactRequest e : requests) {
                map.put(e.getId().toString(), e);
            }

            HLGaldrClient.this.mCurrentUser.setIncomingContactRequests(map);

            EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.INCOMING));
            return true;
        },  s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Same as the incoming version, for the outgoing map and direction. Errors are also logged.
     */
    public Deferred updateOutgoingContactRequests() {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateOutgoingContactRequests");
            return mGaldrClient.contactRequestGetOutgoing(mCurrentUser.getAuthToken());
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            ContactRequest[] requests = (ContactRequest[]) o;

            final Map<String, ContactRequest> map = new HashMap<>();
            for (final ContactRequest e : requests) {
                map.put(e.getId().toString(), e);
            }

            HLGaldrClient.this.mCurrentUser.setOutgoingContactRequests(map);

            EventBus.getDefault().post(new ContactRequestsUpdatedEvent(Direction.OUTGOING));

            return true;
        }, s -> {
            Timber.e(s, "Error updating outgoing contact requests");
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * The local map changes only for CANCEL, which removes the request from the outgoing map by
     * its id string. Other actions leave both maps for the next refresh or push.
     */
    public Deferred updateContactRequest(final Serializable contactRequestId, final ContactRequestAction action) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateContactRequest");
            return mGaldrClient.contactRequestUpdate(mCurrentUser.getAuthToken(), contactRequestId, action);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            switch (action) {
                case CANCEL:
                    HLGaldrClient.this.mCurrentUser.getOutgoingContactRequests().remove(contactRequestId.toString());
                    break;
                default:
                    break;
            }


            return true;
        },  s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    public Deferred sendContactInvite(final int contactId) {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("sendContactInvite");
            return mGaldrClient.contactSendInvite(mCurrentUser.getAuthToken(), contactId);
        }, mCurrentUser, true).call();
    }

    /**
     * Only an accepting answer is reported to the authentication manager. A refusal resolves with
     * the server's answer and leaves the authentication flow where it was.
     */
    public Deferred disclaimerAccept(boolean accepted) {
        Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("disclaimerAccept");
            return mGaldrClient.disclaimerAccept(mCurrentUser.getAuthToken(), accepted);
        }, mCurrentUser, true).call();


        deferred.addBlocks(o -> {
            if (accepted) {
                HLGaldrClient.this.authenticationManager.onDisclaimerAccept(false);
            }

            return o;
        }, s -> {
            Timber.e(s, "error accepting disclaimer");
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * The meeting-room variant only passes the server answer through and does not touch the
     * authentication manager.
     */
    public Deferred disclaimerAcceptForMeetingRoom(final String sessionId, boolean accepted) {
        Deferred deferred =  new SafeGaldrCallable(this, () -> {
                Timber.d("disclaimerAcceptForMeetingRoom");
                return mGaldrClient.disclaimerAcceptForMeetingRoom(mCurrentUser.getAuthToken(), sessionId, accepted);
        }, mCurrentUser, false).call();

        deferred.addBlocks(o -> {
            return o;
        }, s -> {
            Timber.e(s, "error accepting disclaimer for meeting room");
            throw (Exception) s;
        });


        return deferred;
    }

    public Deferred disclaimerGet() {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("disclaimerGet");
            return mGaldrClient.disclaimerGet(mCurrentUser.getAuthToken());
        }, mCurrentUser, true).call();

        // The Disclaimer is passed on unchanged. Failures are logged and rethrown.
        deferred.addBlocks((Callback<Disclaimer>) disclaimer -> disclaimer, s -> {
            Timber.e(s, "error getting disclaimer");
            throw (Exception) s;
        });

        return deferred;
    }

    public Deferred disclaimerGetForMeetingRoom(final String roomId) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("disclaimerGetForMeetingRoom");
            return mGaldrClient.disclaimerGetForMeetingRoom(mCurrentUser.getAuthToken(), roomId);
        }, mCurrentUser, false).call();

        deferred.addBlocks(o -> {
            return o;
        }, s -> {
            Timber.e(s, "error getting disclaimer for meeting room.");
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Replaces the whole permission set: reset first, then enable each returned string, so a
     * permission removed on the server also disappears locally. The new set is saved to the
     * permission cache and UserPermissionsUpdatedEvent is posted. Every element must be a String,
     * or the cast throws and the chain fails.
     */
    public Deferred updateUserPermissions() {
        final Deferred deferred =  new SafeGaldrCallable(this, () -> {
            Timber.d("updateUserPermissions");
            return mGaldrClient.userGetPermissions(mCurrentUser.getAuthToken());
        }, this.mCurrentUser).call();

        deferred.addBlocks((Object[] os) -> {
            HLPermissions.reset();

            for (final Object permission : os) {
                HLPermissions.enable((String) permission);
            }

            if (HLGaldrClient.this.permissionLocalDataSource != null) {
                HLGaldrClient.this.permissionLocalDataSource.set(HLPermissions.getPermissions());
            }

            EventBus.getDefault().post(new UserPermissionsUpdatedEvent());

            return true;
        }, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Passes the server's results through with no local change.
     */
    public Deferred searchUsers(final String query, final int max) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("searchUsers");
            return mGaldrClient.searchUser(mCurrentUser.getAuthToken(), query, max);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            return o;
        }, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Resolves true once the server accepts the phone list.
     */
    public Deferred recommendSyncAddressBook(final ArrayList<String> appSyncPhones) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("recommendSyncAddressBook");
            return mGaldrClient.recommendSyncAddressbook(mCurrentUser.getAuthToken(), appSyncPhones);
        }, mCurrentUser).call();

        deferred.addBlocks(o -> true, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Resolves with the deleted contact's index rather than the server reply.
     */
    public Deferred deleteContact(final Integer index) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("deleteContact");
            return mGaldrClient.contactDelete(mCurrentUser.getAuthToken(), index);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> index, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Resolves true on success. The local contact data is not changed; favoriteGroup below behaves
     * the same way.
     */
    public Deferred favoriteContact(final Serializable index, boolean favorite) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("favoriteContact");
            return mGaldrClient.contactFavorite(mCurrentUser.getAuthToken(), index, favorite);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> true, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    public Deferred favoriteGroup(final Serializable index, boolean favorite) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("favoriteGroup");
            return mGaldrClient.groupFavorite(mCurrentUser.getAuthToken(), index, favorite);
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> true, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Adds only a pass-through callback, so errors stay on the Deferred for the caller to handle.
     */
    public Deferred updateFavoriteContacts(String query, int page, int perPage) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateFavoriteContacts");
            return mGaldrClient.userSearchFavorites(mCurrentUser.getAuthToken(), query, page, perPage);
        }, mCurrentUser, true).call();

        deferred.addCallback(new Callback<PaginatedResult<BriefContact>>() {
            @Override
            public PaginatedResult<BriefContact> cb(PaginatedResult<BriefContact> briefContactPaginatedResult) throws Exception {
                return briefContactPaginatedResult;
            }
        });

        return deferred;
    }

    public Deferred updateFavoriteOnCallGroups(String query, int page, int perPage) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateFavoriteOnCallGroups");
            return mGaldrClient.userSearchOnCallGroupFavorites(mCurrentUser.getAuthToken(), query, page, perPage);
        }, mCurrentUser, true).call();

        deferred.addCallback(new Callback<PaginatedResult>() {
            @Override
            public PaginatedResult cb(PaginatedResult briefContactPaginatedResult) throws Exception {
                return briefContactPaginatedResult;
            }
        });

        return deferred;
    }

    /**
     * Inserts or replaces the enterprise in the user's map under its id. There is no event and no
     * cache write.
     */
    public Deferred updateEnterpriseInfo(String enterpriseToken) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.enterpriseGetInfo(mCurrentUser.getAuthToken(), enterpriseToken), mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            final Enterprise enterprise = (Enterprise) o;

            HLGaldrClient.this.mCurrentUser.getEnterprises().put(enterprise.getId(), enterprise);

            return true;
        }, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Searches users of the default enterprise. With no default enterprise, the callable itself
     * returns an error Deferred. On success the page's entries become the enterprise's contact
     * list, and the page is passed on.
     */
    public Deferred searchEnterpriseUsers(final String query, final int page, final int perPage) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            if (mCurrentUser.getDefaultEnterprise() != null) {
                return mGaldrClient.enterpriseSearchUsers(mCurrentUser.getDefaultEnterprise().getToken(), mCurrentUser.getAuthToken(), query, page, perPage);
            }

            return mGaldrClient.raiseError(new IllegalStateException("User doesn't belong to an enterprise."));
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            final PaginatedResult<BriefContact> contacts = (PaginatedResult<BriefContact>) o;
            Timber.d("search got enterprise users " + query + " results: " + contacts.getTotalEntries());

            // If the default enterprise has gone by the time the reply arrives, the
            // NullPointerException is swallowed and only the returned page is affected.
            try {
                mCurrentUser.getDefaultEnterprise().setContacts(contacts.getEntries());
            } catch (NullPointerException e) {
            }

            return contacts;
        }, s -> {
            Timber.e(s, "Error getting enterprise users");
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Defaults to an empty query, page 1 and 50 per page, while personal contacts default to 100.
     */
    public Deferred updateEnterpriseContacts() {
        return updateEnterpriseContacts("", 1, 50);
    }

    /**
     * Sends no enterprise token, only the user's. The result replaces the default enterprise's
     * contact list the same way searchEnterpriseUsers does.
     */
    public Deferred updateEnterpriseContacts(final String query, final int page, final int perPage) {
        Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.enterpriseGetContacts(mCurrentUser.getAuthToken(), query, page, perPage), mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            final PaginatedResult<BriefContact> contacts = (PaginatedResult<BriefContact>) o;
            Timber.d("search got our enterprise contacts " + query + " results: " + contacts.getTotalEntries());

            try {
                mCurrentUser.getDefaultEnterprise().setContacts(contacts.getEntries());
            } catch (NullPointerException e) {}

            return contacts;
        }, s -> {
            Timber.e(s, "Error getting enterprise contacts");
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Passes results through. Failures are logged and rethrown.
     */
    public Deferred searchAllContacts(final String query, final int page, final int perPage) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.userSearchAllContacts(mCurrentUser.getAuthToken(), query, page, perPage), mCurrentUser, true).call();

        deferred.addBlocks(o -> o,  s-> {
            Timber.e(s, "Error searching all contacts");
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Sends the given enterprise token without the user's auth token and resolves true, discarding
     * the returned users.
     */
    public Deferred getEnterpriseUsers(final String enterpriseToken) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.enterpriseGetUsers(enterpriseToken), mCurrentUser, true).call();

        deferred.addBlocks(o -> true, s -> {
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Needs a default enterprise, whose token is sent. Without one the callable returns an error
     * Deferred with "no enterprise".
     */
    public Deferred getEnterpriseCallTags() {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            if (getDefaultEnterprise() != null) {
                return mGaldrClient.enterpriseGetCallTags(getDefaultEnterprise().getToken());
            }

            return mGaldrClient.raiseError(new Exception("no enterprise"));
        }, mCurrentUser, true).call();

        deferred.addBlocks(new Callback<String[]>() {
            @Override
            public Object cb(String[] strings) throws Exception {
                return strings;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                throw (Exception) failure;
            }
        });

        return deferred;
    }

    /**
     * Reads the default enterprise's workbox flag, and is false when there is no default
     * enterprise.
     */
    public boolean isEnterpriseTalsatraEnabled() {
        if (getDefaultEnterprise() != null) {
            return getDefaultEnterprise().isWorkboxEnabled();
        }

        return false;
    }

    /**
     * Direct call with no token and no wrapper.
     */
    public Deferred setDeviceState(final String state) {
        return mGaldrClient.deviceSetState(state);
    }

    /**
     * Removes the push id with loginUser's token. deleteDevicePushIdForUser does the same with any
     * given user's token.
     */
    public Deferred deleteDevicePushId(final String deviceId) {
        Timber.d("andr-1274 deleteDevicePushId");

        final Deferred deferred = new SafeGaldrCallable(this, () -> HLGaldrClient.this.mGaldrClient.deviceDeletePushId(loginUser.getAuthToken(), deviceId), loginUser, true).call();

        deferred.addBlocks(o -> {
            Timber.d("andr-1274 deleteDevicePushId success");
            return true;
        }, s -> {
            Timber.e(s, "andr-1274 deleteDevicePushId failure");
            throw (Exception) s;
        });

        return deferred;
    }

    public Deferred deleteDevicePushIdForUser(final String deviceId, final UserInterface userInterface) {
        Timber.d("deleteDevicePushIdForUser");

        final Deferred deferred = new SafeGaldrCallable(this, () -> HLGaldrClient.this.mGaldrClient.deviceDeletePushId(userInterface.getAuthToken(), deviceId), userInterface, true).call();
        deferred.addBlocks(o -> {
            Timber.d("deleteDevicePushIdForUser success");
            return true;
        }, s -> {
            Timber.e(s, "deleteDevicePushIdForUser failure");
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Registers the push id for loginUser together with this device's id from Util.getDeviceId,
     * which needs a live Context.
     */
    public Deferred setDevicePushId(final String pushId) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.deviceSetPushId(loginUser.getAuthToken(), pushId, Util.getDeviceId(getContext())),  loginUser, true).call();

        deferred.addBlocks(o -> {
            Timber.d("device push id for contact: " + loginUser.getId() + " set");
            return true;
        }, s -> {
            Timber.e(s, "error setting push id: ");
            s.printStackTrace();
            throw (Exception) s;
        });

        return deferred;
    }

    /**
     * Only queues: the event is tagged with the current user id and appended, and the drain thread
     * sends it later. When the deque already holds 128 entries, addLast throws
     * IllegalStateException and this event is dropped.
     */
    private void sendDiagnosticAnalytics(final Map<String, Object> params) {
        Timber.d("sendDiagnosticAnalytics");
        try {
            this.diagnosticEvents.addLast(new DiagnosticEvent(this.mCurrentUser.getId(), params));
        } catch (IllegalStateException e) {
            // Do nothing, we'll lose an entry
        }
    }

    /**
     * Sends one analytics map with the current token, passing a copy of the map. RetryErrback gets
     * a supplier that calls this method again with the same parameters, plus the current user;
     * when and whether it retries is decided there. With no token it returns an error Deferred
     * from raiseError.
     */
    private Deferred _sendDiagnosticAnalytics(final Map<String, Object> params) {
        if (!TextUtils.isEmpty(this.mCurrentUser.getAuthToken())) {
            final Deferred deferred = this.mGaldrClient.diagnosticAnalytics(this.mCurrentUser.getAuthToken(), new HashMap<>(params));
            deferred.addErrback(new RetryErrback(this, () -> HLGaldrClient.this._sendDiagnosticAnalytics(params), this.mCurrentUser));
            return deferred;
        } else {
            return this.mGaldrClient.raiseError(new Exception("no user to send diagnostic analytics"));
        }
    }

    /**
     * Queues a log file upload the same way sendDiagnosticAnalytics queues a map, and drops it
     * when the deque is full.
     */
    private void sendDiagnosticUploadLogFile(final String uploadId, final byte[] file) {
        Timber.d("sendDiagnosticAnalytics");
        try {
            this.diagnosticEvents.addLast(new DiagnosticEvent(this.mCurrentUser.getId(), uploadId, file));
        } catch (IllegalStateException e) {
            // Do nothing, we'll lose an entry

        }
    }

    /**
     * Uploads the file with the current token and this device's id. It retries through
     * RetryErrback, and with no token it returns an error Deferred.
     */
    private Deferred _sendDiagnosticUploadLogFile(final String uploadId, final byte[] file) {
        if (!TextUtils.isEmpty(this.mCurrentUser.getAuthToken())) {
            final Deferred deferred = this.mGaldrClient.diagnosticUploadLogFile(this.mCurrentUser.getAuthToken(), Util.getDeviceId(getContext()), uploadId, file);
            deferred.addErrback(new RetryErrback(this, () -> HLGaldrClient.this._sendDiagnosticUploadLogFile(uploadId, file), this.mCurrentUser));
            return deferred;
        } else {
            return this.mGaldrClient.raiseError(new Exception("no user to send diagnostic analytics"));
        }
    }

    /**
     * Registers this device's id under loginUser's token. refreshUser does not call it, so
     * registration is a separate step for the caller.
     */
    public Deferred registerConnection() {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("registerConnection");
            return mGaldrClient.connRegister(loginUser.getAuthToken(), Util.getDeviceId(getContext()));
        }, loginUser).call();
    }

    /**
     * Used only by logout. It sends loginUser's token, while SafeGaldrCallable is given
     * mCurrentUser.
     */
    private Deferred unregisterConnection() {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("andr-1274 unregisterConnection");
            return mGaldrClient.connUnregister(loginUser.getAuthToken(), Util.getDeviceId(getContext()));
        }, mCurrentUser).call();
    }

    public Deferred addCallComment(final String sessionId, final String comment) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.callAddComment(mCurrentUser.getAuthToken(), sessionId, comment), mCurrentUser, true).call();
    }

    /**
     * After the tags are added, the recent call list is refreshed without waiting for it, and the
     * original boolean is passed on.
     */
    public Deferred addCallTags(final String sessionId, final String[] tags) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callAddTags(mCurrentUser.getAuthToken(), sessionId, tags), mCurrentUser, true).call();

        deferred.addBlocks(new Callback<Boolean>() {
            @Override
            public Object cb(Boolean aBoolean) throws Exception {
                updateRecentCalls();
                return aBoolean;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                throw (Exception) failure;
            }
        });

        return deferred;
    }

    /**
     * Sends the attachment bytes together with the declared size and MIME type as given; nothing
     * here checks them against each other.
     */
    public Deferred addCallAttachment(final String sessionId, final String attachmentName, final String attachmentDesc, final String attachmentMimeType, final int attachmentSize, final byte[] attachment) {
        return new SafeGaldrCallable(this, () -> {
            Timber.d("addCallAttachment");
            return mGaldrClient.callAddAttachment(mCurrentUser.getAuthToken(), sessionId, attachmentName, attachmentDesc, attachmentMimeType, attachmentSize, attachment);
        }, mCurrentUser).call();
    }

    /**
     * Sorts the returned comments in place by their natural order, using CallComment's compareTo.
     */
    public Deferred getCallComments(final String callId) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callGetComments(mCurrentUser.getAuthToken(), callId), mCurrentUser, true).call();

        deferred.addCallback(new Callback<CallComment[]>() {
            @Override
            public CallComment[] cb(CallComment[] callComments) throws Exception {
                Arrays.sort(callComments);

                return callComments;
            }
        });

        return deferred;
    }

    /**
     * Uses loginUser's token. Errors are logged and rethrown wrapped in a new Exception, so
     * callers see the original failure as the cause.
     */
    public Deferred getUserWorkspaces() {
        Deferred deferred =  new SafeGaldrCallable(this, () -> mGaldrClient.userGetWorkspaces(loginUser.getAuthToken()), loginUser, true).call();

        deferred.addCallback(new Callback<List<Workspace>>() {
            @Override
            public List<Workspace> cb(List<Workspace> workspaces) throws Exception {
                return workspaces;
            }
        });

        deferred.addErrback(new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                Timber.e(failure, "error getting workspaces");
                throw new Exception(failure);
            }
        });

        return deferred;
    }


    /**
     * A failure is logged and resolves to an empty string instead of an error.
     */
    public Deferred getCallSurvey(final String callId) {
        Timber.d("getCallSurvey");

        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callGetSurvey(mCurrentUser.getAuthToken(), callId), mCurrentUser, false).call();

        deferred.addBlocks(new Callback<String>() {
            @Override
            public String cb(String s) throws Exception {
                Timber.d("gotCallSurvey");
                return s;
            }
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                Timber.e(failure, "error getting survey url");
                return "";
            }
        });

        return deferred;
    }

    /**
     * On success it logs the tags and refreshes recent calls without waiting. Errors are left to
     * the caller.
     */
    public Deferred setCallTags(final String callId, final String[] tags) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callSetTags(mCurrentUser.getAuthToken(), callId, tags), mCurrentUser, true).call();

        deferred.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean o) throws Exception {
                Timber.d("setCallTags success: %s", Arrays.toString(tags));
                updateRecentCalls();
                return o;
            }
        });

        return deferred;
    }

    /**
     * Sorts tag names with the default-locale Collator instead of raw character codes. Example:
     * "apple" comes before "Banana" here, while String.compareTo would put "Banana" first, because
     * 'B' is 66 and 'a' is 97.
     */
    public Deferred getCallTags(final String callId) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callGetTags(mCurrentUser.getAuthToken(), callId), mCurrentUser, true).call();

        deferred.addCallback(new Callback<String[]>() {
            @Override
            public String[] cb(String[] strings) throws Exception {
                Arrays.sort(strings, Collator.getInstance());

                return strings;
            }
        });

        return deferred;
    }

    public Deferred setCallRating(final String callId, final int rating) {
        final Deferred deferred = new SafeGaldrCallable(this, () -> mGaldrClient.callSetRating(mCurrentUser.getAuthToken(), callId, rating), mCurrentUser, false).call();

        deferred.addCallback(new Callback<Boolean>() {
            @Override
            public Boolean cb(Boolean aBoolean) throws Exception {
                Timber.d("setCallRating success");
                return aBoolean;
            }
        });

        return deferred;

    }

    /**
     * Passes the server result through with no local change.
     */
    public Deferred createLink(final LinkType linkType, final String sessionToken) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.linkCreate(mCurrentUser.getAuthToken(), linkType, sessionToken),
                mCurrentUser).call();
    }

    public Deferred getLinkInfo(final String linkId) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.linkGetInfo(mCurrentUser.getAuthToken(), linkId),
                mCurrentUser, false).call();
    }

    /**
     * The outcome is reported through OneTimeUseLinkInviteResultEvent, and the Deferred resolves
     * to null either way. On failure, a failed result built as (false, -1, -1, email, phone) is
     * posted with an error code. The code is the one BallyhooExceptionDB gives when it is
     * positive, and GENERIC_EXCEPTION's code otherwise. Example: a failure whose code is 0 is
     * posted with GENERIC_EXCEPTION's code.
     */
    public Deferred sendLink(final String linkId, final String email, final String phone, final String contact, final String contactMethod, final String subdomain) {
        final Deferred deferred = new SafeGaldrCallable(this,
                () -> HLGaldrClient.this.mGaldrClient.linkSend(mCurrentUser.getAuthToken(), linkId, email, phone, contact, contactMethod, subdomain),
                mCurrentUser, true).call();

        deferred.addBlocks((Callback<OneTimeUseLinkInviteResult>) oneTimeUseLinkInviteResult -> {
            EventBus.getDefault().post(new OneTimeUseLinkInviteResultEvent(oneTimeUseLinkInviteResult));
            return null;
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) throws Exception {
                Timber.e(failure);
                final int code = Optional.of(BallyhooExceptionDB.getErrorCode(failure))
                        .filter(i -> i > 0)
                        .orElse(BallyhooExceptionDB.GENERIC_EXCEPTION.getCode());
                EventBus.getDefault()
                        .post(
                                new OneTimeUseLinkInviteResultEvent(
                                        new OneTimeUseLinkInviteResult(false,
                                                -1,
                                                -1,
                                                email,
                                                phone),
                                        code));
                return null;
            }
        });

        return deferred;
    }

    /**
     * Uses loginUser's token. Nothing here updates the current user after the switch.
     */
    public Deferred switchWorkspace(int  workspaceId) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.workspaceSwitch(loginUser.getAuthToken(), workspaceId), loginUser, true).call();
    }

    /**
     * The workbox calls come in two kinds. Some are wrapped in SafeGaldrCallable with
     * mCurrentUser's token. Others, such as the token-based ones below, call mGaldrClient directly
     * with only a workbox token or id.
     */
    public Deferred getWorkboxListPaginated(final int page, final Object pageSize) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.getWorkboxListPaginated(mCurrentUser.getAuthToken(), page, pageSize), mCurrentUser).call();
    }

    public Deferred createWorkbox(final Integer[] participants, final String channel) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.createWorkbox(mCurrentUser.getAuthToken(), participants, channel), mCurrentUser).call();
    }

    public Deferred getWorkboxById(final int workboxId) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.getWorkboxById(mCurrentUser.getAuthToken(), workboxId), mCurrentUser).call();
    }

    public Deferred getWorkboxByToken(final String token) {
        return mGaldrClient.getWorkboxByToken(token);
    }

    public Deferred getWorkboxByCallId(final String callId) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.getWorkboxByCallId(mCurrentUser.getAuthToken(), callId), mCurrentUser).call();
    }

    public Deferred closeWorkbox(final String workboxId) {
        return mGaldrClient.closeWorkbox(workboxId);
    }

    public Deferred workboxCreateSession(final String token) {
        return mGaldrClient.workboxCreateSession(token);
    }

    public Deferred reopenWorkbox(final String token) {
        return mGaldrClient.reopenWorkbox(token);
    }

    public Deferred setWorkboxTitle(final String workboxToken, final String channel) {
        return mGaldrClient.setWorkboxTitle(workboxToken, channel);
    }

    public Deferred removeWorkboxParticipant(final String workboxToken, final int callableId) {
        return mGaldrClient.removeWorkboxParticipant(workboxToken, callableId);
    }

    public Deferred addWorkboxParticipant(final String workboxToken, final int callableId) {
        return mGaldrClient.addWorkboxParticipant(workboxToken, callableId);
    }

    public Deferred updateWorkboxCustomFields(final String sessionId, final List<Map<String, Object>> customFields) {
        return mGaldrClient.updateWorkboxCustomFields(sessionId, customFields);
    }

    public Deferred sendWorkboxMessage(final String workboxToken, final String message, final String refId, final String sender, final Date timestamp, final int type, final String embedId, final boolean isEmergency) {
        return mGaldrClient.sendWorkboxMessage(workboxToken, message, refId, sender, timestamp, type, embedId, isEmergency);
    }

    public Deferred getWorkboxMessageById(final String workboxToken, final int messageId) {
        return mGaldrClient.getWorkboxMessageById(workboxToken, messageId);
    }

    public Deferred getWorkboxMessageRecentHistory(final String workboxToken, final int maxResults) {
        return mGaldrClient.getWorkboxMessageRecentHistory(workboxToken, maxResults);
    }

    public Deferred getWorkboxMessageHistoryByDirection(final String workboxToken, final int messageId, final String direction, final int maxResults) {
        return mGaldrClient.getWorkboxMessageHistoryByDirection(workboxToken, messageId, direction, maxResults);
    }

    public Deferred getWorkboxMessageUpdateSince(final String token, final Date timestamp, final int maxResults) {
        return mGaldrClient.getWorkboxMessageUpdateSince(token, timestamp, maxResults);
    }

    public Deferred getWorkboxMessagesPaginated(final String workboxToken, final int page, final Object pageSize) {
        return mGaldrClient.getWorkboxMessagesPaginated(workboxToken, page, pageSize);
    }

    /**
     * Sends no user token, yet it still goes through SafeGaldrCallable with mCurrentUser.
     */
    public Deferred deleteWorkboxMessage(final String workboxToken, final int messageId) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.deleteWorkboxMessage(workboxToken, messageId), mCurrentUser).call();
    }

    public Deferred setWorkboxLastReadMessage(final String workboxToken, final int messageId) {
        return mGaldrClient.setWorkboxLastReadMessage(workboxToken, messageId);
    }

    public Deferred editWorkboxMessage(final String workboxToken, final int messageId, final String message) {
        return mGaldrClient.editWorkboxMessage(workboxToken, messageId, message);
    }

    public Deferred addProcedureToWorkbox(final AddProcedureToWorkboxRequest addProcedureToWorkboxRequest) {
        return mGaldrClient.addProcedureToWorkbox(addProcedureToWorkboxRequest);
    }

    public Deferred updateProcedureState(final UpdateProcedureStateRequest updateProcedureStateRequest) {
        return mGaldrClient.updateProcedureState(updateProcedureStateRequest);
    }

    public Deferred inviteWorkboxGuest(final String workboxToken, final WorkboxGuestInviteInfo workboxGuestInviteInfo) {
        return mGaldrClient.inviteWorkboxGuest(workboxToken, workboxGuestInviteInfo);
    }

    public Deferred removeWorkboxGuest(final String workboxToken, final String workboxGuestId) {
        return mGaldrClient.removeWorkboxGuest(workboxToken, workboxGuestId);
    }

    public Deferred resendWorkboxGuestInvite(final String workboxToken, final String inviteToken, final String email) {
        return mGaldrClient.resendWorkboxGuestInvite(workboxToken, inviteToken, email);
    }

    public Deferred getWorkboxFromInviteLink(final String token) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.getWorkboxFromInviteLink(mCurrentUser.getAuthToken(), token), mCurrentUser).call();
    }

    public Deferred getWorkboxActiveCall(final String workboxToken) {
        return mGaldrClient.getWorkboxActiveCall(workboxToken);
    }

    public Deferred getWorkboxesInfo(final String workboxTokens) {
        return mGaldrClient.getWorkboxesInfo(workboxTokens);
    }

    /**
     * From here on, session operations are forwarded to sessionCalls, which holds their logic.
     */
    public Deferred createSession(final String token) {
        return sessionCalls.createSession(token);
    }

    public Deferred createSession(final String[] contacts) {
        return sessionCalls.createSession(contacts);
    }

    public Deferred createSessionWithContact(final int contactId) {
        return this.sessionCalls.createSessionWithContact(contactId);
    }

    public Deferred createSessionWithContacts(final Integer[] contactIds) {
        return this.sessionCalls.createSessionWithContacts(contactIds);
    }

    public Deferred createSessionForHelpSpace(final String roomOwnerUrl) {
        return this.sessionCalls.createSessionForHelpSpace(roomOwnerUrl);
    }

    public Deferred sessionAddUser(final String sessionId, final String phone) {
        return this.sessionCalls.sessionAddUser(sessionId, phone);
    }

    /**
     * Private; used only as a step in refreshUser's chain.
     */
    private Deferred updateRecentSessions() {
        return this.sessionCalls.updateRecentSessions();
    }

    /**
     * Replaces the user's recent call list with the server's array and posts
     * RecentCallsRefreshedEvent. A null array leaves the old list and posts nothing. Errors are
     * logged and resolve to false. addCallTags and setCallTags call this after changing tags.
     */
    public Deferred updateRecentCalls() {
        final Deferred deferred = new SafeGaldrCallable(this, () -> {
            Timber.d("updateRecentCalls");
            return mGaldrClient.sessionGetRecentCalls(mCurrentUser.getAuthToken());
        }, mCurrentUser, true).call();

        deferred.addBlocks(o -> {
            final RecentCall[] recentCalls = (RecentCall[]) o;
            if (recentCalls != null) {
                final ArrayList<RecentCall> recentCallList = new ArrayList<>();
                Collections.addAll(recentCallList, recentCalls);
                mCurrentUser.setRecentCalls(recentCallList);

                EventBus.getDefault().post(new RecentCallsRefreshedEvent());
            }

            return true;
        }, new Errback() {
            @Override
            public Object eb(Throwable failure) {
                Timber.e(failure, "Error getting recent calls");
                return false;
            }
        });

        return deferred;
    }

    public Deferred getSessionById(final String sessionId) {
        return this.sessionCalls.getSessionById(sessionId);
    }

    public Deferred sendSessionVideoRequest(final String sessionId) {
        return this.sessionCalls.sendSessionVideoRequest(sessionId);
    }

    public Deferred sessionVideoInviteWitchContact(final String sessionId, final String phone, final int callableId, final String callContext) {
        return this.sessionCalls.sessionVideoInviteWitchContact(sessionId, phone, callableId, callContext);
    }

    /**
     * Outgoing calls pass 40000 as the timer value and incoming calls 60000. The unit and what
     * expiry does are defined in HLGaldrClientStateManager.startCallTimer.
     */
    public synchronized void startCallTimerOutgoing(final String sessionId) {
        this.hlGaldrClientStateManager.startCallTimer(sessionId, 40000);
    }

    public synchronized void startCallTimerIncoming(final String sessionId) {
        Timber.d("andr-2078 startCallTimerIncoming");
        this.hlGaldrClientStateManager.startCallTimer(sessionId, 60000);
    }

    public Deferred acceptSessionVideoRequest(final String sessionId, final String notificationId) {
        return this.sessionCalls.acceptSessionVideoRequest(sessionId, notificationId);
    }

    public Deferred declineSessionVideoRequest(final String sessionId, final String notificationId, final NoAnswerReason noAnswerReason, final String message) {
        return this.sessionCalls.declineSessionVideoRequest(sessionId, notificationId, noAnswerReason, message);
    }

    public Deferred leaveSession(final String sessionId) {
        return this.sessionCalls.leaveSession(sessionId);
    }

    public Deferred cancelVideoSessionRequest(final String sessionId, final String[] notificationIds) {
        return this.sessionCalls.cancelVideoSessionRequest(sessionId, notificationIds);
    }

    public Deferred getGssSessionAuth(final String sessionId) {
        return this.sessionCalls.getGssSessionAuth(sessionId);
    }

    public Deferred sendThirdPartyInvite(final String name, final String phone, final String email, final String callContext, final String callableToken) {
        return this.sessionCalls.sendThirdPartyInvite(name, phone, email, callContext, callableToken);
    }

    public Deferred sessionGetHelp(final int callableId, final int groupId) {
        return this.sessionCalls.sessionGetHelp(callableId, groupId);
    }

    public Deferred sessionSendGroupInvite(final String token, final int invitedCallableId, final int groupId) {
        return this.sessionCalls.sessionSendGroupInvite(token, invitedCallableId, groupId);
    }

    public Deferred getRecentSessionChats() {
        return this.sessionCalls.getRecentSessionChats();
    }

    public Deferred getUnreadSessionMessageCount() {
        return this.sessionCalls.getUnreadSessionMessageCount();
    }

    public Deferred replyToSessionMessage(final String sessionId, final String messageId, final String message) {
        return this.sessionCalls.replyToSessionMessage(sessionId, messageId, message);
    }

    public Deferred searchSessionMessages(final String query, final int page, final int perPage) {
        return this.sessionCalls.searchSessionMessages(query, page, perPage);
    }

    public Deferred setSessionMessageFlag(final String sessionId, final String messageId, final boolean flagged) {
        return this.sessionCalls.setSessionMessageFlag(sessionId, messageId, flagged);
    }

    public Deferred uploadSessionResource(final String sessionId, final String resourceId, final InputStream data) {
        return this.sessionCalls.uploadSessionResource(sessionId, resourceId, data);
    }

    public Deferred deleteSessionChat(final String sessionId) {
        return this.sessionCalls.deleteSessionChat(sessionId);
    }

    public Deferred getSessionResource(final String sessionId, final String resourceId) {
        return this.sessionCalls.getSessionResource(sessionId, resourceId);
    }

    public Deferred getSessionMessage(final String sessionId, final String messageId) {
        return this.sessionCalls.getSessionMessage(sessionId, messageId);
    }

    public Deferred getSessionMessageHistoryByDirection(final String sessionId, final String token, final String direction) {
        return this.sessionCalls.getSessionMessageHistoryByDirection(sessionId, token, direction);
    }

    public Deferred sendSessionMessage(final String sessionId, final String message) {
        return this.sessionCalls.sendSessionMessage(sessionId, message);
    }

    public GaldrChatManager getGaldrChatManager() {
        return this.sessionCalls.getGaldrChatManager();
    }

    /**
     * Runs an arbitrary BasicBlock on the client, with loginUser handed to SafeGaldrCallable.
     */
    public Deferred runBlock(final BasicBlock block) {
        return new SafeGaldrCallable(this, () -> mGaldrClient.runBlock(block), loginUser, false).call();
    }

    /**
     * Server-pushed request to refresh everything. It is ignored, returning false, before the
     * disclaimer check passes or while a video call is active. Otherwise it reads the stored
     * refresh token from shared preferences ("" if none), authenticates with it, and posts
     * OnGlobalRefreshFinishedEvent on both success and failure. The local DeferredObject is
     * resolved or rejected but never returned, and true is returned as soon as the request starts.
     */
    @Override
    public boolean clientGlobalRefresh() {
        boolean retVal = false;
        Timber.d("clientGlobalRefresh");

        if (!authenticationManager.isPassedDisclaimerCheck() || HLGssVideoManager.INSTANCE.isActive()) {
            return retVal;
        }
        Timber.d("clientGlobalRefresh will call clientUserRefresh");
        EventBus.getDefault().post(new OnGlobalRefreshStartedEvent());

        final String refreshToken = SharedPrefsUtil.Companion.readSharedSetting(getContext(), "pref_refreshToken", "");

        DeferredObject deferred = new DeferredObject<>();
        getAuthenticationManager().authenticateWithRefreshToken(refreshToken).addBlocks(b -> {
            // The HLAuthenticatedUser is built from loginUser after authentication, so it carries
            // the refresh token issued by this call.
            deferred.resolve(new HLAuthenticatedUser(
                            getLoginUser().getId().toString(),
                            getLoginUser().getRefreshToken(),
                            getLoginUser().inEnterprise())
                    );
            // the refresh token just used is spent: the next sign-in (a restart, a link) takes the new one
            SharedPrefsUtil.Companion.saveSharedSetting(getContext(), "pref_refreshToken", getLoginUser().getRefreshToken());
            EventBus.getDefault().post(new OnGlobalRefreshFinishedEvent());
            return b;
        }, throwable -> {
            deferred.reject(throwable);
            EventBus.getDefault().post(new OnGlobalRefreshFinishedEvent());
            return throwable;
        });


        return true;
    }

    /**
     * Non-null while a user refresh is waiting for the app to come to the foreground.
     * clientUserRefresh uses it to keep at most one such listener registered.
     */
    private Foreground.Listener foregroundRefreshListener = null;
    /**
     * Backing data for getActiveSessions. It starts as null and is filled by
     * invalidateRecentActiveSessions through postValue, which may be called from any thread.
     */
    private final MutableLiveData<List<GaldrSession>> _activeSessions;
    /**
     * Set by setJoiningActiveSessionId and read only through its getter.
     */
    private String joiningActiveSessionId = null;

    /**
     * Acts only when the pushed id equals the current user's id. In the foreground, refreshUser
     * runs at once and true is returned. In the background, the refresh is deferred to the next
     * onBecameForeground and false is returned. A second push while one refresh is pending adds
     * nothing. On success a sticky RefreshUserInfoEvent is posted.
     */
    @Override
    public boolean clientUserRefresh(Serializable userId) {
        Timber.d("clientUserRefresh");
        if(mCurrentUser!=null&&mCurrentUser.getId().equals(userId)) {

            Callback cb = o -> {
                Timber.d("successfully refreshed everything");
                EventBus.getDefault().postSticky(new RefreshUserInfoEvent());

                return true;
            };

            Errback eb = e -> {
                    Timber.e(e, "Error refreshing user");
                    return false;
            };

            if (Foreground.get().isForeground()) {
                refreshUser(this.mCurrentUser).addBlocks(cb, eb);
                return true;
            } else if (this.foregroundRefreshListener == null) {
                this.foregroundRefreshListener = new Foreground.Listener() {
                    @Override
                    public void onBecameForeground() {
                        // The disclaimer state is checked again when the app comes forward,
                        // because the refresh was queued earlier. The field is then cleared, so a
                        // later push can register a new listener.
                        if (HLGaldrClient.this.authenticationManager.isPassedDisclaimerCheck()) {
                            HLGaldrClient.this.refreshUser(HLGaldrClient.this.mCurrentUser).addBlocks(cb, eb);
                        }
                        HLGaldrClient.this.foregroundRefreshListener = null;
                    }

                    @Override
                    public void onBecameBackground() {

                    }

                    @Override
                    public boolean shouldAutoRemove() {
                        return true;
                    }
                };
                Foreground.get().addListener(foregroundRefreshListener);
            }
        }


        return false;
    }

    /**
     * Returns false before the disclaimer check passes. It applies the pushed account only when
     * the account id equals the current user's id, and returns true even when the ids differ.
     */
    @Override
    public boolean clientAccountChanged(Account account) {
        Timber.v("clientAccountChanged");

        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (this.mCurrentUser != null && this.mCurrentUser.getId().equals(account.getId())) {
            this.mCurrentUser.setFromAccount(account);
            setUnavailabilityTimer();

            if (Util.userIdsAreEqual(account.getId(), mCurrentUser.getId())) {
                EventBus.getDefault().post(new AccountInfoChangedEvent(account));
            }
        }

        return true;
    }

    /**
     * Posts CallableInfoChangedEvent with the group when the push is for the current user. A
     * NullPointerException from that post is logged instead of propagating.
     */
    @Override
    public boolean clientGroupChanged(Serializable userId, Group group) {
        Timber.v("clientGroupChanged");

        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            try {
                EventBus.getDefault().post(new CallableInfoChangedEvent(group));
            } catch (NullPointerException e) {
                Timber.e(e, "user was null");
            }

        }

        return true;
    }

    /**
     * Reloads both directions of contact requests for the current user. The two requests are
     * started one after the other without waiting for each other.
     */
    @Override
    public boolean clientContactRequestRefresh(Serializable userId) {
        Timber.d("clientContactRequestRefresh");

        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            updateIncomingContactRequests();
            updateOutgoingContactRequests();
        }

        return true;
    }

    /**
     * The request's direction string is upper-cased and parsed into Direction, so "incoming"
     * becomes INCOMING. A string that matches no constant makes valueOf throw
     * IllegalArgumentException. Unlike most callbacks here, this one does not compare userId with
     * the current user, and the event is posted for every direction.
     */
    @Override
    public boolean clientContactRequestAdded(Serializable userId, ContactRequest contactRequest) {
        Timber.d("clientContactRequestAdded");

        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        final Direction direction = Direction.valueOf(contactRequest.getDirection().toUpperCase());
        switch (direction) {
            case OUTGOING:
                this.mCurrentUser.getOutgoingContactRequests().put(contactRequest.getId().toString(), contactRequest);
                break;
            case INCOMING:
                this.mCurrentUser.getIncomingContactRequests().put(contactRequest.getId().toString(), contactRequest);
                break;
            default:
                break;
        }
        EventBus.getDefault().post(new ContactRequestAddedEvent(contactRequest, direction));

        return true;
    }

    /**
     * Looks the id up in both maps and removes and reports each hit. An id present in both gives
     * two events, and an unknown id gives none.
     */
    @Override
    public boolean clientContactRequestRemoved(Serializable userId, Serializable contactRequestId) {
        Timber.d("clientContactRequestRemoved");

        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        final ContactRequest incomingRequest = this.mCurrentUser.getIncomingContactRequests().get(contactRequestId.toString());
        final ContactRequest outgoingRequest = this.mCurrentUser.getOutgoingContactRequests().get(contactRequestId.toString());

        if (outgoingRequest != null) {
            this.mCurrentUser.getOutgoingContactRequests().remove(contactRequestId.toString());
            EventBus.getDefault().post(new ContactRequestRemovedEvent(outgoingRequest, Direction.OUTGOING));
        }

        if (incomingRequest != null) {
            this.mCurrentUser.getIncomingContactRequests().remove(contactRequestId.toString());
            EventBus.getDefault().post(new ContactRequestRemovedEvent(incomingRequest, Direction.INCOMING));
        }

        return true;
    }

    /**
     * Reloads the personal contacts with the default query, page 1 and 100 per page.
     */
    @Override
    public boolean clientContactRefresh(Serializable userId) {
        Timber.d("clientContactRefresh");
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            updateUserContacts();
        }

        return true;
    }

    /**
     * Only posts the changed contact. Nothing is stored locally.
     */
    @Override
    public boolean clientContactChanged(Serializable userId, BriefContact changedContact) {
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        Timber.v("client contact info changed.");

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            EventBus.getDefault().post(new CallableInfoChangedEvent(changedContact));
        }

        return true;
    }

    /**
     * Additions and removals only post a sticky PersonalContactsUpdatedEvent, which EventBus keeps
     * for later subscribers. The contact itself is not stored here.
     */
    @Override
    public boolean clientContactAdded(Serializable userId, BriefContact newContact) {
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }

        return true;
    }

    @Override
    public boolean clientContactRemoved(Serializable userId, Serializable removedContactId) {
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            EventBus.getDefault().postSticky(new PersonalContactsUpdatedEvent());
        }

        return true;
    }

    /**
     * Starts updateUserEnterprises and posts RefreshEnterpriseEvent at once, without waiting for
     * the reload to finish.
     */
    @Override
    public boolean clientEnterpriseRefresh(Serializable userId) {
        Timber.d("clientEnterpriseRefresh");

        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            updateUserEnterprises();
            EventBus.getDefault().post(new RefreshEnterpriseEvent());
        }

        return true;
    }

    /**
     * Stores the pushed enterprise under its id, replacing any older copy, then posts both events.
     * It does not write the cache.
     */
    @Override
    public boolean clientEnterpriseChanged(Serializable userId, Enterprise enterprise) {
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId)) {
            mCurrentUser.getEnterprises().put(enterprise.getId(), enterprise);
            EventBus.getDefault().postSticky(new RefreshEnterpriseEvent());
            // the screens show the new name and colour, as after updateUserEnterprises
            EventBus.getDefault().post(new OnEnterpriseUpdatedEvent());
        }

        return true;
    }

    /**
     * Posts EnterpriseContactRefreshEvent only when the push names the current user and the id of
     * the current default enterprise.
     */
    @Override
    public boolean clientEnterpriseContactRefresh(Serializable userId, Integer enterpriseId) {
        Timber.d("clientEnterpriseContactRefresh");
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        if (Util.userIdsAreEqual(this.mCurrentUser.getId(), userId) && getDefaultEnterprise() != null && getDefaultEnterprise().getId().equals(enterpriseId)) {
            EventBus.getDefault().post(new EnterpriseContactRefreshEvent());
        }
        return true;
    }

    /**
     * Starts a background log upload for the given upload id and returns true at once.
     */
    @Override
    public boolean clientDiagnosticGetLogs(String uploadId) {

        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return false;
        }

        uploadLog(uploadId);

        return true;
    }

    /**
     * Builds the log archive off the main thread in an AsyncTask and only queues it; the drain
     * thread uploads it later with the current token. A null archive queues nothing, and an
     * IOException is only logged.
     */
    private void uploadLog(final String uploadId) {
        final AsyncTask<Void, Integer, String> volleyUploadTask = new AsyncTask<Void, Integer, String>() {

            @Override
            protected String doInBackground(Void... params) {

                try {
                    final byte[] file = LogUtil.getLogArchiveData(HLGaldrClient.this.getContext());
                    if (file != null) {
                        HLGaldrClient.this.sendDiagnosticUploadLogFile(uploadId, file);
                    }
                } catch (IOException e) {
                    Timber.e(e, "failed to upload file");
                }

                return "done";
            }

        };

        volleyUploadTask.execute();
    }

    @Override
    public HashMap<String, Object> clientDiagnosticGetSummary() {
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return null;
        }

        return null;
    }

    @Override
    public byte[] clientDiagnosticScreenshot() {
        if (!this.authenticationManager.isPassedDisclaimerCheck()) {
            return new byte[0];
        }

        return new byte[0];
    }

    /**
     * Session pushes are forwarded unchanged to sessionCalls, which returns the handled flag.
     */
    @Override
    public boolean clientSessionChatDeleted(Serializable userId, String sessionId, Serializable atMessageId) {
        return sessionCalls.clientSessionChatDeleted(userId, sessionId, atMessageId);
    }

    @Override
    public boolean clientSessionCreated(Serializable userId, GaldrSession session) {
        return sessionCalls.clientSessionCreated(userId, session);
    }

    @Override
    public boolean clientSessionBatchMessageFlagUpdated(Serializable userId, String sessionId, int numUpdated) {
        return sessionCalls.clientSessionBatchMessageFlagUpdated(userId, sessionId, numUpdated);
    }

    @Override
    public boolean clientSessionRemoved(Serializable userId, String sessionId) {
        return sessionCalls.clientSessionRemoved(userId, sessionId);
    }

    @Override
    public boolean clientSessionMessageFlagUpdated(String flaggedMessageId, Serializable userId, String inSessionId, Serializable atMessageId) {
        return sessionCalls.clientSessionMessageFlagUpdated(flaggedMessageId, userId, inSessionId, atMessageId);
    }

    @Override
    public boolean clientSessionMessageReceived(Serializable userId, SessionMessage message) {
        return sessionCalls.clientSessionMessageReceived(userId, message);
    }

    @Override
    public boolean clientSessionUpdated(Serializable userId, GaldrSession session) {
        return sessionCalls.clientSessionUpdated(userId, session);
    }


    /**
     * Read-only LiveData view of _activeSessions for observers.
     */
    public LiveData<List<GaldrSession>> getActiveSessions() {
        return this._activeSessions;
    }

    /**
     * Changing the joining session rebuilds the active-session list.
     */
    public void setJoiningActiveSessionId(final String joiningActiveSessionId) {
        this.joiningActiveSessionId = joiningActiveSessionId;
        invalidateRecentActiveSessions();
    }

    public String getJoiningActiveSessionId() {
        return this.joiningActiveSessionId;
    }

    /**
     * Rebuilds the list of sessions with active video from the current user's recent sessions.
     * While the user is in a call, the session the state manager marks as active is left out.
     * Example: sessions A and B both have video, A is the active session and a call is running, so
     * only B is posted. With no call running, both are posted.
     */
    public void invalidateRecentActiveSessions() {
        final Collection<GaldrSession> originalSessions = mCurrentUser.getRecentGaldrSessions().values();
        List<GaldrSession> recentSessions = new ArrayList<>();

        boolean isOnCall = isInCall();

        for (GaldrSession session: originalSessions) {
             if (session.isVideoActive() &&
                     (!isOnCall || !hlGaldrClientStateManager.isGaldrSessionActiveSession(session.getId()))) {

                 recentSessions.add(session);
             }
        }

        this._activeSessions.postValue(recentSessions);
    }

    /**
     * Forwards a video request that carries source and workspace details to sessionCalls. It is
     * not a delegate override.
     */
    public void forcedClientSessionVideoRequested(Serializable userId, String inSessionId, String galdrNotificationId, String callContext, String source, String sourceDetail, String workspaceId) {
        sessionCalls.forcedClientSessionVideoRequested(userId,
                inSessionId,
                galdrNotificationId,
                callContext,
                source,
                sourceDetail,
                workspaceId);

    }

    /**
     * Records the pushed userId, parsed as an int, as the requesting workspace id before handing
     * the request over. A userId whose text is not an integer makes parseInt throw
     * NumberFormatException.
     */
    @Override
    public boolean clientSessionVideoRequested(Serializable userId, String inSessionId, String galdrNotificationId, String callContext, BriefContact requestedByContact) {
        this.authenticationManager.workspaceManager.getWorkspaceCallHandler().setRequestWorkspaceId(Integer.parseInt(userId.toString()));
        return this.sessionCalls.clientSessionVideoRequested(userId, inSessionId, galdrNotificationId, callContext, requestedByContact);
    }

    @Override
    public boolean clientSessionVideoRequestAccepted(Serializable userId, String inSessionId, String acceptedGaldrNotificationId) {
        return this.sessionCalls.clientSessionVideoRequestAccepted(userId, inSessionId, acceptedGaldrNotificationId);
    }

    @Override
    public boolean clientSessionVideoRequestDeclined(Serializable userId, String inSessionId, String declinedGaldrNotificationId, String refusedValue, int reason, String detail) {
        return this.sessionCalls.clientSessionVideoRequestDeclined(userId, inSessionId, declinedGaldrNotificationId, refusedValue, reason, detail);
    }

    @Override
    public boolean clientSessionVideoRequestCanceled(Serializable userId, String inSessionId, String canceledGalrdNotificationId, String phone) {
        return this.sessionCalls.clientSessionVideoRequestCanceled(userId, inSessionId, canceledGalrdNotificationId, phone);
    }

    /**
     * Connection callbacks update both the HLClient-wide status and this object's status. The
     * internal status only moves to CONNECTING from NO_CONNECTION.
     */
    @Override
    public void onGaldrClientConnecting() {
        Timber.d("onGaldrClientConnecting");
        HLClient.INSTANCE.setHlConnectionStatus(HLConnectionStatus.CONNECTING);
        setConnectionStatus(ConnectionStatus.CONNECTING);
    }

    @Override
    public void onGaldrClientConnected() {
        Timber.d("onGaldrClientConnected");
        setConnectionStatus(ConnectionStatus.CONNECTED);
        HLClient.INSTANCE.setHlConnectionStatus(HLConnectionStatus.CONNECTED);
    }

    /**
     * A protocol error marks HLClient as ERROR and runs the full shutdown, so the next startUp
     * builds a fresh client.
     */
    @Override
    public void onGaldrClientProtocolError(String message) {
        Timber.e("onGaldrClientProtocolError");
        HLClient.INSTANCE.setHlConnectionStatus(HLConnectionStatus.ERROR);
        shutdown();
    }

    /**
     * Forwards every field to a WorkboxMessageUpdatedEvent with no disclaimer or user check.
     * remoteWorkboxUpdated does the same for workbox changes.
     */
    @Override
    public boolean remoteWorkboxMessageUpdated(Serializable workboxId, Serializable messageId, Serializable timeStamp, String status, HashMap<String, Object> message, Serializable updaterCallableId) {
        EventBus.getDefault().post(new WorkboxMessageUpdatedEvent(
                workboxId,
                messageId,
                timeStamp,
                status,
                message,
                updaterCallableId
        ));

        return true;
    };

    @Override
    public boolean remoteWorkboxUpdated(Serializable workboxId, Serializable workboxOwnerId, String updateType) {
        EventBus.getDefault().post(new WorkboxUpdatedEvent(
                workboxId,
                workboxOwnerId,
                updateType
        ));

        return true;
    };

    /**
     * Returns each workspace id from the authentication manager as a user id, in the manager's
     * order; no workspaces gives an empty list.
     */
    @Override
    public List<Serializable> getAvailableUserIds() {
        List<Serializable> userIds = new ArrayList<>();
        for (Workspace workspace: authenticationManager.getWorkspaces()) {
            userIds.add(workspace.getId());
        }
        return userIds;
    }

    /**
     * Only logs during a call. Without a call id from the video manager, or without a client
     * state, it returns before building anything. Otherwise it records user, call session, client
     * state, log text, level and network type, then queues the map for the drain thread.
     */
    @Override
    public void sendCallLogEvent(LogLevel logLevel, String log) {
        HLGssVideoManager hlGssVideoManager = HLGssVideoManager.INSTANCE;
        if (hlGssVideoManager.getCallId() == null ||
            hlGaldrClientStateManager.getClientState() == null) {
            return;
        }

        HashMap<String, Object> params = createBaseMap("call.log");
        params.put("UserId", this.mCurrentUser.getId());
        params.put("SessionId", hlGssVideoManager.getCallId());
        params.put("GaldrClientState", hlGaldrClientStateManager.getClientState().toString());
        params.put("Log", log);
        params.put("LogLevel", logLevel.toString());
        // With no Context, the network type is computed from a null ConnectivityManager.
        String networkType = getContext() != null?
                Util.getNetworkType((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE)) :
                Util.getNetworkType(null);
        params.put("NetworkType", networkType);

        sendDiagnosticAnalytics(params);
    }

    /**
     * Builds a "call.entered" event from the base map, the user, the video session, the log text
     * and level, and the device fields from addDeviceInfo.
     */
    public void sendCallEnteredEvent(final String videoSessionId, final LogLevel logLevel, final String log) {
        Timber.d("ANDR-889 sendCallEnteredEvent");
        HashMap<String, Object> params = createBaseMap("call.entered");
        params.put("UserId", this.mCurrentUser.getId());
        params.put("SessionId", videoSessionId);
        params.put("Log", log);
        params.put("LogLevel", logLevel.toString());
        addDeviceInfo(params);

        sendDiagnosticAnalytics(params);
    }

    /**
     * Builds a "call.exited" event with the reason string and the device fields.
     */
    public void sendCallExitedEvent(final String videoSessionId, final String reason) {
        HashMap<String, Object> params = createBaseMap("call.exited");
        params.put("UserId", this.mCurrentUser.getId());
        params.put("SessionId", videoSessionId);
        params.put("Reason", reason);
        addDeviceInfo(params);

        sendDiagnosticAnalytics(params);
    }

    /**
     * Builds a "user.log" event without session or device fields. Any user log goes through the
     * same queue as call events.
     */
    public void sendUserLogEvent(LogLevel logLevel, String log) {
        HashMap<String, Object> params = createBaseMap("user.log");
        params.put("UserId", this.mCurrentUser.getId());
        params.put("Log", log);
        params.put("LogLevel", logLevel.toString());

        sendDiagnosticAnalytics(params);
    }

    /**
     * Adds the two lists to the "call.network" event as given, together with the network type and
     * session id.
     */
    public void sendNetworkEvent(List bandWidthUp, List bandWidthDown, String sessionId) {
        HashMap<String, Object> params = createBaseMap("call.network");
        params.put("UserId", this.mCurrentUser.getId());
        String networkType = getContext() != null?
                Util.getNetworkType((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE)) :
                Util.getNetworkType(null);
        params.put("NetworkType", networkType);
        params.put("PacketLoss", bandWidthUp);
        params.put("Bandwidth", bandWidthDown);
        params.put("SessionId", sessionId);

        sendDiagnosticAnalytics(params);
    }



    /**
     * Adds the device fields to the map. DeviceType joins brand, manufacturer and model with
     * single spaces. DeviceVersion is the SDK level as a decimal string. AppVersion is a fixed
     * string, and NetworkType is computed the same way as in sendCallLogEvent.
     */
    private void addDeviceInfo(HashMap<String, Object> params) {
        params.put("DeviceType", Build.BRAND + " " + Build.MANUFACTURER + " " + Build.MODEL);
        params.put("DeviceVersion", Integer.toString(Build.VERSION.SDK_INT));
        params.put("AppVersion", "3.4.0");

        String networkType = getContext() != null?
                Util.getNetworkType((ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE)) :
                Util.getNetworkType(null);
        params.put("NetworkType", networkType);
    }

    // Get stuff ready for our event
    private HashMap<String, Object> createBaseMap(final String event) {
        // Every diagnostic map starts with the send time in seconds, formatted with six decimals
        // under Locale.ROOT so the decimal mark is always '.'. For example, 1234567 ms becomes
        // "1234.567000". Type is the event name, Source is "mobile" and Retry is 0.
        final HashMap<String, Object> params = new HashMap<>();
        params.put("Timestamp", String.format(Locale.ROOT, "%.6f", System.currentTimeMillis() / 1000.0));
        params.put("Type", event);
        params.put("Source", "mobile");
        params.put("Retry", 0);
        return params;
    }

    private Enterprise getDefaultEnterprise() {
        return mCurrentUser.getDefaultEnterprise();
    }

    /**
     * Rebuilds the whole signed-in state from the given user's tokens. The token refresh comes
     * first, and its two new tokens go into mCurrentUser. Then come account info with a language
     * check, permissions, enterprises, the help space or its removal, on-call groups, recent
     * sessions, recent calls, session chats, and incoming and outgoing contact requests. The
     * callbacks are added in that order, and each one returns the Deferred of its call. The final
     * blocks post a sticky RefreshUserEvent on success, or RefreshUserEvent with the error,
     * rethrown, on failure.
     */
    Deferred refreshUser(UserInterface user) {
        Timber.d("refreshUser");

        final Deferred deferred = this.authenticationManager.refreshUserToken(user.getAuthToken(), user.getRefreshToken());

        deferred.addCallback(new Callback<Object[]>() {
            @Override
            public Object cb(Object[] objects) throws Exception {
                // The token pair from the refresh becomes the current user's auth and refresh
                // token. A fresh HLUser is made if nobody is signed in.
                setCurrentUser(objects);

                final Deferred infoDeferred = HLGaldrClient.this.updateUserInfo(user);
                infoDeferred.addCallback(o -> {
                    HLGaldrClient.this.checkAndSaveLanguage((Account) o);
                    return o;
                });

                return infoDeferred;
            }
        });

        deferred.addCallback(o -> {
            return HLGaldrClient.this.updateUserPermissions();
        });

        deferred.addCallback(o -> {
            return HLGaldrClient.this.updateUserEnterprises();
        });

        deferred.addCallback(o -> {
            // The help space needs both enterprise membership and "has_personal_room". Otherwise
            // any help space is removed from the user and the refresh event is posted with no
            // error.
            if ( user.inEnterprise() &&  HLPermissions.check("has_personal_room")) {
                return HLGaldrClient.this.getUserHelpSpaceUrl();
            } else {
                user.removeHelpSpace();
                EventBus.getDefault().post(new RefreshUserHelpSpaceUrlEvent());
                return true;
            }
        });

        deferred.addCallback(o -> {
            // On-call groups are fetched only for enterprise members with "call_rollover", using
            // the first 100 groups with an empty query.
            if ( user.inEnterprise() && HLPermissions.check("call_rollover")) {
                return HLGaldrClient.this.updateUserOnCallGroups("", 1, 100);
            }

            return true;
        });

        deferred.addCallback(o -> updateRecentSessions());

        deferred.addCallback(o -> updateRecentCalls());

        deferred.addCallback(o-> getRecentSessionChats());

        deferred.addCallback(o -> updateIncomingContactRequests());

        deferred.addCallback(o -> updateOutgoingContactRequests());

        deferred.addBlocks(o -> {
            Timber.d("successfully refreshed everything");
            EventBus.getDefault().postSticky(new RefreshUserEvent());

            return true;
        },  s -> {
            Timber.e(s, "Error refreshing user");
            EventBus.getDefault().post(new RefreshUserEvent(s));
            throw (Exception) s;
        });

        // Runs at call time, before any step of the chain has finished, so it uses the enterprise
        // branding already stored on the current user.
        if(getCurrentUser().getDefaultEnterprise()!=null&&getCurrentUser().getDefaultEnterprise().getBranding()!=null&&getCurrentUser().getDefaultEnterprise().getBranding().isEnabled()) {
            ThemeManager.getInstance().setMainColor(getContext(), getEnterpriseColor(), true);
        }

        return deferred;
    }

    /**
     * Chooses which user gets the new tokens by comparing the given refresh token with
     * loginUser's. On a match loginUser is updated; otherwise mCurrentUser is. TextUtils.equals
     * treats two nulls as equal.
     */
    public void updateTokens(Object[] authAndRefreshTokens, String refreshToken) {
        if (this.loginUser != null && TextUtils.equals(refreshToken, this.loginUser.getRefreshToken())) {
            this.loginUser.updateTokens(authAndRefreshTokens);
        } else if (this.mCurrentUser != null) {
            this.mCurrentUser.updateTokens(authAndRefreshTokens);
        }
    }

    /**
     * Index 0 is read as the auth token and index 1 as the refresh token. When nobody is signed
     * in, a new HLUser is built from them through setCurrentUser, which also rebuilds active
     * sessions. Otherwise only the two tokens of the existing user change.
     */
    private void setCurrentUser(Object[] newUser) {
        if (mCurrentUser == HLUser.NULL_USER) {
            setCurrentUser(new HLUser((String) newUser[0], (String) newUser[1]));
        } else {
            mCurrentUser.setAuthToken((String) newUser[0]);
            mCurrentUser.setRefreshToken((String) newUser[1]);
        }
    }

    /**
     * Direct call with only the link id: no token and no wrapper.
     */
    public Deferred getLinkDataCenter(final String linkId) {
        return mGaldrClient.getLinkDataCenter(linkId);
    }

    /**
     * Stops the drain thread. shutdown does not interrupt a running drain pass, and the wait is
     * capped at two seconds, so a pass blocked in its one-minute poll can outlast it. The field is
     * then nulled, which stops SendDiagnosticsRunnable from rescheduling and makes startUp build a
     * new pool. Queued events stay in the deque and are only counted in the log.
     */
    private void shutdownDiagnosticPoolThread() {
        if (this.diagnosticThreadPool != null) {
            this.diagnosticThreadPool.shutdown();
            try {
                if (!this.diagnosticThreadPool.awaitTermination(2, TimeUnit.SECONDS)) {
                    Timber.w("^^^^ diagnostic thread pool not done shutting down after 2 seconds");
                }
            } catch (InterruptedException e) { }
            this.diagnosticThreadPool = null;
        }

        if (this.diagnosticEvents != null && ! this.diagnosticEvents.isEmpty()) {
            Timber.d("^^^^ diagnostic event queue contains %s events after thread pool shutdown", this.diagnosticEvents.size());
        }
    }

    private void setUnavailabilityTimer() {
    }

}
