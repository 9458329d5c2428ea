/*
 * Wraps a GSS connection for subclasses. It starts with a NullClient placeholder, and connectToGss
 * replaces it with a GssClient built from the session auth's server URL, with this object as the
 * delegate. The underscore methods forward authenticate, info, join, leave, pending-call checks
 * and commands to the current client, and most of them send the participant token that the
 * _authenticate callback stores. All delegate callbacks here only log or return fixed values.
 * shutdownGssClient stops the client, restores the placeholder and clears the join data.
 */
package com.renvevex.lime.hlsdk.models.gss;

import android.text.TextUtils;

import com.renvevex.libballyhooj.client.NullClient;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.gss.GssClient;
import com.renvevex.libballyhooj.gss.GssClientDelegate;
import com.renvevex.libballyhooj.gss.GssClientInterface;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.Chat;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssSessionReadyInfo;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.RejectedReason;
import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory;
import com.renvevex.lime.hlsdk.client.HLClient;

import java.io.InputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

abstract public class HLGssClient implements GssClientDelegate, GssSessionHolder {

    /**
     * This is the permission that makes the participant an owner in _authenticate; any other
     * permission set makes it a guest.
     */
    public static final String PARTICIPANT_TYPE_OWNER = "owner";
    public static final String PARTICIPANT_TYPE_GUEST = "guest";

    public static final String AR_CHANNEL_OPENTOK = "opentok";
    public static final String AR_CHANNEL_VIDEO = "video";

    private static final String GSS_SCHEME = "gss";

    private static final String GSS_SCHEME_SECURE = "gss+ssl";

    private static final String CLIENT_PLATFORM = "android";

    private static final int GSS_PORT = 443;

    /**
     * Schema versions 10 through 17 are offered in _join; getSchema reports the stored state's
     * version once a state exists.
     */
    private static final Integer[] SUPPORTED_SCHEMAS = {10, 11, 12, 13, 14, 15, 16, 17};

    /**
     * Because this starts as the shared NullClient placeholder, isActive is false until
     * connectToGss installs a GssClient, and it becomes false again when shutdownGssClient
     * restores the placeholder.
     */
    GssClientInterface mGssClient = NullClient.getInstance();

    String requestId;
    String callId;
    GssSessionAuth mGssSessionAuth;
    GssSessionJoinResponse mGssSessionJoinResponse;
    SessionType mSessionType;
    int mRevision;
    String mParticipantToken;
    GssSessionReadyInfo mGssSessionReadyInfo;
    GssSessionState mGssSessionState;
    /**
     * Guest by default; each successful authentication callback overwrites it.
     */
    String mParticipantType = PARTICIPANT_TYPE_GUEST;

    HLGssClient() {
    }

    /**
     * Active is decided only by the type of the current client, so any client other than a
     * NullClient counts.
     */
    public boolean isActive() {
        return !(mGssClient instanceof NullClient);
    }

    public void setSessionAuth(GssSessionAuth auth) {
        mGssSessionAuth = auth;
    }

    public String getCallId() {
        // A held join response wins even when its own call id is null. Otherwise the stored id is
        // returned only if it is non-empty, so an empty string gives null, as does a missing id.
        if (mGssSessionJoinResponse != null) {
            return mGssSessionJoinResponse.getCallId();
        } else if (!TextUtils.isEmpty(callId)) {
            return callId;
        }

        return null;
    }

    @Override
    public GssSessionState getGssSessionState() {
        // When no state has been stored, the factory's dummy state is returned instead of null.
        return mGssSessionState == null ? GssSessionStateFactory.getInstance().getDummyState()
                : mGssSessionState;
    }

    public int getSchema() {
        // This reads the stored field directly rather than calling getGssSessionState, so with no
        // state the result is 1, not the dummy state's version.
        if (mGssSessionState != null) {
            return mGssSessionState.getVersion();
        }
        return 1;
    }

    public void connectToGss() {

        Timber.d(">>>>>>> connecting to GSS on: %s", this);
        // Without session auth nothing happens beyond the warning: no client is created and
        // isActive keeps its current value.
        if (mGssSessionAuth == null) {
            Timber.w("failed to connect to GSS: session auth is null");
            return;
        }

        ConnectionConfiguration config = createConnectionConfigurationFromUrl();
        // an already active GSS client is kept

        if (!isActive()) {
            mGssClient = new GssClient(config);
            Timber.d(">>>>>>> new GssClient: %s", mGssClient);
            // Registering this object as the delegate routes the new client's GssClientDelegate
            // callbacks to the methods below or to their overrides.
            mGssClient.setGssClientDelegate(this);
        }
    }

