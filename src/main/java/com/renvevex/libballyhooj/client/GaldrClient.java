package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.LinkDataCenter;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.SessionChat;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo;
import com.renvevex.libballyhooj.comm.Client;
import com.renvevex.libballyhooj.comm.ConnectionConfiguration;
import com.renvevex.libballyhooj.comm.Deserializer;
import com.renvevex.libballyhooj.comm.RclMiddleMan;
import com.renvevex.libballyhooj.comm.models.Request;
import com.renvevex.libballyhooj.comm.models.Response;
import com.renvevex.libballyhooj.deferred.Callback;
import com.renvevex.libballyhooj.deferred.Deferred;
import com.renvevex.libballyhooj.deferred.Errback;
import com.renvevex.libballyhooj.deferred.FnCommand;
import com.renvevex.libballyhooj.deferred.RemoteCommand;
import com.renvevex.libballyhooj.exceptions.BallyhooException;
import com.renvevex.libballyhooj.exceptions.BallyhooExceptionDB;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import timber.log.Timber;

/**
 * API used for communication with the Galdr server.
 */
public class GaldrClient extends Client implements GaldrClientInterface, RclMiddleMan.RequestCallback {

    /**
     * Success callback for calls whose payload the caller does not need. The response is ignored
     * and the result becomes true whatever the server sent.
     */
    private static final Callback<Response<?>> DEFAULT_RESPONSE = aVoid -> true;

    /**
     * Null until setUserId. isCurrentAliasUser compares incoming ids against its string form.
     */
    private Serializable currentUserId;
    /**
     * Null until setDelegate. Connection callbacks and remote commands call it without a null
     * check, so set the delegate before connecting.
     */
    private GaldrClientDelegate mGaldrClientDelegate = null;

    public GaldrClient(ConnectionConfiguration connectionConfiguration) {
        super(connectionConfiguration);
    }

    /**
     * Sets the FnCommand for this object.
     *
     * @param fnCommand the FnCommand to use for method invocations.
     */
    public void setFnCommand(FnCommand fnCommand) {
        // Stored in the field inherited from Client.
        mFnCommand = fnCommand;
    }

    /**
     * Sets the user id associated with this connection.
     *
     * @param userId the user id associated with this connection.
     */
    @Override
    public void setUserId(Serializable userId) {
        this.currentUserId = userId;
    }

    /**
     * Sets the RemoteCommand for this object.
     *
     * @param remoteCommand the RemoteCommand to use for method invocations.
     */
    public void setRemoteCommand(RemoteCommand remoteCommand) {
        // Stored in the field inherited from Client.
        mRemoteCommand = remoteCommand;
    }

    /**
     * Sets up the delegate for this object. The delegate is notified of remote command invocations and connection
     * events.
     *
     * @param delegate GaldrClientDelegate object
     */
    @Override
    public void setDelegate(GaldrClientDelegate delegate) {
        this.mGaldrClientDelegate = delegate;
    }


    @Override
    public Deferred anonymousAuthenticate(final String orgId, final String uuid) {
        Request request = new Request("anonymous_authenticate", new Object[]{orgId, uuid});
        Deferred deferred = doRemoteMethod(request);
        // Logs, then rethrows the same throwable instead of going through getDefaultErrback.
        deferred.addBlocks((Response<?> response) -> response.getResponse(), e -> {
            Timber.e(e, "Error authenticating anonymously");
            throw (Exception) e;
        });

        return deferred;
    }

    @Override
    public Deferred userAuthenticate(final String username, final String password, final String orgId) {
        Request request = new Request("user_authenticate", new Object[]{username, password, orgId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                getDefaultErrback("Error authenticating"));

        return deferred;
    }

    @Override
    public Deferred userCancelUnavailable(final String userId) {
        Request request = new Request("user_cancel_unavailable", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                getDefaultErrback("Error cancelling unavailable"));

        return deferred;
    }

    @Override
    public Deferred userRefreshToken(final String userId, final String refreshToken) {
        Request request = new Request("user_refresh_token", new Object[]{userId, refreshToken});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                new Errback() {
                    @Override
                    public Object eb(Throwable e) throws Exception {
                        Timber.e(e, "ANDR-2530 error refreshing user token");
                        // An expired-token error is replaced by a BallyhooException with the
                        // INVALID_TOKEN code, and every other error is returned unchanged. Callers
                        // check the same code here as for instant login.
                        if (BallyhooExceptionDB.isAuthTokenExpiredException(e))
                            return new BallyhooException(BallyhooExceptionDB.INVALID_TOKEN.getCode());
                        else
                            return e;
                    }
                });

        return deferred;
    }

    @Override
    public Deferred instantUserAuthenticate(final String instantToken, final String userId) {
        // The arguments go out as userId then instantToken, the reverse of this method's parameter
        // order.
        Request request = new Request("authenticate_from_url", new Object[]{userId, instantToken});
        Deferred deferred = doRemoteMethod(request, 5);
        // The same mapping as userRefreshToken: an expired token is reported with the
        // INVALID_TOKEN code, and other errors are returned as they arrived.
        deferred.addBlocks((Response<?> response) -> response.getResponse(), e -> {
            Timber.e(e, "Error authenticating instant user with: %s", userId);
            if (BallyhooExceptionDB.isAuthTokenExpiredException(e))
                return new BallyhooException(BallyhooExceptionDB.INVALID_TOKEN.getCode());
            else
                return e;
        });

        return deferred;
    }

    @Override
    public Deferred userExchangeToken(String existingToken, String publicToken) {
        Request request = new Request("user_exchange_token", new Object[]{existingToken, publicToken});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                getDefaultErrback("Error exchange token"));

