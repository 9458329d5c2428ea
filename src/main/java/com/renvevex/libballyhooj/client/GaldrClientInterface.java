/*
 * Declares the client's operations: delegate, user and lifecycle setup, then remote calls grouped
 * by name prefix. The groups cover appliance, call, device, diagnostic, disclaimer, link, user,
 * enterprise, session, connection, contact, group and workbox actions. Apart from setDelegate,
 * stop and setUserId, every method returns a Deferred rather than a value, so results arrive
 * through that object. Many calls take several adjacent String parameters whose order varies
 * between groups, so positional arguments are easy to swap without a compile error.
 */
package com.renvevex.libballyhooj.client;

import com.renvevex.libballyhooj.client.models.ContactRequestAction;
import com.renvevex.libballyhooj.client.models.LinkType;
import com.renvevex.libballyhooj.client.models.requests.AddProcedureToWorkboxRequest;
import com.renvevex.libballyhooj.client.models.requests.UpdateProcedureStateRequest;
import com.renvevex.libballyhooj.client.models.requests.WorkboxGuestInviteInfo;
import com.renvevex.libballyhooj.deferred.BasicBlock;
import com.renvevex.libballyhooj.deferred.Deferred;

import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface GaldrClientInterface {
    /**
     * Takes a GaldrClientDelegate, whose callbacks use the same Serializable user id type that
     * setUserId accepts.
     */
    void setDelegate(GaldrClientDelegate delegate);

    void stop();

    void setUserId(Serializable userId);

    // Generic Methods
    Deferred runBlock(BasicBlock block);

    Deferred raiseError(Exception e);

    // GALDR Methods
    Deferred applianceCheckRegistration(String pin);

    Deferred applianceGeneratePin(String applianceId);

    /**
     * Every call* method addresses a call by sessionId plus channel. callAddAttachment carries the
     * payload both as String data with an int size and as a byte[].
     */
    Deferred callAddAttachment(String sessionId, String channel, String name, String type, String data, int size, byte[] binData);

    Deferred callAddTags(String sessionId, String channel, String[] tags);

    Deferred callAddComment(String sessionId, String channel, String comment);

    Deferred callGetComments(String sessionId, String channel);

    Deferred callGetSurvey(String sessionId, String channel);

    Deferred callGetTags(String sessionId, String channel);

    Deferred callSetRating(String sessionId, String channel, int rating);

    Deferred callSetTags(String sessionId, String channel, String[] tags);

    Deferred deviceSetState(String state);

    Deferred diagnosticAnalytics(String encodedPayload, HashMap<String,Object> eventPayload);

    /**
     * The log upload carries its bytes directly, along with a file name, a MIME type and a mode
     * string.
     */
    Deferred diagnosticUploadLogFile(String fileName, String mimeType, String mode, byte[] logFileData);

    Deferred disclaimerGet(String type);

    Deferred disclaimerAccept(String type, boolean accepted);

    /**
     * The meeting-room variants put a roomId before the same type and accepted arguments.
     */
    Deferred disclaimerGetForMeetingRoom(String roomId, String type);

    Deferred disclaimerAcceptForMeetingRoom(String roomId, String type, boolean accepted);

    Deferred linkGetInfo(String linkId, String token);

    /**
     * linkSend has seven String parameters in a row, with recipentName before link and linkType.
     * It takes linkType as a String, whereas linkCreate takes a LinkType.
     */
    Deferred linkSend(String linkId, String subject, String email, String message, String recipentName, String link, String linkType);

    Deferred linkCreate(String title, LinkType linkType, String meetingToken);

    Deferred userPasswordPolicy();

    /**
     * contactSendInvite takes no token, unlike the contact* methods further down, which take it
     * first.
     */
    Deferred contactSendInvite(String username, int id);

    Deferred userResetPassword(String identifier);

    Deferred userAuthenticate(String identifier, String password, String clientKey);

    Deferred userGetPersonalRoomUrl(String token);

    /**
     * Token position varies in this group. Token exchanges and single-value setters take it last.
     * userSetUnavailable, userSetOnCall and the search and listing methods take it first. Several
     * getters take it alone.
     */
    Deferred userRefreshToken(String refreshToken, String token);

    Deferred userExchangeToken(String accessToken, String token);

    Deferred userSetLanguage(String language, String token);

    Deferred userGetInfo(String token);

    Deferred userCancelUnavailable(String token);

    Deferred userSetStatus(String message, String token);

    Deferred userSetUnavailable(String token, Integer interval, String message);

    Deferred userSetUsername(String userName, String token);

    Deferred userSetName(String name, String token);

    Deferred userSetEmail(String email, String token);

    Deferred userSetLocation(String location, String token);

    Deferred userSetOnCall(String token, boolean onCall);

    Deferred userSetPhone(String phone, String token);

    Deferred userSetTitle(String title, String token);

    Deferred userGetPermissions(String token);

    Deferred userSetPassword(String oldPassword, String newPassword, String token);

    /**
     * userSetAvatar is the only user setter without a token parameter; it sends a file name and
     * raw bytes.
     */
    Deferred userSetAvatar(String fileName, byte[] binData);

    /**
     * The search and listing methods take paging as int page and int perPage after the token and
     * term.
     */
    Deferred userSearchFavorites(String token, String term, int page, int perPage);

    Deferred userSearchOnCallGroupFavorites(String token, String term, int page, int perPage);

    Deferred userSearchAllContacts(String token, String term, int page, int perPage);

    Deferred userGetOnCallGroups(String token, String term, int page, int perPage);

    Deferred userGetLanguages(String token);

    Deferred userGetContacts(String token, String enterpriseId, int page, int perPage);

    Deferred userGetContact(String token, int userId);

    /**
     * Branding is fetched by an int section id with no token.
     */
    Deferred userGetBranding(int brandingSectionId);

    Deferred userGetEnterprises(String token);

    Deferred userGetWorkspaces(String token);

    /**
     * Besides userAuthenticate there are two other authenticate entry points. One takes a display
     * name and an enterprise id; the other takes a token and the same clientKey argument.
     */
    Deferred anonymousAuthenticate(String displayName, String enterpriseId);

    Deferred instantUserAuthenticate(String token, String clientKey);

    /**
     * From here most methods address a channelId. enterpriseGetContacts, enterpriseSearchUsers and
     * enterpriseGetInfo put token first and channelId second.
     */
    Deferred userResendConfirmation(String channelId);

    Deferred workspaceSwitch(String channelId, int enterpriseId);

    Deferred enterpriseGetUsers(String channelId);

    Deferred enterprisePasswordPolicy(String channelId);

    Deferred enterpriseGetContacts(String token, String channelId, int page, int perPage);

    Deferred enterpriseSearchUsers(String token, String channelId, String term, int page, int perPage);

    Deferred enterpriseGetInfo(String token, String channelId);

    Deferred enterpriseGetCallTags(String channelId);

    /**
     * The three create variants differ in id types: String[] here, and a single int or an
     * Integer[] for the contact forms.
     */
    Deferred sessionCreate(String channelId, String[] userIds);

    Deferred sessionCreateWithContact(String channelId, int userId);

    Deferred sessionCreateWithContacts(String channelId, Integer[] userIds);

    /**
     * The flag setters take a boxed Boolean; the batch form adds a direction string after the
     * message id.
     */
    Deferred sessionSetMessageFlag(String channelId, String messageId, Boolean value);

    Deferred sessionBatchSetMessageFlag(String channelId, String messageId_bid, String direction, Boolean value);

    Deferred sessionDeleteChat(String channelId, String browserToken);

    Deferred sessionGetMessageRecentHistory(String channelId);

    Deferred sessionGetMessageHistoryByDirection(String channelId, String direction, String messageId);

    Deferred sessionGetWithUsers(String channelId, String[] userIds);

    Deferred sessionGetById(String channelId, String sessionId);

    Deferred sessionGetResource(String channelId, String resourceId);

    /**
     * lastMessage here and the limits of the recent-chats and search methods are boxed Integer,
     * while sessionGetHelp pages with plain ints.
     */
    Deferred sessionGetUnreadMessageCount(String channelId, Integer lastMessage);

    Deferred sessionGetRecent(String channelId);

    Deferred sessionGetRecentChats(String channelId, Integer limit);

    Deferred sessionGetRecentCalls(String channelId);

    Deferred sessionLeave(String channelId);

    /**
     * Keyed by sessionId rather than channelId, this call takes send and branding blocks as
     * Strings plus an int type id.
     */
    Deferred sessionVideoInviteWithContact(String sessionId,
                                           String sendBlock,
                                           String brandingBlock,
                                           int typeId);

    Deferred sessionSendThirdPartyInvite(String channelId,
                                         String name,
                                         String email,
                                         String phone,
                                         String router,
                                         String context);

    Deferred sessionAddUser(String channelId, String blockId);

    Deferred sessionGetHelp(String channelId, int page, int perPage);

    Deferred sessionSearchMessages(String channelId, String query, Integer page, Integer limit);

    Deferred sessionGetMessage(String channelId, String messageId);

    Deferred sessionGeneratePin(String channelId);

    Deferred sessionGetGssSessionAuth(String channelId);

    Deferred sessionGetPersonalRoomFor(String channelId, String pin);

    Deferred sessionClearPin(String channelId);

    Deferred sessionSendMessage(String channelId, String message);

    Deferred sessionReplyToMessage(String channelId, String messageId, String message);

    /**
     * The upload takes an InputStream rather than a byte array.
     */
    Deferred sessionUploadResource(String channelId, String resourceName, InputStream input);

    Deferred sessionSendVideoRequest(String channelId);

    Deferred sessionCancelVideoRequest(String channelId, String requestId);

    Deferred sessionAcceptVideoRequest(String channelId, String requestId);

    /**
     * Cancel, accept and decline identify the request by requestId; decline adds an int status and
     * a message.
     */
    Deferred sessionDeclineVideoRequest(String channelId, String requestId, int status, String message);

    Deferred sessionSendGroupInvite(String channelId, String groupName, int topic, int channel);

    Deferred connPing();

    /**
     * Register, unregister and push-id deletion all take pushId then deviceId; only
     * deviceSetPushId adds a pushType.
     */
    Deferred connRegister(String pushId, String deviceId);

    Deferred connUnregister(String pushId, String deviceId);

    Deferred deviceDeletePushId(String pushId, String deviceId);

    Deferred deviceSetPushId(String pushId, String deviceId, String pushType);

    Deferred searchUser(String query, String type, int limit);

    /**
     * Tagging, deletion and favoriting take token first and identify their targets by Serializable
     * values.
     */
    Deferred contactTag(String token, Serializable tag, String tagname);

    Deferred contactUntag(String token, Serializable tag, String tagname);

    Deferred contactDelete(String token, Serializable composite);

    Deferred contactFavorite(String token, Serializable composite, boolean isFavorite);

    Deferred contactRequestGetIncoming(String token);

    Deferred contactRequestGetOutgoing(String token);

    Deferred contactRequestCreate(String token, String message, String type);

    /**
     * Answers a request, identified by a Serializable id, with a ContactRequestAction.
     */
    Deferred contactRequestUpdate(String token, Serializable id, ContactRequestAction response);

    Deferred groupFavorite(String token, Serializable composite, boolean isFavorite);

    /**
     * Most workbox methods take a token first, and parameter names in this group are snake_case,
     * as in call_id and message_id.
     */
    Deferred getWorkboxesInfo(String token);

    /**
     * The list takes an int page and an untyped Object body, whereas getWorkboxMessagesPaginated
     * takes an int offset and an Object page.
     */
    Deferred getWorkboxListPaginated(String token, int page, Object body);

    Deferred getWorkboxById(String token, int id);

    /**
     * Takes only the invite string, with no separate token.
     */
    Deferred getWorkboxByToken(String invite);

    Deferred getWorkboxByCallId(String token, String call_id);

    Deferred getWorkboxActiveCall(String token);

    Deferred closeWorkbox(String token);

    Deferred reopenWorkbox(String token);

    Deferred createWorkbox(String token, Integer[] internal, String name);

    /**
     * Eight positional parameters: four leading Strings, then a Date, an int response_id, a String
     * file_upload_id and a boolean import_customer. The leading Strings can be swapped without a
     * compile error.
     */
    Deferred sendWorkboxMessage(String token, String wb_id, String text, String client_id, Date client_ts, int response_id, String file_upload_id, boolean import_customer);

    Deferred deleteWorkboxMessage(String token, int message_id);

    Deferred editWorkboxMessage(String token, int message_id, String text);

    Deferred setWorkboxLastReadMessage(String token, int message_id);

    Deferred getWorkboxMessagesPaginated(String token, int offset, Object page);

    Deferred getWorkboxMessageById(String token, int message_id);

    Deferred getWorkboxMessageHistoryByDirection(String token, int message_id, String direction, int limit);

    /**
     * An incremental fetch keyed by a Date since, with an int limit.
     */
    Deferred getWorkboxMessageUpdateSince(String token, Date since, int limit);

    Deferred getWorkboxMessageRecentHistory(String token, int limit);

    Deferred getWorkboxFromInviteLink(String token, String invite);

    Deferred getLinkDataCenter(String token);

    Deferred inviteWorkboxGuest(String token, WorkboxGuestInviteInfo body);

    Deferred resendWorkboxGuestInvite(String token, String email, String id);

    Deferred removeWorkboxGuest(String token, String id);

    /**
     * workboxCreateSession and recommendSyncAddressbook take a ctkn instead of a token.
     */
    Deferred workboxCreateSession(String ctkn);

    Deferred setWorkboxTitle(String token, String title);

    Deferred addWorkboxParticipant(String token, int id);

    Deferred removeWorkboxParticipant(String token, int id);

    /**
     * The procedure methods take a single request object and no token argument.
     */
    Deferred addProcedureToWorkbox(AddProcedureToWorkboxRequest body);

    Deferred updateProcedureState(UpdateProcedureStateRequest body);

    /**
     * Custom fields go as a list of maps from String to Object.
     */
    Deferred updateWorkboxCustomFields(String token, List<Map<String, Object>> body);

    Deferred recommendSyncAddressbook(String ctkn, ArrayList<String> incompatible_os_versions);
}