    ConnectionConfiguration createConnectionConfigurationFromUrl() {

        if (mGssSessionAuth == null) {
            Timber.w("failed to create connection configuration: session auth is null");
            return null;
        }

        final String url = mGssSessionAuth.getGssServer();
        ConnectionConfiguration config = null;

        try {
            final URI uri = new URI(url);
            String host = uri.getHost();

            // SSL is used only for the exact scheme gss+ssl; plain gss or any other scheme
            // connects without it.
            boolean isSsl = GSS_SCHEME_SECURE.equals(uri.getScheme());
            int port = (uri.getPort() > 0) ? uri.getPort() : GSS_PORT;

            config = new ConnectionConfiguration(host, port, isSsl, "401", "118", HLClient.INSTANCE.getTorvaTorApiKey());
        } catch (Exception e) {
            Timber.e(e, "failed to parse GSS URL: %s", url);
        }

        return config;
    }

    Deferred _authenticate(String authToken, String deviceId, String version) {
        // The callback is attached to the same Deferred that is returned. It stores the token that
        // _info, _join, _leave and _checkPendingCall later send.
        Deferred result = mGssClient.authenticate(authToken, deviceId, version);
        result.addCallback(new Callback<Access>() {
            @Override
            public Object cb(Access access) throws Exception {
                mParticipantToken = access.getToken();
                mSessionType = access.getSessionType();
                // The participant is an owner only when the permissions contain the literal owner;
                // every other case, including an empty list, makes it a guest.
                if (access.getPermissions().contains(PARTICIPANT_TYPE_OWNER)) {
                    setParticipantType(PARTICIPANT_TYPE_OWNER);
                } else {
                    setParticipantType(PARTICIPANT_TYPE_GUEST);
                }
                return true;
            }
        });
        return result;
    }

    Deferred _info() {
        // The stored participant token stays null until an authentication callback has run.
        return mGssClient.info(mParticipantToken);
    }

    Deferred _join(final String gssServer, String joinToken, String callId) {
        HashMap<String, Object> channelInfo = new HashMap<>();
        // Only the video channel is advertised, and the client is marked as not AR capable.
        channelInfo.put("ar_channel", new Object[]{AR_CHANNEL_VIDEO});
        channelInfo.put("ar_capable", false);

        // A current user on HLClient is required, because both the title and the location are read
        // from it.
        String userTitle = HLClient.INSTANCE.getCurrentUser().getTitle();
        String userLocation = HLClient.INSTANCE.getCurrentUser().getLocation();

        return mGssClient.join(mParticipantToken, gssServer, SUPPORTED_SCHEMAS, joinToken,
                channelInfo, callId, userTitle, userLocation, CLIENT_PLATFORM);
    }

    Deferred _leave() {
        return mGssClient.leave(mParticipantToken);
    }

    Deferred _checkPendingCall() {
        return mGssClient.checkPendingCall(mParticipantToken);
    }

    Deferred _sendCommand(String session, String eventName, Object[] args) {
        Deferred gssCommandResult = mGssClient.sendCommand(session, eventName, args);
        // No-op success and error handlers, each returning null, are attached before the Deferred
        // is handed back to the caller.
        gssCommandResult.addBlocks(value -> null, error -> null);
        return gssCommandResult;
    }

    Deferred _castCommand(String session, String eventName, Object[] args) {
        Deferred castCommandResult = mGssClient.castCommand(session, eventName, args);
        castCommandResult.addBlocks(value -> null, error -> null);
        return castCommandResult;
    }

    @Override
    public Object gssClientSessionCommand(String userId, String sessionId, String sourceId, String commandName, HashMap<String, Object> params) {
        Timber.d("gssClientSessionCommand");

        return null;
    }

    @Override
    public boolean gssClientSessionChat(String userId, String sessionId, String sourceId, String chatId) {
        Timber.d("gssClientSessionChat");

        return false;
    }

    @Override
    public boolean gssReceptionRequested(String userId, String sessionId, ReceptionUser receptionUser) {
        // receptionUser is dereferenced for the log line, so a null user throws before false is
        // returned.
        Timber.d("gssClientReceptionRequested for user %s", receptionUser.getDisplayName());

        return false;
    }