        return deferred;
    }

    @Override
    public Deferred userPasswordPolicy() {
        Request request = new Request("user_password_policy", new Object[]{});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializePasswordPolicy(response.getResponse()),
                getDefaultErrback("Error getting personal user password policy"));

        return deferred;
    }


    @Override
    public Deferred userGetPersonalRoomUrl(String userId) {
        Request request = new Request("user_get_personal_room_url", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                getDefaultErrback("Error getting user personal room url"));

        return deferred;
    }

    @Override
    public Deferred userGetInfo(String userId) {
        Request request = new Request("user_get_info", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeAccount(response.getResponse()),
                getDefaultErrback("Error getting user info"));

        return deferred;
    }

    @Override
    public Deferred userGetLanguages(final String userId) {
        Request request = new Request("user_get_languages", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                getDefaultErrback("Error getting user languages"));

        return deferred;
    }

    @Override
    public Deferred userGetWorkspaces(final String userId) {
        Request request = new Request("user_get_workspaces", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Every element must be a Map, or the cast throws ClassCastException. An empty server
            // array gives an empty list.
            Object[] responseArray = (Object[]) response.getResponse();
            Workspace[] workspaces = new Workspace[responseArray.length];
            for (int i = 0; i < responseArray.length; i++)
                workspaces[i] = Deserializer.deserializeWorkspace((Map<String, Object>) responseArray[i]);

            // Arrays.asList wraps the array, so the sort reorders it in place. The returned list
            // is fixed-size, and callers cannot add or remove workspaces from it. Sorting relies
            // on Workspace's natural ordering.
            List<Workspace> workspaceList = Arrays.asList(workspaces);
            Collections.sort(workspaceList);
            return workspaceList;
        }, getDefaultErrback("Error getting user workspaces"));

        return deferred;
    }

    @Override
    public Deferred userSetAvatar(final String userId, byte[] avatarData) {
        // The avatar bytes travel as a stream attachment beside the positional arguments. A null
        // array throws NullPointerException when the stream is built, before anything is sent.
        Request request = new Request("user_set_avatar", new Object[]{userId},
                new InputStream[]{new ByteArrayInputStream(avatarData)});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeAvatar(response.getResponse()),
                getDefaultErrback("Error setting avatar"));

        return deferred;
    }

    /**
     * Like the other setters that use DEFAULT_RESPONSE, the result is always true on success and
     * the server payload is ignored.
     */
    @Override
    public Deferred userSetEmail(final String userId, final String email) {
        Request request = new Request("user_set_email", new Object[]{userId, email});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting email"));

        return deferred;
    }

    @Override
    public Deferred userSetLanguage(final String userId, final String language) {
        Request request = new Request("user_set_language", new Object[]{userId, language});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting language"));

        return deferred;
    }

    @Override
    public Deferred userSetLocation(String userId, String location) {
        Request request = new Request("user_set_location", new Object[]{userId, location});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting location"));

        return deferred;
    }

    @Override
    public Deferred userSetName(final String userId, final String name) {
        Request request = new Request("user_set_name", new Object[]{userId, name});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting name"));

        return deferred;
    }

    @Override
    public Deferred userSetOnCall(final String userId, final boolean onCall) {
        // The flag is sent boxed as a Boolean.
        Request request = new Request("user_set_on_call", new Object[]{userId, Boolean.valueOf(onCall)});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting on-call"));

        return deferred;
    }

    @Override
    public Deferred userSetPassword(String userId, String token, String password) {
        Request request = new Request("user_set_password", new Object[]{userId, token, password});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting password"));

        return deferred;
    }

    @Override
    public Deferred userSetPhone(final String userId, final String phone) {
        Request request = new Request("user_set_phone", new Object[]{userId, phone});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting phone number"));

        return deferred;
    }

    @Override
    public Deferred userSetTitle(final String userId, final String title) {
        Request request = new Request("user_set_title", new Object[]{userId, title});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting title"));

        return deferred;
    }

    @Override
    public Deferred userSetUnavailable(final String userId, final Integer unavailableTypeId,
                                       final String unavailableMessage) {
        // unavailableTypeId and unavailableMessage are sent exactly as given, null included.
        Request request = new Request("user_set_unavailable",
                new Object[]{userId, unavailableTypeId, unavailableMessage});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting unavailable"));

        return deferred;
    }

    @Override
    public Deferred userSetUsername(String userId, String username) {
        Request request = new Request("user_set_username", new Object[]{userId, username});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting username"));

        return deferred;
    }

    @Override
    public Deferred userSetStatus(String userId, String status) {
        Request request = new Request("user_set_status", new Object[]{userId, status});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting status"));

        return deferred;
    }

    @Override
    public Deferred userResetPassword(final String email) {
        Request request = new Request("user_reset_password", new Object[]{email});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resetting password"));

        return deferred;
    }

    @Override
    public Deferred userResendConfirmation(final String email) {
        Request request = new Request("user_resend_confirmation", new Object[]{email});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error resending confirmation"));

        return deferred;
    }

    @Override
    public Deferred userGetEnterprises(String userId) {
        Request request = new Request("user_get_enterprises", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request, 300);
        // Only the first enterprise in the server's list is used, and its "token" entry becomes
        // the id for a second request. An empty list gives false instead of an Enterprise, so
        // callers must handle both result types. When the list is non-empty, the callback returns
        // the nested Deferred from enterpriseGetInfo.
        deferred.addBlocks((Response<?> response) -> {
            Object[] responses = (Object[]) response.getResponse();
            if (responses.length > 0) {
                Map<String, Object> enterpriseResponse = (Map<String, Object>) responses[0];
                final String enterpriseId = (String) enterpriseResponse.get("token");
                // enterprise_get_info is sent with the enterprise id alone. userId is accepted by
                // enterpriseGetInfo but is not part of that request.
                Deferred enterpriseDeferred = enterpriseGetInfo(userId, enterpriseId);
                // Passes the Enterprise through unchanged.
                enterpriseDeferred.addCallback(new Callback<Enterprise>() {
                    @Override
                    public Object cb(Enterprise enterprise) throws Exception {
                        return enterprise;
                    }
                });
                return enterpriseDeferred;
            }

            return false;
        }, getDefaultErrback("Error getting enterprises"));

        return deferred;
    }

    @Override
    public Deferred userGetOnCallGroups(String userId, String query, int page, int pageSize) {
        Request request = new Request("user_search_on_call_groups", new Object[]{userId, query, page, pageSize});
        Deferred deferred = doRemoteMethod(request, 300);
        // The boolean given to deserializePaginatedCallableResult is true for on-call group
        // searches and false for contact searches throughout this class.
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializePaginatedCallableResult(response.getResponse(),
                true), getDefaultErrback("Error getting on-call groups"));
        return deferred;
    }

    @Override
    public Deferred userGetBranding(int enterpriseId) {
        Request request = new Request("user_get_branding", new Object[]{enterpriseId});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got branding");
            return Deserializer.deserializeBranding(response.getResponse());
        }, getDefaultErrback("Error getting branding"));
        return deferred;
    }

    @Override
    public Deferred userGetContact(String userId, int contactId) {
        Request request = new Request("user_get_contact", new Object[]{userId, contactId});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got contact");
            return Deserializer.deserializeBriefContact(response.getResponse());
        }, getDefaultErrback("Error getting contact"));
        return deferred;
    }

    @Override
    public Deferred userGetContacts(String userId, String query, int page, int pageSize) {
        Request request = new Request("user_search_contacts", new Object[]{userId, query, page, pageSize});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all contacts");
            return Deserializer.deserializePaginatedCallableResult(response.getResponse(), false);
        }, getDefaultErrback("Error getting contacts"));
        return deferred;
    }

    @Override
    public Deferred userSearchAllContacts(String userId, String query, int page, int pageSize) {
        // This is the only search that replaces a null query before sending. The other search
        // methods pass the query through exactly as given, null included.
        Request request = new Request("user_search_all_contacts",
                new Object[]{userId, query != null ? query : "", page, pageSize});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all contacts");
            return Deserializer.deserializePaginatedCallableResult(response.getResponse(), false);
        }, getDefaultErrback("Error getting contacts"));
        return deferred;
    }

    @Override
    public Deferred userSearchFavorites(String userId, String query, int page, int pageSize) {
        Request request = new Request("user_search_favorites", new Object[]{userId, query, page, pageSize});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all favorite contacts");
            return Deserializer.deserializePaginatedCallableResult(response.getResponse(), false);
        }, getDefaultErrback("Error getting favorite contacts"));
        return deferred;
    }

    @Override
    public Deferred userSearchOnCallGroupFavorites(String userId, String query, int page, int pageSize) {
        Request request = new Request("user_search_on_call_group_favorites",
                new Object[]{userId, query, page, pageSize});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all favorite on call groups");
            return Deserializer.deserializePaginatedCallableResult(response.getResponse(), true);
        }, getDefaultErrback("Error getting favorite on call groups"));
        return deferred;
    }

    @Override
    public Deferred userGetPermissions(String userId) {
        Request request = new Request("user_get_permissions", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                getDefaultErrback("Error getting permissions"));
        return deferred;
    }

    @Override
    public Deferred contactRequestCreate(String userId, String email, String name) {
        Request request = new Request("contact_request_create", new Object[]{userId, email, name});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<?> response) -> {
            Timber.v("Contact request sent to %s", email);
            return true;
        }, getDefaultErrback("Error creating contact request"));

        return deferred;
    }

    @Override
    public Deferred contactRequestGetIncoming(String userId) {
        // Receives the raw Response passed through by contactRequestGet. Every element must be a
        // Map, and an empty array gives an empty ContactRequest[].
        Deferred deferred = contactRequestGet(userId, "incoming");
        deferred.addBlocks((Response<?> response) -> {
            Object[] responseArray = (Object[]) response.getResponse();
            ContactRequest[] contactRequests = new ContactRequest[responseArray.length];
            for (int i = 0; i < responseArray.length; i++) {
                contactRequests[i] = Deserializer.deserializeContactRequest(
                        (Map<String, Object>) responseArray[i]);
            }

            return contactRequests;
        }, getDefaultErrback("Error getting incoming contact requests"));
        return deferred;
    }

    @Override
    public Deferred contactRequestGetOutgoing(String userId) {
        // Same shape as the incoming variant, with the outgoing direction.
        Deferred deferred = contactRequestGet(userId, "outgoing");
        deferred.addBlocks((Response<?> response) -> {
            Object[] responseArray = (Object[]) response.getResponse();
            ContactRequest[] contactRequests = new ContactRequest[responseArray.length];
            for (int i = 0; i < responseArray.length; i++) {
                contactRequests[i] = Deserializer.deserializeContactRequest(
                        (Map<String, Object>) responseArray[i]);
            }

            return contactRequests;
        }, getDefaultErrback("Error getting outgoin contact requests"));
        return deferred;
    }

    private Deferred contactRequestGet(String userId, String direction) {
        Request request = new Request("contact_request_get", new Object[]{userId, direction});
        Deferred deferred = doRemoteMethod(request);
        // Pass-through callback. The incoming and outgoing variants add their own blocks after it,
        // so they still receive the raw Response.
        deferred.addCallback((Response<Map<String, Object>> response) -> response);
        return deferred;
    }

    @Override
    public Deferred contactRequestUpdate(String userId, Serializable contactRequestId, ContactRequestAction action) {
        String actionStr = "";
        // Maps the enum to the server's action names. A null action throws NullPointerException
        // from the switch itself. A constant with no case here leaves actionStr at its initial
        // value, and that value is sent.
        switch (action) {
            case ACCEPT:
                actionStr = "accept";
                break;
            case REJECT:
                actionStr = "reject";
                break;
            case CANCEL:
                actionStr = "cancel";
                break;
        }

        Request request = new Request("contact_request_update", new Object[]{userId, contactRequestId, actionStr});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error updating contact request"));
        return deferred;
    }

    @Override
    public Deferred contactSendInvite(String userId, int contactId) {
        Request request = new Request("contact_send_invite", new Object[]{userId, contactId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("got session %s", session.getId());
            return session;
        }, getDefaultErrback("error sending invite to contact"));
        return deferred;
    }


    @Override
    public Deferred disclaimerAccept(String userId, boolean accepted) {
        Request request = new Request("disclaimer_accept", new Object[]{userId, Boolean.valueOf(accepted)});
        Deferred deferred = doRemoteMethod(request);
        // The result is true on success whatever the server returns.
        deferred.addBlocks((Response<Map<String, Object>> response) -> true, getDefaultErrback("error accepting disclaimer."));

        return deferred;
    }

    @Override
    public Deferred disclaimerAcceptForMeetingRoom(String userId, String meetingRoomId, boolean accepted) {
        Request request = new Request("disclaimer_accept_for_meeting_room",
                new Object[]{userId, meetingRoomId, Boolean.valueOf(accepted)});
        Deferred deferred = doRemoteMethod(request);
        // The result is true on success whatever the server returns.
        deferred.addBlocks((Response<Map<String, Object>> response) -> true,
                getDefaultErrback("error accepting disclaimer for meeting room."));

        return deferred;
    }

    @Override
    public Deferred disclaimerGet(String userId) {
        Request request = new Request("disclaimer_get", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeDisclaimer(response.getResponse()),
                getDefaultErrback("error getting disclaimer"));

        return deferred;
    }

    @Override
    public Deferred disclaimerGetForMeetingRoom(String userId, String meetingRoomId) {
        Request request = new Request("disclaimer_get_for_meeting_room", new Object[]{userId, meetingRoomId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeDisclaimer(response.getResponse()),
                getDefaultErrback("error disclaimer "));
        return deferred;
    }

    @Override
    public Deferred searchUser(String email, String name, int maxItems) {
        Request request = new Request("search_user", new Object[]{email, name, maxItems});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Every element must be a Map. Users are returned as a List, not an array.
            Object[] responseArray = (Object[]) response.getResponse();
            List<Object> users = new ArrayList<>();
            for (Object o : responseArray) {
                users.add(Deserializer.deserializeUser((Map<String, Object>) o));
            }
            return users;
        }, e -> {
            Timber.e(e, "Error searching for users");
            throw (Exception) e;
        });

        return deferred;
    }

    @Override
    public Deferred recommendSyncAddressbook(String userId, ArrayList<String> hashedContacts) {
        // Maps the MD5 of each lowercased contact back to the original contact
        HashMap<String, String> hashedContactsMap = new HashMap<>();
        for (String contact : hashedContacts) {
            hashedContactsMap.put(Utils.convertToMD5(contact.toLowerCase()), contact);
        }
        Request request = new Request("recommend_sync_addressbook", new Object[]{userId, hashedContacts});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Object[] response2 = (Object[]) response.getResponse();
            List<String> contacts = new ArrayList<>();
            for (Object c : response2) {
                if (hashedContactsMap.get(String.valueOf(c)) != null) {
                    contacts.add(hashedContactsMap.get(c));
                }
            }
            return contacts;
        }, getDefaultErrback("Error getting recommended contacts"));
        return deferred;
    }

    @Override
    public Deferred contactDelete(String userId, Serializable contactId) {
        Request request = new Request("contact_delete", new Object[]{userId, contactId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting contact"));
        return deferred;
    }

    @Override
    public Deferred contactFavorite(String userId, Serializable contactId, boolean favorite) {
        // The flag chooses between two server methods instead of being sent as an argument.
        String method = favorite ? "contact_favorite" : "contact_unfavorite";
        Request request = new Request(method, new Object[]{userId, contactId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE,
                getDefaultErrback("Error toggling contact favorite"));

        return deferred;
    }

    @Override
    public Deferred contactTag(String userId, Serializable contactId, String tag) {
        Request request = new Request("contact_tag", new Object[]{userId, contactId, tag});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error tagging contact"));

        return deferred;
    }

    @Override
    public Deferred contactUntag(String userId, Serializable contactId, String tag) {
        Request request = new Request("contact_untag", new Object[]{userId, contactId, tag});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error removing tag"));

        return deferred;
    }

    @Override
    public Deferred groupFavorite(String userId, Serializable groupId, boolean favorite) {
        // The flag chooses between two server methods instead of being sent as an argument.
        String method = favorite ? "group_favorite" : "group_unfavorite";
        Request request = new Request(method, new Object[]{userId, groupId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error toggling group favorite"));

        return deferred;
    }


    @Override
    public Deferred enterpriseGetInfo(String userId, final String enterpriseId) {
        Request request = new Request("enterprise_get_info", new Object[]{enterpriseId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeEnterprise(response.getResponse()),
                getDefaultErrback("Error getting enterprise info"));

        return deferred;
    }


    @Override
    public Deferred enterprisePasswordPolicy(final String enterpriseId) {
        Request request = new Request("enterprise_password_policy", new Object[]{enterpriseId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializePasswordPolicy(response.getResponse()),
                getDefaultErrback("Error getting enterprise password policy"));

        return deferred;
    }

    @Override
    public Deferred enterpriseSearchUsers(String userId, String enterpriseId, String query, int page, int pageSize) {
        Request request = new Request("enterprise_search_users",
                new Object[]{userId, enterpriseId, query, page, pageSize});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got enterprise users");
            return Deserializer.deserializePaginatedCallableResult(response.getResponse(), false);
        }, getDefaultErrback("Error getting enterprise users"));
        return deferred;
    }

    @Override
    public Deferred enterpriseGetContacts(String userId, String query, int page, int pageSize) {
        // This enterprise query is sent under the user_search_team method name.
        Request request = new Request("user_search_team", new Object[]{userId, query, page, pageSize});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got all enterprise contacts");
            return Deserializer.deserializePaginatedCallableResult(response.getResponse(), false);
        }, getDefaultErrback("Error getting enterprise contacts"));
        return deferred;
    }

    @Override
    public Deferred enterpriseGetUsers(String enterpriseId) {
        Request request = new Request("enterprise_get_users", new Object[]{enterpriseId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Timber.v("got all enterprise users");
            return response.getResponse();
        }, getDefaultErrback("Error getting enterprise users"));
        return deferred;
    }

    @Override
    public Deferred enterpriseGetCallTags(String enterpriseId) {
        Request request = new Request("enterprise_get_call_tags", new Object[]{enterpriseId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Object[] response2 = (Object[]) response.getResponse();
            // Each element is cast to String, so a non-string tag throws ClassCastException. The
            // result is a String[], even though the deferred is declared with List<String>.
            String[] tags = new String[response2.length];
            for (int i = 0; i < response2.length; i++) {
                String o = (String) response2[i];
                tags[i] = o;
            }

            return tags;
        }, getDefaultErrback("Error getting enterprise call tags"));
        return deferred;
    }

    @Override
    public Deferred deviceSetState(String deviceState) {
        Request request = new Request("device_set_state", new Object[]{deviceState});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting device state"));

        return deferred;
    }

    @Override
    public Deferred deviceDeletePushId(String userId, String pushId) {
        Request request = new Request("device_delete_push_id", new Object[]{userId, pushId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error deleting push id"));

        return deferred;
    }

    @Override
    public Deferred deviceSetPushId(String userId, String pushId, String deviceId) {
        try {
            // UTF-8 is a charset every Java platform is required to support, so the catch below is
            // not expected to run. The push id is sent as bytes, together with the fixed platform
            // string "GCM" and the device id.
            byte[] pushIdBytes = pushId.getBytes("UTF-8");
            Request request = new Request("device_set_push_id",
                    new Object[]{userId, pushIdBytes, "GCM", deviceId});
            Deferred deferred = doRemoteMethod(request);
            deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting push id"));
            return deferred;
        } catch (UnsupportedEncodingException e) {
            Timber.e(e, "exception while setting push id");
            // On the encoding failure no request is sent; the error is handed to raiseError.
            return raiseError(e);
        }
    }

    @Override
    public Deferred connPing() {
        Request request = new Request("conn_ping", new Object[]{});
        Deferred deferred = doRemoteMethod(request, 10);
        // Only a success callback is added, so failures are not logged here.
        deferred.addCallback(DEFAULT_RESPONSE);

        return deferred;
    }

    @Override
    public Deferred connRegister(final String userId, final String sessionToken) {
        Request request = new Request("conn_register", new Object[]{userId, sessionToken});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error registering connection"));

        return deferred;
    }

    @Override
    public Deferred connUnregister(String userId, final String sessionToken) {
        Request request = new Request("conn_unregister", new Object[]{userId, sessionToken});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error unregistering connection"));

        return deferred;
    }

    @Override
    public Deferred diagnosticAnalytics(String userId, HashMap<String, Object> analytics) {
        Request request = new Request("diagnostic_analytics", new Object[]{userId, analytics});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error sending analytics"));

        return deferred;
    }

    @Override
    public Deferred diagnosticUploadLogFile(String userId, String logsid, String filename,
                                            byte[] data) {
        // The log bytes go as a stream attachment. A null array throws NullPointerException before
        // sending.
        Request request = new Request("diagnostic_upload_log_file", new Object[]{userId, logsid, filename},
                new InputStream[]{new ByteArrayInputStream(data)});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error uploading log file"));

        return deferred;
    }


    @Override
    public Deferred callAddComment(final String userId, String logsid, String message) {
        Request request = new Request("call_add_comment", new Object[]{userId, logsid, message});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call comment"));

        return deferred;
    }

    @Override
    public Deferred callAddTags(final String userId, String logsid, String[] tags) {
        Request request = new Request("call_add_tags", new Object[]{userId, logsid, tags});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding call tags"));

        return deferred;
    }

    @Override
    public Deferred callGetComments(final String userId, String logsid) {
        Request request = new Request("call_get_comments", new Object[]{userId, logsid});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Object[] responseArray = (Object[]) response.getResponse();
            CallComment[] callComments = new CallComment[responseArray.length];
            for (int i = 0; i < responseArray.length; i++) {
                // Each element must be a Map, or the cast throws ClassCastException.
                callComments[i] = Deserializer.deserializeCallComment((Map<String, Object>) responseArray[i]);
            }
            return callComments;
        }, getDefaultErrback("Error getting call comments"));

        return deferred;
    }

    @Override
    public Deferred callGetSurvey(final String userId, String logsid) {
        Request request = new Request("call_get_survey", new Object[]{userId, logsid});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Only the "url" entry is returned. A response without that key yields null.
            Map<String, Object> map = (Map<String, Object>) response.getResponse();
            return map.get("url");
        }, getDefaultErrback("Error getting call survey"));

        return deferred;
    }

    @Override
    public Deferred callSetTags(final String userId, String callId, String[] tags) {
        Request request = new Request("call_set_tags", new Object[]{userId, callId, tags});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting call tags"));

        return deferred;
    }

    @Override
    public Deferred callGetTags(String userId, String callId) {
        Request request = new Request("call_get_tags", new Object[]{userId, callId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Each element is cast to String, so a non-string tag throws ClassCastException. An
            // empty server array gives an empty String[].
            Object[] call_tags = (Object[]) response.getResponse();
            String[] tags = new String[call_tags.length];
            for (int i = 0; i < call_tags.length; i++) {
                tags[i] = (String) call_tags[i];
            }
            return tags;
        }, getDefaultErrback("Error getting call tags"));

        return deferred;
    }

    @Override
    public Deferred callSetRating(String userId, String callId, int rating) {
        Request request = new Request("call_set_rating", new Object[]{userId, callId, Integer.valueOf(rating)});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error setting rating"));

        return deferred;
    }


    @Override
    public Deferred callAddAttachment(String userId, String logsid, String fileType, String filename,
                                      String filePath, int index, byte[] data) {
        // The file bytes go as a stream attachment after the six positional arguments. A null
        // array throws NullPointerException before sending.
        Request request = new Request("call_add_attachment",
                new Object[]{userId, logsid, fileType, filename, filePath, index},
                new InputStream[]{new ByteArrayInputStream(data)});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks(DEFAULT_RESPONSE, getDefaultErrback("Error adding attachment to call"));

        return deferred;
    }

    @Override
    public Deferred applianceGeneratePin(String userId) {
        Request request = new Request("appliance_generate_pin", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Map<String, Object>>>() {
            @Override
            public Object cb(Response<Map<String, Object>> response) throws Exception {
                return Deserializer.deserializePinResponse(response.getResponse());
            }
        }, getDefaultErrback("Error generating pin"));

        return deferred;
    }

    @Override
    public Deferred applianceCheckRegistration(String userId) {
        Request request = new Request("appliance_check_registration", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Object[]>>() {
            @Override
            public Object[] cb(Response<Object[]> response) throws Exception {
                return response.getResponse();
            }
        }, getDefaultErrback("Error checking registration"));

        return deferred;
    }

    @Override
    public Deferred sessionCreate(final String userId, final String[] contacts) {
        Request request = new Request("session_create", new Object[]{userId, contacts});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("got session %s", session.getId());
            return session;
        }, getDefaultErrback("Error creating session"));

        return deferred;
    }

    @Override
    public Deferred sessionCreateWithContact(String userId, int contactId) {
        Request request = new Request("session_create_with_contact", new Object[]{userId, contactId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("got session %s", session.getId());
            return session;
        }, getDefaultErrback("Error creating session"));

        return deferred;
    }

    @Override
    public Deferred sessionCreateWithContacts(String userId, Integer[] contacts) {
        Request request = new Request("session_create_with_contacts", new Object[]{userId, contacts});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("got session %s", session.getId());
            return session;
        }, getDefaultErrback("Error creating session"));

        return deferred;
    }

    @Override
    public Deferred sessionGetRecent(final String userId) {
        Request request = new Request("session_get_recent", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Each element must be a Map. An empty array gives an empty GaldrSession[].
            Object[] responseArray = (Object[]) response.getResponse();
            GaldrSession[] sessions = new GaldrSession[responseArray.length];
            for (int i = 0; i < responseArray.length; i++) {
                sessions[i] = Deserializer.deserializeSession((Map<String, Object>) responseArray[i]);
            }

            return sessions;
        }, getDefaultErrback("Error getting recent sessions"));

        return deferred;
    }

    @Override
    public Deferred sessionGetRecentCalls(final String userId) {
        Request request = new Request("session_get_recent_calls", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Each element must be a Map. An empty array gives an empty RecentCall[].
            Object[] responseArray = (Object[]) response.getResponse();
            RecentCall[] calls = new RecentCall[responseArray.length];
            for (int i = 0; i < responseArray.length; i++) {
                calls[i] = Deserializer.deserializeRecentCall((Map<String, Object>) responseArray[i]);
            }

            return calls;
        }, getDefaultErrback("Error getting recent calls"));

        return deferred;
    }


    @Override
    public Deferred sessionGetRecentChats(final String userId, final Integer count) {
        Request request = new Request("session_get_recent_chats", new Object[]{userId, count});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Each element must be a Map. count is sent as given, null included.
            Object[] responseArray = (Object[]) response.getResponse();
            SessionChat[] sessions = new SessionChat[responseArray.length];
            for (int i = 0; i < responseArray.length; i++) {
                sessions[i] = Deserializer.deserializeSessionChat((Map<String, Object>) responseArray[i]);
            }

            return sessions;
        }, getDefaultErrback("Error getting recent chats"));

        return deferred;
    }

    @Override
    public Deferred sessionGetResource(final String userId, final String resourceId) {
        Request request = new Request("session_get_resource", new Object[]{userId, resourceId});
        Deferred deferred = doRemoteMethod(request, 300);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.v("got resource info");
            return Deserializer.deserializeResourceInfo(response.getResponse());
        }, getDefaultErrback("Error getting resource info"));
        return deferred;
    }

    @Override
    public Deferred sessionGetUnreadMessageCount(final String userId, final Integer sessionId) {
        Request request = new Request("session_get_unread_message_count", new Object[]{userId, sessionId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Integer>>() {
            @Override
            public Integer cb(Response<Integer> response) throws Exception {
                // The payload is returned as received, with no conversion to a count.
                return response.getResponse();
            }
        }, getDefaultErrback("Error getting unread message count"));

        return deferred;
    }

    @Override
    public Deferred sessionReplyToMessage(final String userId, final String replyToMessageId, final String replyText) {
        Request request = new Request("session_reply_to_message", new Object[]{userId, replyToMessageId, replyText});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<String>>() {
            @Override
            public String cb(Response<String> response) throws Exception {
                return response.getResponse();
            }
        }, getDefaultErrback("Error replying to message"));

        return deferred;
    }

    @Override
    public Deferred sessionSearchMessages(final String userId, final String query, final Integer page,
                                          final Integer pageSize) {
        Request request = new Request("session_search_messages", new Object[]{userId, query, page, pageSize});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Map<String, Object>>>() {
            @Override
            public Object cb(Response<Map<String, Object>> response) throws Exception {
                return Deserializer.deserializePaginatedSessionMessageResult(response.getResponse());
            }
        }, getDefaultErrback("Error searching messages"));

        return deferred;
    }


    @Override
    public Deferred sessionGetById(final String userId, final String sessionId) {
        Request request = new Request("session_get_by_id", new Object[]{userId, sessionId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("got session by id %s", sessionId);
            // The session id is included in the error message.
            return session;
        }, getDefaultErrback("Error getting session by id " + sessionId));

        return deferred;
    }

    @Override
    public Deferred sessionGeneratePin(final String userId) {
        Request request = new Request("session_generate_pin", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("Generated session with Pin");
            return session;
        }, getDefaultErrback("Error generating pin for session"));

        return deferred;
    }

    @Override
    public Deferred sessionClearPin(final String userId) {
        Request request = new Request("session_clear_pin", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("Cleared pin from session.");
            return session;
        }, getDefaultErrback("Error clearing pin from session"));

        return deferred;
    }

    @Override
    public Deferred sessionGetWithUsers(String userId, String[] contactIds) {
        Request request = new Request("session_get_with_users", new Object[]{userId, contactIds});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            // Each element must be a Map. The result is one GaldrSession per server entry, in
            // server order.
            Object[] responseArray = (Object[]) response.getResponse();
            GaldrSession[] sessions = new GaldrSession[responseArray.length];
            for (int i = 0; i < responseArray.length; i++) {
                sessions[i] = Deserializer.deserializeSession((Map<String, Object>) responseArray[i]);
            }

            return sessions;
        }, getDefaultErrback("Error getting sessions with users"));

        return deferred;
    }

    @Override
    public Deferred sessionAddUser(final String userId, final String contactIdToAdd) {
        Request request = new Request("session_add_user", new Object[]{userId, contactIdToAdd});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            GaldrSession session = Deserializer.deserializeSession(response.getResponse());
            Timber.d("Added user to session.");
            return session;
        }, getDefaultErrback("Error adding user to session"));

        return deferred;
    }


    @Override
    public Deferred sessionLeave(final String userId) {
        Request request = new Request("session_leave", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Timber.d("successfully left session");
            // The server's payload is returned rather than a fixed true.
            return response.getResponse();
        }, getDefaultErrback("Error leaving session"));

        return deferred;
    }

    @Override
    public Deferred sessionVideoInviteWithContact(final String userId, final String sessionId, final String deviceId,
                                                  final int contactId) {
        Request request = new Request("session_video_invite_with_contact",
                new Object[]{userId, sessionId, deviceId, contactId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Timber.d("session_video_invite_with_contact response: " + response.getResponse());
            // The payload is logged and returned as received.
            return response.getResponse();
        }, getDefaultErrback("Error sending session video invite"));

        return deferred;
    }

    @Override
    public Deferred sessionSendVideoRequest(final String userId) {
        // Only userId is supplied. The four trailing positional arguments are always sent as empty
        // strings.
        Request request = new Request("session_send_video_request", new Object[]{userId, "", "", "", ""});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.d("requested video");
            return Deserializer.deserializeRequestInfo(response.getResponse());
        }, getDefaultErrback("Error sending video request"));

        return deferred;
    }

    @Override
    public Deferred sessionSetMessageFlag(final String userId, final String messageId, final Boolean flag) {
        Request request = new Request("session_set_message_flag", new Object[]{userId, messageId, flag});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Boolean cb(Response<Boolean> response) throws Exception {
                return response.getResponse();
            }
        }, getDefaultErrback("Error setting message flag"));

        return deferred;
    }

    @Override
    public Deferred sessionBatchSetMessageFlag(String userId, String sessionId, String messageId, Boolean flag) {
        Request request = new Request("session_batch_set_message_flag",
                new Object[]{userId, sessionId, messageId, flag});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Boolean cb(Response<Boolean> response) throws Exception {
                return response.getResponse();
            }
        }, getDefaultErrback("Error batch setting message flag"));

        return deferred;
    }

    @Override
    public Deferred sessionUploadResource(String userId, String sessionId, InputStream stream) {

        // The caller's stream is attached as is, and nothing in this method closes it.
        Request request = new Request("session_upload_resource", new Object[]{userId, sessionId},
                new InputStream[]{stream});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<String>>() {
            @Override
            public String cb(Response<String> response) throws Exception {
                // A failure while reading the payload is logged and turned into a null result
                // rather than an error.
                try {
                    return response.getResponse();
                } catch (Exception e) {
                    Timber.e(e);
                }
                return null;
            }
        }, getDefaultErrback("Error uploading session resource"));

        return deferred;
    }

    @Override
    public Deferred sessionAcceptVideoRequest(String userId, String requestId) {
        Request request = new Request("session_accept_video_request",
                new Object[]{userId, requestId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.d("accepted video request.");
            return Deserializer.deserializeGssSessionAuth(response.getResponse());
        }, getDefaultErrback("Error accepting video request"));

        return deferred;
    }

    @Override
    public Deferred sessionDeclineVideoRequest(String userId, String requestId, int status, String message) {
        Request request = new Request("session_decline_video_request",
                new Object[]{userId, requestId, status, message});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Timber.d("successfully declined video request.");
            // The payload is returned as received.
            return response.getResponse();
        }, getDefaultErrback("Error declining video request"));

        return deferred;
    }


    @Override
    public Deferred sessionDeleteChat(String userId, String sessionId) {
        Timber.d("ANDR-2586 sessionDeleteChat\n%s\n%s", userId, sessionId);
        Request request = new Request("session_delete_chat", new Object[]{userId, sessionId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Boolean>>() {
            @Override
            public Boolean cb(Response<Boolean> response) throws Exception {
                return response.getResponse();
            }
        }, getDefaultErrback("Error deleting chat"));

        return deferred;
    }

    @Override
    public Deferred sessionCancelVideoRequest(String userId, String requestId) {
        // requireNonNull throws NullPointerException synchronously when either id is null, before
        // any request is built or sent.
        Request request = new Request("session_cancel_video_request",
                new Object[]{Objects.requireNonNull(userId), Objects.requireNonNull(requestId)});
        Deferred deferred = doRemoteMethod(request);
        // A successful cancel always produces false; the server's payload is ignored.
        deferred.addBlocks(aVoid -> false, getDefaultErrback("Error canceling video request"));
        return deferred;
    }


    @Override
    public Deferred sessionGetGssSessionAuth(final String userId) {
        Request request = new Request("session_get_session_auth", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Map<String, Object>>>() {
            @Override
            public GssSessionAuth cb(Response<Map<String, Object>> response) throws Exception {
                return Deserializer.deserializeGssSessionAuth(response.getResponse());
            }
        }, getDefaultErrback("Error getting session auth"));

        return deferred;
    }

    @Override
    public Deferred sessionGetPersonalRoomFor(String userId, String session_url) {
        Request request = new Request("session_get_personal_room_for", new Object[]{userId, session_url});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            // A null Response yields false instead of a GaldrSession, so the deferred's result may
            // be either type.
            if (response != null) {
                return Deserializer.deserializeSession(response.getResponse());
            }
            return false;
        }, getDefaultErrback("Error getting personal room for url " + session_url));

        return deferred;
    }

    @Override
    public Deferred sessionSendThirdPartyInvite(String userId, String sessionId, String deviceId, String name,
                                                String email, String phone) {
        Request request = new Request("session_send_third_party_invite",
                new Object[]{userId, sessionId, deviceId, name, email, phone});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Object[] responseArray = (Object[]) response.getResponse();
            // The response is read by position. Element 0 becomes a boolean through its string
            // form, so only text equal to true ignoring case gives true. Elements 2 and 3 are cast
            // to Integer, and element 1 is not read. Fewer than four elements throws
            // ArrayIndexOutOfBoundsException inside the callback. name and email come from this
            // call's arguments, not from the response.
            return new OneTimeUseLinkInviteResult(Boolean.valueOf(responseArray[0].toString()),
                    (Integer) responseArray[2], (Integer) responseArray[3], name, email);
        }, getDefaultErrback("Error sending one time use link"));
        return deferred;
    }

    @Override
    public Deferred sessionGetHelp(String userId, int page, int pageSize) {
        Request request = new Request("session_get_help", new Object[]{userId, page, pageSize});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.d("requested help");
            return Deserializer.deserializeGetHelpResponse407(response.getResponse());
        }, getDefaultErrback("Error requesting help"));

        return deferred;
    }

    @Override
    public Deferred sessionGetMessage(String userId, String messageId) {
        Request request = new Request("session_get_message", new Object[]{userId, messageId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> {
            Timber.d("requested SessionMessage");
            return Deserializer.deserializeSessionMessage(response.getResponse());
        }, getDefaultErrback("Error requesting SessionMessage"));

        return deferred;
    }

    @Override
    public Deferred sessionGetMessageHistoryByDirection(String userId, String messageId, String direction) {
        Request request = new Request("session_get_message_history_by_direction",
                new Object[]{userId, messageId, direction});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Object[]>>() {
            @Override
            public SessionMessage[] cb(Response<Object[]> response) throws Exception {
                // The payload is cast to Object[] on access. Each element must be a Map.
                Object[] responseArray = response.getResponse();
                SessionMessage[] messages = new SessionMessage[responseArray.length];
                for (int i = 0; i < responseArray.length; i++) {
                    messages[i] = Deserializer.deserializeSessionMessage(
                            (Map<String, Object>) responseArray[i]);
                }
                return messages;
            }
        }, getDefaultErrback("Error getting session messages"));
        return deferred;
    }

    @Override
    public Deferred sessionGetMessageRecentHistory(String userId) {
        Request request = new Request("session_get_message_recent_history", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Object[]>>() {
            @Override
            public SessionMessage[] cb(Response<Object[]> response) throws Exception {
                // Same conversion as the by-direction history, but the deferred is declared with
                // SessionMessage while the result is an array.
                Object[] responseArray = response.getResponse();
                SessionMessage[] messages = new SessionMessage[responseArray.length];
                for (int i = 0; i < responseArray.length; i++) {
                    messages[i] = Deserializer.deserializeSessionMessage(
                            (Map<String, Object>) responseArray[i]);
                }
                return messages;
            }
        }, getDefaultErrback("Error getting session message recent history"));
        return deferred;
    }

    @Override
    public Deferred sessionSendGroupInvite(String userId, String sessionId, int groupId, int type) {
        Request request = new Request("session_send_group_invite", new Object[]{userId, sessionId, groupId, type});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> {
            Timber.d("invited a group to a session");
            // The payload is returned as received.
            return response.getResponse();
        }, getDefaultErrback("Error inviting a group to a session"));

        return deferred;
    }

    @Override
    public Deferred sessionSendMessage(String userId, String sessionId) {
        Request request = new Request("session_send_message", new Object[]{userId, sessionId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeSessionMessage(response.getResponse()),
                getDefaultErrback("Error sending session message"));

        return deferred;
    }

    @Override
    public Deferred linkCreate(String userId, LinkType type, String contextId) {
        // The enum is sent as its link string. A null type throws NullPointerException before the
        // request is built.
        Request request = new Request("link_create", new Object[]{userId, type.getLinkString(), contextId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeHLLink(response.getResponse()),
                getDefaultErrback("Error creating link"));

        return deferred;
    }

    @Override
    public Deferred linkGetInfo(String userId, String linkId) {
        Request request = new Request("link_get_info", new Object[]{userId, linkId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeLinkInfo(response.getResponse()),
                getDefaultErrback("Error getting link info"));

        return deferred;
    }

    @Override
    public Deferred linkSend(String userId, String linkId, String email, String phone, String name,
                             String destination, String carrier) {
        Request request = new Request("link_send",
                new Object[]{userId, linkId, email, phone, name, destination, carrier});
        Deferred deferred = doRemoteMethod(request);
        // email and phone are handed to the deserializer along with the payload, not read from it.
        deferred.addBlocks((Response<Object[]> response) -> Deserializer.deserializeLinkSendResult(response.getResponse(), email, phone),
                getDefaultErrback("Error sending link"));

        return deferred;
    }

    @Override
    public Deferred workspaceSwitch(String userId, int workspaceId) {
        Request request = new Request("workspace_switch", new Object[]{userId, workspaceId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<?> response) -> response.getResponse(),
                getDefaultErrback("Error switching workspace"));

        return deferred;
    }

    @Override
    public Deferred getLinkDataCenter(String userId) {
        Request request = new Request("link_get_data_center", new Object[]{userId});
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks((Response<Map<String, Object>> response) -> Deserializer.deserializeLinkDataCenter(response.getResponse()),
                e -> {
                    // An unknown-data-center error is answered with a fixed LinkDataCenter instead
                    // of an error. Any other error is returned unchanged.
                    if (BallyhooExceptionDB.isUnknownDataCenterException(e)) {
                        return new LinkDataCenter("proda");
                    } else {
                        return e;
                    }
                });

        return deferred;
    }

    /**
     * Remote method called when the server tells the RCL that a global refresh is required.
     *
     * @return return value from the delegate implementation of clientGlobalRefresh
     */
    private boolean remoteGlobalRefresh(Request commandObject) {
        Timber.d("remoteGlobalRefresh");
        // No user filter: every global refresh goes to the delegate.
        return mGaldrClientDelegate.clientGlobalRefresh();
    }

    private boolean isCurrentAliasUser(Serializable userId) {
        try {
            // Both ids are compared by their string form, so an Integer 42 from the server matches
            // a String "42" given to setUserId. If either id is null, the NullPointerException is
            // caught and the answer is false. Until setUserId is called, every user-filtered
            // remote command is therefore dropped.
            return userId.toString().equals(currentUserId.toString());
        } catch (ClassCastException | NumberFormatException | NullPointerException e) {
            Timber.w(e, "Error checking AliasUser");
            return false;
        }
    }

    private boolean isUserPresent(Serializable userId) {
        // The current user is checked first. Otherwise the id must be in the delegate's
        // available-id collection, and that lookup uses the collection's own contains, not string
        // comparison. An id of a different type than the stored ones will not match there, even
        // when its text is equal. A delegate must be set.
        return isCurrentAliasUser(userId) ||
                mGaldrClientDelegate.getAvailableUserIds().contains(userId);
    }

    /**
     * Remote method called when the server tells the RCL that a user refresh is required.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the refresh needs to occur
     * @return return value from the delegate implementation of clientUserRefresh
     */
    private boolean remoteUserRefresh(Request commandObject, Serializable userId) {
        Timber.d("remoteUserRefresh");
        // Short-circuit: the delegate is asked only when the event is for the current user.
        // Otherwise the command returns false without calling it.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientUserRefresh(userId);
    }

    /**
     * Remote method called when the server tells the RCL that a user has changed.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param accountDict   HashMap of the Account object that changed
     * @return return value from the delegate implementation of clientAccountChanged
     */
    private boolean remoteUserChanged(Request commandObject, HashMap<String, Object> accountDict) {
        Timber.d("remoteUserChanged");
        // No user filter: every account change is deserialized and passed to the delegate.
        Account account = Deserializer.deserializeAccount(accountDict);
        return mGaldrClientDelegate.clientAccountChanged(account);
    }

    /**
     * Remote method called when the server tells the RCL that a particular Group has changed on a
     * specified userId.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the group resource change occurs
     * @param groupDict     a HashMap of the Group resource that changed
     * @param changed       String describing the type of change that occurred
     * @return return value from the delegate implementation of clientGroupChanged
     */
    private boolean remoteGroupChanged(Request commandObject, Serializable userId, HashMap<String, Object> groupDict,
                                       String changed) {
        Timber.d("remoteGroupChanged");
        // The group is deserialized before the user check, so it is parsed even when the event is
        // for another user and the result is then discarded. The changed argument is not
        // forwarded.
        Group group = Deserializer.deserializeGroup(groupDict);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientGroupChanged(userId, group);
    }

    private boolean remoteContactRequestRefresh(Request commandObject, Serializable userId) {
        Timber.d("remoteContactRequestRefresh");
        // The delegate is called only for the current user.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRequestRefresh(userId);
    }

    private boolean remoteContactRequestAdded(Request commandObject, Serializable userId,
                                              HashMap<String, Object> reqDict) {
        // Deserialized before the user check, so a malformed request dict throws even when the
        // event is not for this user.
        ContactRequest contactRequest = Deserializer.deserializeContactRequest(reqDict);
        Timber.d("remoteContactRequestAdded");
        return isCurrentAliasUser(userId) &&
                mGaldrClientDelegate.clientContactRequestAdded(userId, contactRequest);
    }

    private boolean remoteContactRequestRemoved(Request commandObject, Serializable userId,
                                                Integer contactRequestId) {
        Timber.d("remoteContactRequestRemoved");
        // Forwarded only for the current user. The id arrives as an Integer and is passed on
        // unchanged.
        return isCurrentAliasUser(userId) &&
                mGaldrClientDelegate.clientContactRequestRemoved(userId, contactRequestId);
    }

    /**
     * Remote method called when the server tells the RCL that a contact refresh is required.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the refresh needs to occur
     * @return return value from the delegate implementation of clientContactRefresh
     */
    private boolean remoteContactRefresh(Request commandObject, Serializable userId) {
        Timber.d("remoteContactRefresh");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRefresh(userId);
    }

    /**
     * Remote method called when the server tells the RCL that a particular contact has changed on a
     * specified userId.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the contact resource change occurs
     * @param contactDict   a HashMap of the Contact resource that changed
     * @return return value from the delegate implementation of clientContactChanged
     */
    private boolean remoteContactChanged(Request commandObject, Serializable userId,
                                         HashMap<String, Object> contactDict) {
        // Deserialized before the user check. The whole command object is written to the log.
        BriefContact contact = Deserializer.deserializeBriefContact(contactDict);
        Timber.d("remoteContactChanged: " + commandObject);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactChanged(userId, contact);
    }

    /**
     * Remote method called when the server tells the RCL that a particular contact has been added on a
     * specified userId.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the contact resource addition occurs
     * @param contactDict   a HashMap of the Contact resource that was added
     * @return return value from the delegate implementation of clientContactAdded
     */
    private boolean remoteContactAdded(Request commandObject, Serializable userId, HashMap<String, Object> contactDict) {
        // Deserialized before the user check, like remoteContactChanged.
        BriefContact contact = Deserializer.deserializeBriefContact(contactDict);
        Timber.d("remoteContactAdded");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactAdded(userId, contact);
    }

    /**
     * Remote method called when the server tells the RCL that a particular contact has been removed on a
     * specified userId.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the contact resource removal occurs
     * @param contactId     ID of the removed contact
     * @return return value from the delegate implementation of clientContactRemoved
     */
    private boolean remoteContactRemoved(Request commandObject, Serializable userId, Serializable contactId) {
        Timber.d("remoteContactRemoved");
        // Forwarded only for the current user. contactId is passed on in whatever Serializable
        // form it arrived.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientContactRemoved(userId, contactId);
    }

    /**
     * Remote method called when the server tells the RCL that an enterprise refresh is required.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the refresh needs to occur
     * @return return value from the delegate implementation of clientEnterpriseRefresh
     */
    @SuppressWarnings("unused")
    private boolean remoteEnterpriseRefresh(Request commandObject, Serializable userId) {
        Timber.d("remoteEnterpriseRefresh");
        // Forwarded only for the current user.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseRefresh(userId);
    }

    /**
     * Remote method called when the server tells the RCL that a particular enterprise has changed on a
     * specified userId.
     *
     * @param commandObject     the command from the server that holds this remote command call. It holds information on
     *                          what method was invoked as well as the arguments used with the invocation.
     * @param userId            the userId for which the enterprise resource change occurs
     * @param enterpriseDict    a HashMap of the Enterprise resource that changed
     * @return return value from the delegate implementation of clientEnterpriseChanged
     */
    @SuppressWarnings("unused")
    private boolean remoteEnterpriseChanged(Request commandObject, Serializable userId,
                                            HashMap<String, Object> enterpriseDict) {
        // Deserialized before the user check, so a malformed dict throws even for other users.
        Enterprise enterprise = Deserializer.deserializeEnterprise(enterpriseDict);
        Timber.d("remoteEnterpriseChanged");
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientEnterpriseChanged(userId, enterprise);
    }

    /**
     * Remote method called when the server tells the RCL that a particular enterprise contact has been updated on a
     * specified userId.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the contact resource change occurs
     * @param contactId     ID of the contact to refresh
     * @return return value from the delegate implementation of clientEnterpriseContactRefresh
     */
    @SuppressWarnings("unused")
    private boolean remoteEnterpriseContactRefresh(Request commandObject, Serializable userId, Integer contactId) {
        Timber.d("remoteEnterpriseContactRefresh");
        // Forwarded only for the current user.
        return isCurrentAliasUser(userId) &&
                mGaldrClientDelegate.clientEnterpriseContactRefresh(userId, contactId);
    }

    /**
     * Remote method called when the server pings with expected responses
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @return always return true
     */
    @SuppressWarnings("unused")
    private boolean remoteConnPong(Request commandObject) {
        Timber.d("remoteConnPong");
        // Answers without involving the delegate.
        return true;
    }

    /**
     * Remote method called when the server notifies the client to get logs and report them to server.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param logsid        the id needed to upload logs
     * @return return value from the delegate implementation of clientDiagnosticGetLogs
     */
    private boolean remoteDiagnosticGetLogs(Request commandObject, String logsid) {
        Timber.d("remoteDiagnosticGetLogs");
        // No user filter: any logsid is handed to the delegate.
        return mGaldrClientDelegate.clientDiagnosticGetLogs(logsid);
    }


    /**
     * Remote method called when the server notifies the client to get diagnostic summary and report it to server.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @return return value of diagnostic summary
     */
    private HashMap<String, Object> remoteDiagnosticGetSummary(Request commandObject) {
        Timber.d("remoteDiagnosticGetSummary");
        // No user filter. The delegate's map is returned as is.
        return mGaldrClientDelegate.clientDiagnosticGetSummary();
    }

    /**
     * Remote method called when the server notifies the client to take a diagnostic screenshot and report it to the
     * server.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @return the screenshot image bytes from the delegate implementation of clientDiagnosticScreenshot
     */
    private byte[] remoteDiagnosticScreenshot(Request commandObject) {
        Timber.d("remoteDiagnosticScreenshot");
        // No user filter. The delegate's image bytes are returned as is.
        return mGaldrClientDelegate.clientDiagnosticScreenshot();
    }

    /**
     * Remote method called when the server invokes a session chat delete.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the chat deletion occured
     * @param sessionId     the sessionId on which chat deletion occurred
     * @param contactId     the contact id that specifies the chat to delete
     * @return return value from the delegate implementation of clientSessionChatDeleted
     */
    private boolean remoteSessionChatDeleted(Request commandObject, Serializable userId,
                                             String sessionId, Serializable contactId) {
        // No user filter: chat deletions for any user id reach the delegate.
        return mGaldrClientDelegate.clientSessionChatDeleted(userId, sessionId, contactId);
    }

    /**
     * Remote method called when the server notify the flag has been updated.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the flag update occurred
     * @param sessionId     the sessionId on which the flag update occurred
     * @param messageId     the messageId
     * @param flag          the new flag value
     * @return return value from the delegate implementation of clientSessionMessageFlagUpdated
     */
    private boolean remoteSessionMessageFlagUpdated(Request commandObject, Serializable userId,
                                                    String sessionId, String messageId, Boolean flag) {
        Timber.d("remoteSessionMessageFlagUpdated");
        // Concatenating with "" turns the id into a String before the check, so a null id is
        // compared as the text null. The comparison is still by string form. The delegate takes
        // sessionId before userId here.
        return isCurrentAliasUser("" + userId) &&
                mGaldrClientDelegate.clientSessionMessageFlagUpdated(sessionId, userId, messageId, flag);
    }

    private boolean remoteSessionBatchMessageFlagUpdated(Request commandObject, Serializable userId, String sessionId,
                                                         Integer messageId) {
        Timber.d("remoteSessionMessageFlagUpdated");
        // The same string conversion as the single-flag variant. This delegate method takes userId
        // first, then sessionId.
        return isCurrentAliasUser("" + userId) &&
                mGaldrClientDelegate.clientSessionBatchMessageFlagUpdated(userId, sessionId, messageId);
    }

    /**
     * Remote method called when the server invokes a session creation.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the session creation occurred
     * @param sessionDict   the Session object that was created
     * @return return value from the delegate implementation of clientSessionCreated
     */
    private boolean remoteSessionCreated(Request commandObject, Serializable userId, HashMap<String, Object> sessionDict) {
        Timber.d("Session created");
        GaldrSession session = Deserializer.deserializeSession(sessionDict);
        // Deserialized before the user check.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionCreated(userId, session);
    }

    /**
     * Remote method called when the server invokes a session removal.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the session removal occurred
     * @param sessionId     String session ID of the session that was removed
     * @return return value from the delegate implementation of clientSessionRemoved
     */
    private boolean remoteSessionRemoved(Request commandObject, Serializable userId, String sessionId) {
        Timber.d("Session removed");
        // Forwarded only for the current user.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionRemoved(userId, sessionId);
    }

    /**
     * Remote method called when the server invokes a session message receipt.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the message receipt occurred
     * @param messageDict   HashMap of the SessionMessage object that was received
     * @return return value from the delegate implementation of clientSessionMessageReceived
     */
    private boolean remoteSessionMessageReceived(Request commandObject, Serializable userId,
                                                 HashMap<String, Object> messageDict) {
        Timber.d("Session Message Received");
        // Here the message is deserialized inside the second operand. It is parsed only when the
        // event is for the current user.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate
                .clientSessionMessageReceived(userId,
                        Deserializer.deserializeSessionMessage(messageDict));
    }

    /**
     * Remote method called when the server invokes a session update.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the session update occurred
     * @param sessionDict   HashMap of the Session object that was updated
     * @return return value from the delegate implementation of clientSessionUpdated
     */
    @SuppressWarnings("unused")
    private boolean remoteSessionUpdated(Request commandObject, Serializable userId,
                                         HashMap<String, Object> sessionDict) {
        Timber.d("Session updated");
        // Deserialized before the user check.
        GaldrSession session = Deserializer.deserializeSession(sessionDict);
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionUpdated(userId, session);
    }

    /**
     * Remote method called when the server invokes a session video request.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the video request occurred
     * @param sessionId     the ID of the session for which the video request occurred
     * @param callId        the ID of the galdr call created to hold the video stream
     * @param requestId     the ID of the galdr session request that was used to request the video
     * @param infoDict      HashMap of the BriefContact object that have requested the video
     * @return return value from the delegate implementation of clientSessionVideoRequested
     */
    @SuppressWarnings("unused")
    private boolean remoteSessionVideoRequested(Request commandObject, Serializable userId, String sessionId,
                                                String callId, String requestId, HashMap<String, Object> infoDict) {
        Timber.d("Session video requested");
        BriefContact info = Deserializer.deserializeBriefContact(infoDict);
        // No user check: every video request reaches the delegate whichever userId it carries. The
        // info dict is parsed as a BriefContact.
        return mGaldrClientDelegate.clientSessionVideoRequested(userId, sessionId, callId, requestId, info);
    }

    @SuppressWarnings("unused")
    private boolean remoteSessionVideoRequestAccepted(Request commandObject, Serializable userId, String sessionId,
                                                      String callId, String requestId) {
        Timber.d("Session video request accepted");
        // The delegate receives the user, session and call ids. requestId is not passed on.
        return isCurrentAliasUser(userId) &&
                mGaldrClientDelegate.clientSessionVideoRequestAccepted(userId, sessionId, callId);
    }

    /**
     * Remote method called when the server invokes a session video decline.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the video decline occurred
     * @param sessionId     the ID of the session for which the video decline occurred
     * @param callId        the ID of the galdr call created to hold the video stream
     * @param requestId     the ID of the galdr session request to decline
     * @param status        the status value of the declined request
     * @param message       the message
     * @return return value from the delegate implementation of clientSessionVideoRequestDeclined
     */
    private boolean remoteSessionVideoRequestDeclined(Request commandObject, Serializable userId, String sessionId,
                                                      String callId, String requestId, Integer status, String message) {
        Timber.d("Session video request declined");
        // A decline is also delivered when no user id has been set yet (currentUserId is null).
        // Once an id is set, only declines for that user pass. The other session events are
        // dropped outright until an id is set.
        return (currentUserId == null || isCurrentAliasUser(userId)) && mGaldrClientDelegate
                .clientSessionVideoRequestDeclined(userId, sessionId, callId, requestId, status, message);
    }

    /**
     * Remote method called when the server invokes a session video request cancel.
     *
     * @param commandObject the command from the server that holds this remote command call. It holds information on
     *                      what method was invoked as well as the arguments used with the invocation.
     * @param userId        the userId for which the video request cancel occurred
     * @param sessionId     the ID of the session for which the video request was canceled
     * @param callId        the ID of the galdr call created to hold the video stream
     * @param requestId     the request ID that was canceled
     * @return return value from the delegate implementation of clientSessionVideoRequestCanceled
     */
    @SuppressWarnings("unused")
    private boolean remoteSessionVideoRequestCanceled(Request commandObject, Serializable userId, String sessionId,
                                                      String callId, String requestId) {
        Timber.d("The video session was canceled.");
        // Forwarded only for the current user, with all four ids.
        return isCurrentAliasUser(userId) && mGaldrClientDelegate.clientSessionVideoRequestCanceled(userId, sessionId, callId, requestId);
    }


    @Override
    public Deferred getWorkboxListPaginated(String userId, int pageIndex, Object nextPageToken) {
        return doCommonWorkboxRequest(new Request("workbox_paginate", new Object[]{userId, pageIndex, nextPageToken}),
                "Error getting workbox list");
    }

    @Override
    public Deferred createWorkbox(String userId, Integer[] contactIds, String title) {
        return doCommonWorkboxRequest(new Request("workbox_new", new Object[]{userId, contactIds, title}),
                "Error creating new workbox");
    }

    @Override
    public Deferred getWorkboxById(String userId, int workboxId) {
        return doCommonWorkboxRequest(new Request("workbox_get_by_id", new Object[]{userId, workboxId}),
                "Error getting workbox by id");
    }

    @Override
    public Deferred getWorkboxByToken(String workboxToken) {
        // The token alone identifies the workbox; no user id is sent.
        return doCommonWorkboxRequest(new Request("workbox_get_by_token", new Object[]{workboxToken}),
                "Error getting workbox by token");
    }

    @Override
    public Deferred getWorkboxByCallId(String userId, String callId) {
        return doCommonWorkboxRequest(new Request("workbox_get_by_call_id", new Object[]{userId, callId}),
                "Error getting workbox by call id");
    }

    @Override
    public Deferred closeWorkbox(String workboxToken) {
        // Token-only request, like getWorkboxByToken.
        return doCommonWorkboxRequest(new Request("workbox_close", new Object[]{workboxToken}),
                "Error closing workbox");
    }

    @Override
    public Deferred workboxCreateSession(String workboxToken) {
        Deferred deferred = doCommonWorkboxRequest(new Request("workbox_create_session", new Object[]{workboxToken}),
                "Error creating session");
        // These blocks are added after the ones from doCommonWorkboxRequest. The callback
        // therefore receives the Map already unwrapped from the Response, not a Response. Both
        // pairs log with the same message on failure.
        deferred.addBlocks(new Callback<Map<String, Object>>() {
            @Override
            public Object cb(Map<String, Object> sessionMap) throws Exception {
                return Deserializer.deserializeSession(sessionMap);
            }
        }, getDefaultErrback("Error creating session"));

        return deferred;
    }

    @Override
    public Deferred reopenWorkbox(String workboxToken) {
        return doCommonWorkboxRequest(new Request("workbox_reopen", new Object[]{workboxToken}),
                "Error reopening workbox");
    }

    @Override
    public Deferred setWorkboxTitle(String workboxToken, String title) {
        return doCommonWorkboxRequest(new Request("workbox_set_title", new Object[]{workboxToken, title}),
                "Error setting workbox title");
    }

    @Override
    public Deferred removeWorkboxParticipant(String workboxToken, int participantId) {
        return doCommonWorkboxRequest(new Request("workbox_remove_participant",
                new Object[]{workboxToken, participantId}), "Error removing workbox participant");
    }

    @Override
    public Deferred addWorkboxParticipant(String workboxToken, int participantId) {
        // Same call shape as removeWorkboxParticipant, under the workbox_add_participant method.
        return doCommonWorkboxRequest(new Request("workbox_add_participant",
                new Object[]{workboxToken, participantId}), "Error removing workbox participant");
    }

    @Override
    public Deferred updateWorkboxCustomFields(String workboxToken, List<Map<String, Object>> customFields) {
        // The custom field maps are sent as given.
        return doCommonWorkboxRequest(new Request("workbox_update_custom_fields",
                new Object[]{workboxToken, customFields}), "Error updating workbox custom fields");
    }

    @Override
    public Deferred sendWorkboxMessage(String workboxToken, String sessionId, String deviceId, String deviceOs,
                                       Date date, int type, String messageJSON, boolean xmppRequired) {
        // The wire order is not the parameter order: xmppRequired is sent fifth, ahead of date,
        // type and messageJSON. The server reads these positionally, so keep this order when
        // adding or moving parameters.
        return doCommonWorkboxRequest(new Request("workbox_send_message",
                new Object[]{workboxToken, sessionId, deviceId, deviceOs, xmppRequired, date, type, messageJSON}),
                "Error sending workbox message");
    }

    @Override
    public Deferred getWorkboxMessageById(String workboxToken, int messageId) {
        return doCommonWorkboxRequest(new Request("workbox_get_message_by_id", new Object[]{workboxToken, messageId}),
                "Error getting workbox message by id");
    }

    @Override
    public Deferred getWorkboxMessageRecentHistory(String workboxToken, int limit) {
        return doWorkboxListRequest(new Request("workbox_get_message_recent_history", new Object[]{workboxToken, limit}),
                "Error getting workbox recent messages");
    }

    @Override
    public Deferred getWorkboxMessageUpdateSince(String workboxToken, Date lastRefresh, int limit) {
        // lastRefresh is sent as a Date object. Its encoding is left to the request layer.
        return doWorkboxListRequest(new Request("workbox_message_updates_since",
                        new Object[]{workboxToken, lastRefresh, limit}),
                "Error getting workbox messages updates since");
    }

    @Override
    public Deferred getWorkboxMessageHistoryByDirection(String workboxToken, int messageId, String direction,
                                                        int limit) {
        return doWorkboxListRequest(new Request("workbox_get_message_history_by_direction",
                        new Object[]{workboxToken, messageId, direction, limit}),
                "Error getting workbox messages history by direction");
    }

    @Override
    public Deferred deleteWorkboxMessage(String workboxToken, int messageId) {
        return doCommonWorkboxRequest(new Request("workbox_delete_message",
                        new Object[]{workboxToken, messageId}),
                "Error deletion workbox message");
    }

    @Override
    public Deferred addProcedureToWorkbox(AddProcedureToWorkboxRequest requestBody) {
        // Getter values are sent by position in this order. A null requestBody throws
        // NullPointerException before the request is built.
        return doCommonWorkboxRequest(new Request("workbox_add_procedure", new Object[]{requestBody.getWorkboxToken(),
                        requestBody.getTaskUuid(), requestBody.getProcedureId(), requestBody.getProcedureVersion(),
                        requestBody.getState(), requestBody.getValuesUrl(), requestBody.getActionTime(),
                        requestBody.getOffline(), requestBody.getOwnerId()}),
                "Error adding procedure to a workbox");
    }

    @Override
    public Deferred updateProcedureState(UpdateProcedureStateRequest requestBody) {
        // Positional order: token, task uuid, id, state, action time. A null requestBody throws
        // NullPointerException before sending.
        return doCommonWorkboxRequest(new Request("workbox_update_procedure", new Object[]{requestBody.getWorkboxToken(),
                        requestBody.getTaskUuid(), requestBody.getId(), requestBody.getState(),
                        requestBody.getActionTime()}),
                "Error updating procedure state");
    }

    @Override
    public Deferred inviteWorkboxGuest(String workboxToken, WorkboxGuestInviteInfo requestBody) {
        // Positional order: token, name, email, phone, message, action. A null requestBody throws
        // NullPointerException before sending.
        return doCommonWorkboxRequest(new Request("workbox_send_invite", new Object[]{workboxToken,
                        requestBody.getName(), requestBody.getEmail(), requestBody.getPhoneNumber(),
                        requestBody.getMessage(), requestBody.getAction()}),
                "Error inviting guest to a workbox");
    }

    @Override
    public Deferred removeWorkboxGuest(String workboxToken, String guestId) {
        return doCommonWorkboxRequest(new Request("workbox_remove_invite", new Object[]{workboxToken, guestId}),
                "Error removing guest from workbox");
    }

    @Override
    public Deferred resendWorkboxGuestInvite(String workboxToken, String guestId, String destination) {
        // The third positional argument is always sent empty, and destination goes fourth.
        return doCommonWorkboxRequest(new Request("workbox_resend_invite", new Object[]{workboxToken, guestId, "",
                        destination}),
                "Error resending guest invite to workbox");
    }

    @Override
    public Deferred getWorkboxFromInviteLink(String workboxToken, String link) {
        return doCommonWorkboxRequest(new Request("workbox_get_by_url", new Object[]{workboxToken, link}),
                "Error getting workbox from invite link");
    }

    @Override
    public Deferred getWorkboxActiveCall(String workboxToken) {
        return doCommonWorkboxRequest(new Request("workbox_get_active_call", new Object[]{workboxToken}),
                "Error getting workbox active call");
    }

    @Override
    public Deferred getWorkboxesInfo(String workboxToken) {
        return doCommonWorkboxRequest(new Request("workbox_get_all_info", new Object[]{workboxToken}),
                "Error getting workboxes info");
    }

    /**
     * Unwraps the Response and returns its payload as an Object[]. Generic types are erased, so a
     * payload of another shape is not checked here. It fails only where a caller casts it.
     */
    private Deferred doWorkboxListRequest(Request request, String errorMessage) {
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Object[]>>() {
            @Override
            public Object cb(Response<Object[]> response) {
                return response.getResponse();
            }
        }, getDefaultErrback(errorMessage));

        return deferred;
    }

    /**
     * Shared by most workbox calls. It unwraps the Response to its payload map and logs failures
     * with errorMessage. As with the list variant, the Map type is not checked at runtime, so
     * callers must cast the payload themselves.
     */
    private Deferred doCommonWorkboxRequest(Request request, String errorMessage) {
        Deferred deferred = doRemoteMethod(request);
        deferred.addBlocks(new Callback<Response<Map<String, Object>>>() {
            @Override
            public Object cb(Response<Map<String, Object>> response) {
                return response.getResponse();
            }
        }, getDefaultErrback(errorMessage));

        return deferred;
    }

    @Override
    public Deferred setWorkboxLastReadMessage(String workboxToken, int messageId) {
        // Goes through the list variant, so the result is the payload as an array rather than a
        // map.
        return doWorkboxListRequest(new Request("workbox_set_last_read_message", new Object[]{workboxToken, messageId}),
                "Error setting workbox last read message");
    }

    @Override
    public Deferred getWorkboxMessagesPaginated(String workboxToken, int pageIndex, Object nextPageToken) {
        return doCommonWorkboxRequest(new Request("workbox_paginate_messages",
                        new Object[]{workboxToken, pageIndex, nextPageToken}),
                "Error getting workbox messages list");
    }

    @Override
    public Deferred editWorkboxMessage(String workboxToken, int messageId, String messageBody) {
        return doCommonWorkboxRequest(new Request("workbox_edit_message",
                        new Object[]{workboxToken, messageId, messageBody}),
                "Error editing workbox message");
    }

    private boolean remoteWorkboxMessageUpdated(Request commandObject,
                                                Serializable userId,
                                                Serializable workboxId,
                                                Serializable sessionId,
                                                String messageId,
                                                HashMap<String, Object> messageDict,
                                                Serializable deviceId) {
        Timber.d("remoteWorkboxMessageUpdated");
        // Workbox events use isUserPresent. They are accepted for any user the delegate lists as
        // available, not only the current one.
        return isUserPresent(userId) && mGaldrClientDelegate.remoteWorkboxMessageUpdated(userId, workboxId, sessionId,
                messageId, messageDict, deviceId);
    }

    private boolean remoteWorkboxUpdated(Request commandObject,
                                         Serializable userId,
                                         Serializable workboxId,
                                         String workboxToken) {
        Timber.d("remoteWorkboxUpdated");
        // Filtered with isUserPresent, like message updates.
        return isUserPresent(userId) && mGaldrClientDelegate.remoteWorkboxUpdated(userId, workboxId, workboxToken);
    }

    @Override
    public void onConnectingToServer() {
        // Connection events go straight to the delegate, which must already be set.
        mGaldrClientDelegate.onGaldrClientConnecting();
    }


    @Override
    public void onConnectedToServer() {
        // Forwarded without a null check on the delegate.
        mGaldrClientDelegate.onGaldrClientConnected();
    }


    @Override
    public void onProtocolError(String exceptionJson) {
        // The exception JSON is forwarded as received, without parsing.
        mGaldrClientDelegate.onGaldrClientProtocolError(exceptionJson);
    }
}