    protected void shutdownGssClient() {
        Timber.d(">>>>>>> shutdownGssClient");

        // stop is called only on a real client; the placeholder is never stopped.
        if (!(mGssClient instanceof NullClient)) {
            Timber.d(">>>>>>> shutdownGssClient:: stop was called on: %s", mGssClient);
            mGssClient.stop();
        }

        // Restoring the placeholder makes isActive false. Only the ready info and the join
        // response are cleared; the token, auth, session state and participant type keep their
        // values.
        mGssClient = NullClient.getInstance();
        mGssSessionReadyInfo = null;
        // With the join response cleared, getCallId falls back to the stored callId field.
        mGssSessionJoinResponse = null;

        // This runs last, after the client fields are reset, and needs HLClient's Galdr client to
        // be non-null.
        HLClient.INSTANCE.getHlGaldrClient().invalidateRecentActiveSessions();

        Timber.d(">>>>>>> shutdownGssClient finished");
    }

    private void setParticipantType(@ParticipantType String participantType) {
        mParticipantType = participantType;
    }

    @ParticipantType
    String getParticipantType() {
        return mParticipantType;
    }

    /**
     * SOURCE retention drops this empty marker at compile time, so it adds no runtime check on the
     * strings passed to setParticipantType.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ParticipantType {
    }

    @Override
    public boolean gssChatCreated(String userId, String sessionId, Chat chat) {
        return false;
    }

    @Override
    public boolean gssChatMessageReceived(String userId, String sessionId, String chatId, ChatMessage chatMessage) {
        // Returns true, unlike most defaults in this class, which return false.
        return true;
    }

    @Override
    public boolean gssChatRemoved(String userId, String sessionId, String chatId) {
        return false;
    }

    @Override
    public boolean gssChatUsersAdded(String userId, String sessionId, String chatId, String[] userIds) {
        return false;
    }

    @Override
    public boolean gssChatUsersRemoved(String userId, String sessionId, String chatId, String[] userIds) {
        return false;
    }

    @Override
    public boolean gssClientStateBatchChanged(String userId, String sessionId, String from, ArrayList<GssStateCommand> commands, String checkSum, int revisionId) {
        // Batch and single state changes are ignored here: the base class returns false and
        // touches neither mRevision nor mGssSessionState.
        return false;
    }

    @Override
    public boolean gssClientStateChanged(String userId, String sessionId, String from, GssStateCommand gssStateCommand, int revisionId) {
        return false;
    }


    @Override
    public boolean gssHostChanged(String userId, String sessionId, String hostId) {
        return true;
    }

    @Override
    public boolean gssParticipantMuted(String mutedUserId, String sessionId, String mutedUserParticipantId, String hostParticipantId) {
        return false;
    }

    @Override
    public boolean gssParticipantRejected(String whoThisMessageIsForId, String sessionId, String from, RejectedReason rejectedReason, String rejectedUserId, String rejectedUserName) {
        return false;
    }

    @Override
    public boolean gssReceptionCancelled(String userId, String sessionId, String requesterId) {
        return false;
    }

    @Override
    public boolean gssSessionAlertMessage(String userId, String sessionId, String message, int priority) {
        return false;
    }

    @Override
    public boolean gssSessionReady(String userId, String sessionId, String participantId, GssSessionReadyInfo gssSessionReadyInfo, String callId, Integer timeoutBase) {
        // The base class does not store the ready info or call id passed here, so
        // mGssSessionReadyInfo keeps its previous value.
        return false;
    }

    @Override
    public boolean gssSessionVideoEnded(String userId, String sessionId, String reason) {
        return false;
    }

    @Override
    public boolean gssStateRefreshed(String userId, String sessionId, GssSessionState gssSessionState, Integer revision) {
        // The refreshed state is not stored here, so getGssSessionState keeps returning the
        // previous state or the dummy.
        return false;
    }

    @Override
    public boolean gssStreamClosed(String userId, String sessionId, String participantId, String streamId) {
        return false;
    }

    @Override
    public boolean gssStreamMessage(String streamId, String purpose, Integer version, Object[] params, InputStream payload) {
        return false;
    }

    @Override
    public boolean gssStreamRequested(String userId, String sessionId, String participantId, String streamId) {
        return false;
    }

    @Override
    public boolean onGssClientConnected() {
        return false;
    }

    @Override
    public boolean onGssClientConnecting() {
        return false;
    }

    @Override
    public boolean onGssClientProtocolError(String error) {
        return false;
    }

}
