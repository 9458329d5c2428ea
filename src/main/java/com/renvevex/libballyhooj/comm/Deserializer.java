/*
 * Turns decoded message maps, with string keys, nested maps as Map and arrays as Object[], into
 * client and session model objects. Every method is static and the class keeps no state, so calls
 * can be made in any order. Larger objects are built by handing nested maps to the smaller
 * deserializers: an account calls the avatar and OAuth readers, a session converts each user, and
 * a recent call picks a group or a contact reader. Values are cast straight to the expected type.
 * A missing key or a value of another type therefore fails with a NullPointerException or
 * ClassCastException, unless the method substitutes a default. Paging counters are shared by one
 * helper, and the pin and appliance readers reject missing fields with IllegalStateException.
 */
package com.renvevex.libballyhooj.comm;

import android.os.SystemClock;
import android.text.TextUtils;

import com.renvevex.libballyhooj.client.models.Account;
import com.renvevex.libballyhooj.client.models.ApplianceRegistrationInfo;
import com.renvevex.libballyhooj.client.models.Avatar;
import com.renvevex.libballyhooj.client.models.BrandingV421;
import com.renvevex.libballyhooj.client.models.BriefContact;
import com.renvevex.libballyhooj.client.models.CallComment;
import com.renvevex.libballyhooj.client.models.ContactRequest;
import com.renvevex.libballyhooj.client.models.Disclaimer;
import com.renvevex.libballyhooj.client.models.Enterprise;
import com.renvevex.libballyhooj.client.models.GaldrSession;
import com.renvevex.libballyhooj.client.models.GetHelpResponse407;
import com.renvevex.libballyhooj.client.models.Group;
import com.renvevex.libballyhooj.client.models.GssSessionAuth;
import com.renvevex.libballyhooj.client.models.HLLink;
import com.renvevex.libballyhooj.client.models.LicenseType;
import com.renvevex.libballyhooj.client.models.LinkDataCenter;
import com.renvevex.libballyhooj.client.models.LinkInfo;
import com.renvevex.libballyhooj.client.models.LinkWorkflow;
import com.renvevex.libballyhooj.client.models.Oauth2;
import com.renvevex.libballyhooj.client.models.OneTimeUseLinkInviteResult;
import com.renvevex.libballyhooj.client.models.PaginatedResult;
import com.renvevex.libballyhooj.client.models.PaginatedResultBuilder;
import com.renvevex.libballyhooj.client.models.PasswordPolicy;
import com.renvevex.libballyhooj.client.models.PasswordRule;
import com.renvevex.libballyhooj.client.models.PinResponse;
import com.renvevex.libballyhooj.client.models.RecentCall;
import com.renvevex.libballyhooj.client.models.RequestInfo;
import com.renvevex.libballyhooj.client.models.ResourceInfo;
import com.renvevex.libballyhooj.client.models.SessionAuth;
import com.renvevex.libballyhooj.client.models.SessionChat;
import com.renvevex.libballyhooj.client.models.SessionMessage;
import com.renvevex.libballyhooj.client.models.User;
import com.renvevex.libballyhooj.client.models.Workspace;
import com.renvevex.libballyhooj.gss.models.Access;
import com.renvevex.libballyhooj.gss.models.Chat;
import com.renvevex.libballyhooj.gss.models.ChatMessage;
import com.renvevex.libballyhooj.gss.models.ChatSender;
import com.renvevex.libballyhooj.gss.models.GssInfo;
import com.renvevex.libballyhooj.gss.models.GssSessionJoinResponse;
import com.renvevex.libballyhooj.gss.models.GssStateCommand;
import com.renvevex.libballyhooj.gss.models.Organizer;
import com.renvevex.libballyhooj.gss.models.ReceptionUser;
import com.renvevex.libballyhooj.gss.models.Resource;
import com.renvevex.libballyhooj.gss.models.SessionType;
import com.renvevex.libballyhooj.gss.models.StateOperation;
import com.renvevex.libballyhooj.gss.models.StateParticipant;
import com.renvevex.libballyhooj.gss.models.state.GssSessionState;
import com.renvevex.libballyhooj.gss.models.state.GssSessionStateFactory;
import com.renvevex.libballyhooj.model.Callable;
import com.renvevex.libballyhooj.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import java8.util.Optional;

import timber.log.Timber;

public class Deserializer {

    /**
     * Builds a policy from the "rules" array, where each element is a map holding text, regex and
     * a required flag. Rules keep the array's order. A missing "rules" array fails in the loop
     * with a NullPointerException.
     */
    public static PasswordPolicy deserializePasswordPolicy(Map<String, Object> map){
        ArrayList<PasswordRule> rules = new ArrayList<>();
        Object[] rulesMapArr = (Object[]) map.get("rules");
        String description = (String) map.get("password_required_description");
        for (Object o : rulesMapArr) {
            Map<String, Object> ruleMap = (Map<String, Object>) o;
            String text = (String) ruleMap.get("text");
            String regex = (String) ruleMap.get("regex");
            // Unboxing to a primitive boolean means a rule without "required" throws, rather than
            // defaulting to false.
            boolean shouldValidate = (boolean) ruleMap.get("required");
            rules.add(new PasswordRule(text, regex, shouldValidate));
        }

        return new PasswordPolicy(description, rules);
    }

    /**
     * Optional flags fall back when their key is absent: available becomes true, is_expert and
     * expert_on_call become false. A key that is present with a null value still fails on
     * unboxing, because only containsKey is checked.
     */
    public static Account deserializeAccount(Map<String, Object> map){
        boolean available = map.containsKey("available") ? (boolean) map.get("available") : true;
        // With no expiry in the map, the current time is used. An unavailable state without an
        // expiry therefore reads as already ending now.
        Date unavailableExpiresAt = map.containsKey("unavailable_expires_at") ? (Date) map.get("unavailable_expires_at") : new Date(System.currentTimeMillis());
        boolean isExpert = map.containsKey("is_expert") ? (boolean) map.get("is_expert") : false;
        boolean expertOnCall = map.containsKey("expert_on_call") ? (boolean) map.get("expert_on_call") : false;
        // The id stays Serializable, so string and numeric ids both pass through unchanged. The
        // nested avatar and oauth2 maps must be present, because both readers dereference their
        // map.
        Account.Builder builder = new Account.Builder((Serializable) map.get("id"), (String) map.get("name"));
        builder.setUsername((String) map.get("username")).setTitle((String) map.get("title"))
                .setLocation((String) map.get("location")).setPhoneNumber((String) map.get("phone")).setEmail((String) map.get("email"))
                .setStatus((String) map.get("status")).setAvatar(deserializeAvatar((Map<String, Object>) map.get("avatar"))).setAvailable(available)
                .setUnavailableExpiresAt(unavailableExpiresAt).setExpert(isExpert).setExpertOnCall(expertOnCall)
                .setAuthType((String) map.get("auth_type")).setOauth2(deserializeOauth2((Map<String, String>) map.get("oauth2")))
                .setLicenseType((String) map.get("license")).setLanguage((String) map.get("language"));
        // Checked for null rather than presence, so an absent or null flag leaves whatever the
        // builder holds by default.
        if(map.get("disclaimer_accepted") != null) {
            builder.setDisclaimerAccepted((boolean) map.get("disclaimer_accepted"));
        }
        return builder.build();
    }

    /**
     * Both URLs go through Utils.getSanitizedUrl, while the provider name is passed as read.
     */
    public static Oauth2 deserializeOauth2(Map<String, String> map) {
        return new Oauth2(Utils.getSanitizedUrl(map.get("logout_url")), map.get("provider"), Utils.getSanitizedUrl(map.get("account_url")));
    }

    public static Avatar deserializeAvatar(Map<String, Object> map){
        // The && short-circuits, so an absent "is_default" gives false without reaching the cast.
        // A present null value still throws on unboxing.
        boolean isDefault = map.containsKey("is_default") && (boolean) map.get("is_default");
        return new Avatar(isDefault, Utils.getSanitizedUrl((String) map.get("url")), (Date) map.get("timestamp"));
    }

    /**
     * Here "avatar" is a URL string, not the nested map used by deserializeAvatar, so it is
     * sanitized directly.
     */
    public static ReceptionUser deserializeReceptionUser(Map<String, Object> map) {
        String id = (String) map.get("user_id");
        String displayName = (String) map.get("display_name");
        String avatarUrl = Utils.getSanitizedUrl((String) map.get("avatar"));
        String requestId = (String) map.get("request_id");
        return new ReceptionUser(id, displayName, avatarUrl, requestId);
    }

    /**
     * Name, id and recording policy come from the nested "organizer" map, but the enabled flag is
     * read from the outer map. The flag is kept as a Boolean, so it may be null. Without an
     * organizer entry the method returns null, and callers must handle that.
     */
    public static Organizer deserializeOrganizer(Map<String, Object> map){
        Map<String, Object> orgMap = (Map<String, Object>) map.get("organizer");
        if(orgMap != null) {
            Object id = orgMap.get("id");
            String name = (String) orgMap.get("name");
            String recordingPolicy = (String) orgMap.get("recording_policy");
            return new Organizer(id, name, recordingPolicy, (Boolean) map.get("enabled"));
        }
        return null;
    }

    public static LinkDataCenter deserializeLinkDataCenter(Map<String, Object> map) {
        return new LinkDataCenter((String) map.get("environment"));
    }

    /**
     * Every primitive field is required, and so is the "branding" map, since deserializeBranding
     * reads "enabled" from it unconditionally.
     */
    public static Enterprise deserializeEnterprise(Map<String, Object> map) {
        int id = (int) map.get("id");
        String name = (String) map.get("name");
        BrandingV421 branding = deserializeBranding((Map<String, Object>) map.get("branding"));
        String token = (String) map.get("token");
        boolean disclaimerEnabled = (boolean) map.get("disclaimer_enabled");
        boolean workboxEnabled = (boolean) map.get("workbox_enabled");
        String translationFileUrl = (String) map.get("translation_file_url");
        return new Enterprise(id, name, branding, token, disclaimerEnabled, workboxEnabled, translationFileUrl);
    }

    /**
     * Both image URLs are sanitized. Accent colour and product name pass through as strings and
     * may be null.
     */
    public static BrandingV421 deserializeBranding(Map<String, Object> map) {
        return new BrandingV421((boolean) map.get("enabled"), (String) map.get("product_name"),
                (String) map.get("accent_color"), Utils.getSanitizedUrl((String) map.get("big_logo_url")),
                Utils.getSanitizedUrl((String) map.get("default_avatar_url")));
    }

    /**
     * Missing id and mime type become empty strings and a missing creation time becomes 0. The
     * timestamp must arrive as a Double, or the cast throws.
     */
    public static ResourceInfo deserializeResourceInfo(Map<String, Object> map) {
        String id = (String) map.get("id");
        id = (id == null) ? "" : id;
        Double timestamp = (Double) map.get("created_at");
        // The int literal is promoted to double, so a null timestamp yields 0.0. A non-null value
        // is kept as is.
        timestamp = (timestamp == null) ? 0 : timestamp;
        String mimeType = (String) map.get("mime_type");
        mimeType = (mimeType == null) ? "" : mimeType;
        return new ResourceInfo(id, timestamp, mimeType, Utils.getSanitizedUrl((String) map.get("url")));
    }

    public static Disclaimer deserializeDisclaimer(Map<String, Object> map) {
        // The deletion flag defaults to false when the key is missing or null. Enterprise id,
        // name, acceptance flag and text are read without defaults, and the two primitive casts
        // throw if absent.
        Boolean deleteUserFlag = (Boolean) (map.get("delete_user_upon_decline") != null ? map.get("delete_user_upon_decline") : false);
        return new Disclaimer((int) map.get("enterprise_id"), (String) map.get("enterprise_name"), (boolean) map.get("needs_acceptance"), (String) map.get("disclaimer_text"), deleteUserFlag);
    }

    public static Group deserializeGroup(Map<String, Object> map){
        // Id, enterprise id and favorite are required primitives, and the avatar map must be
        // present.
        return new Group((int) map.get("id"), (int) map.get("enterprise_id"), (String) map.get("name"), deserializeAvatar((Map<String, Object>) map.get("avatar")), (boolean) map.get("favorite"), (String) map.get("description"), false);
    }

    /**
     * Scalar fields default to empty strings or false. The "user_ids" and "messages" arrays are
     * required, because iterating a null array throws.
     */
    public static Chat deserializeChat(Map<String, Object> map) {
        String id = (String) Optional.ofNullable(map.get("id")).orElse("");
        String purpose = (String) Optional.ofNullable(map.get("purpose")).orElse("");
        boolean isPublic = (Boolean) Optional.ofNullable(map.get("public_chat")).orElse(false);

        List<String> userIds = new ArrayList<>();
        for (Object userId : (Object[]) map.get("user_ids")) {
            // A null entry in the user id array is kept as an empty string rather than dropped, so
            // the list length matches the array.
            userIds.add((String) Optional.ofNullable(userId).orElse(""));
        }

        List<ChatMessage> messages = new ArrayList<>();
        for (Object message : (Object[]) map.get("messages")) {
            messages.add(deserializeChatMessages((Map<String, Object>) message));
        }

        // Messages are put into ChatMessage's natural ordering before the Chat is built, so the
        // order the server sent does not carry through.
        Collections.sort(messages);

        return new Chat(id, purpose, isPublic, userIds, messages);
    }

    /**
     * The "from" map is required, because deserializeChatSender reads from it without a null
     * check. Body defaults to "" and timestamp to 0.0.
     */
    public static ChatMessage deserializeChatMessages(Map<String, Object> map) {
        ChatSender fromSender = deserializeChatSender((Map<String, Object>) map.get("from"));
        String body = (String) Optional.ofNullable(map.get("body")).orElse("");
        double timestamp = (Double) Optional.ofNullable(map.get("timestamp")).orElse(0.0);
        return new ChatMessage(fromSender, body, timestamp);
    }

    /**
     * Each of the five sender fields falls back to an empty string, so a sender map with no keys
     * still builds a sender.
     */
    private static ChatSender deserializeChatSender(Map<String, Object> map) {
        String avatarColor = (String) Optional.ofNullable(map.get("avatar_color")).orElse("");
        String avatarUrl = (String) Optional.ofNullable(map.get("avatar_url")).orElse("");
        String name = (String) Optional.ofNullable(map.get("name")).orElse("");
        String id = (String) Optional.ofNullable(map.get("id")).orElse("");
        String initials = (String) Optional.ofNullable(map.get("user_initials")).orElse("");

        return new ChatSender(avatarColor, avatarUrl, name, id, initials);
    }

    /**
     * Name, id, username and avatar are taken as read, and favorite is required. Title and
     * location default to "" when absent or null.
     */
    public static BriefContact deserializeBriefContact(Map<String, Object> map){
        String name = (String) map.get("name");
        Avatar avatar = deserializeAvatar((Map<String, Object>) map.get("avatar"));
        Serializable id = (Serializable) map.get("id");
        String username = (String) map.get("username");
        boolean favorite = (boolean) map.get("favorite");

        String title = map.get("title") != null ? (String) map.get("title") : "";
        String location = map.get("location") != null ? (String) map.get("location") : "";
        // These three flags default to true when missing or null, so older payloads show contacts
        // as reachable, active and able to receive messages.
        boolean reachable = map.get("reachable") == null || (boolean) map.get("reachable");
        boolean available = map.get("active") == null || (boolean) map.get("active");
        boolean allowMessages = map.get("supports_messaging") == null || (boolean) map.get("supports_messaging");
        // The raw license string, possibly null, is left to LicenseType.fromString to interpret.
        LicenseType licenseType = LicenseType.fromString((String) map.get("license"));

        return new BriefContact(id, name, username, avatar, favorite, title, location, reachable, available, licenseType, allowMessages);
    }

    /**
     * A direct field mapping with no defaults, except that the avatar map must be present.
     */
    public static ContactRequest deserializeContactRequest(Map<String, Object> map) {
        return new ContactRequest(
                (Serializable) map.get("id"),
                (String) map.get("name"),
                (String) map.get("email"),
                (String) map.get("direction"),
                (Date) map.get("sent_at"),
                deserializeAvatar((Map<String, Object>) map.get("avatar"))
        );
    }

    public static User deserializeUser(Map<String, Object> map){
        return new User((Serializable) map.get("id"), (String) map.get("name"), (String)map.get("username"), deserializeAvatar((Map<String, Object>) map.get("avatar")));
    }

    public static Workspace deserializeWorkspace(Map<String, Object> map){
        return new Workspace((int) map.get("id"), (String)map.get("name"), (int)map.get("workspace_id"));
    }

    /**
     * The "users" array is required. Each element becomes a User at the same index, and
     * video_active must be a non-null boolean.
     */
    public static GaldrSession deserializeSession(Map<String, Object> map){
        Object[] usersObj = (Object[]) map.get("users");
        User[] users = new User[usersObj.length];
        for (int i = 0; i < users.length; ++i) {
            users[i] = deserializeUser((Map<String, Object>) usersObj[i]);
        }
        return new GaldrSession((String) map.get("id"), (String) map.get("token"), users, (String) map.get("pin"), (Date) map.get("updated_at"), (boolean) map.get("video_active"));
    }

    /**
     * The creator goes through deserializeBriefContact, so it needs at least a "favorite" flag and
     * an avatar map.
     */
    public static CallComment deserializeCallComment(Map<String, Object> map) {
        return new CallComment((String) map.get("text"), deserializeBriefContact((Map<String, Object>) map.get("creator")), (Date) map.get("created_at"));
    }

    /**
     * The "is_group" flag selects the reader. Group calls require a "group" map and get no contact
     * token. Contact calls read the token from the same "contact" map used to build the contact.
     */
    public static RecentCall deserializeRecentCall(Map<String, Object> map) {
        String contactToken = null;
        Callable user = null;
        if ((boolean) map.get("is_group")) {
            // requireNonNull makes a group call without a group map fail here, before
            // deserializeGroup runs.
            user = deserializeGroup((Map<String, Object>) Objects.requireNonNull(map.get("group")));
        } else {
            Map<String, Object> contactMap = (Map<String, Object>) map.get("contact");
            if(contactMap != null) {
                user = deserializeBriefContact(contactMap);
                contactToken = (String) contactMap.get("token");
            } else {
                user = new BriefContact();
                // anonymous callers have no contact entry, so use -1 as their id
                ((BriefContact) user).setId(-1);
                ((BriefContact) user).setName("Anonymous User");
            }
        }
        // Tags are copied into a String array. A tag that is not a String raises
        // ArrayStoreException, and a missing "tags" array fails with NullPointerException.
        Object[] tagsArr = (Object[]) map.get("tags");
        List<Object> tags = Arrays.asList(tagsArr);
        return new RecentCall(user, (Boolean) map.get("outgoing"), (Date) map.get("start_time"), (int) map.get("duration"), (String) map.get("reason"), (Boolean) map.get("status"), tags.toArray(new String[tagsArr.length]), (String) map.get("call_id"), contactToken);
    }


    /**
     * Both message maps are required, because deserializeSessionMessage reads from its map without
     * a null check. Only their fields default.
     */
    public static SessionChat deserializeSessionChat(Map<String, Object> map) {
        GaldrSession session = deserializeSession((Map<String, Object>) map.get("session"));
        SessionMessage readMessage = deserializeSessionMessage((Map<String, Object>) map.get("most_recent_read_message"));
        SessionMessage latestMessage = deserializeSessionMessage((Map<String, Object>) map.get("latest_message"));
        int unreadCount = (int) map.get("unread_count");
        return new SessionChat(session, readMessage, latestMessage, unreadCount);
    }

    /**
     * The "session_auth" map is read twice: once for its gss_info token and server, and once for
     * its nested "session_info", which becomes the session.
     */
    public static GetHelpResponse407 deserializeGetHelpResponse407(Map<String, Object> map) {
        String requestId = (String) map.get("request_id");
        GssSessionAuth auth = deserializeGssSessionAuth((Map<String, Object>) map.get("session_auth"));
        GaldrSession session = deserializeSession((Map<String, Object>) (((Map<String, Object>) (map.get("session_auth"))).get("session_info")));
        return new GetHelpResponse407(requestId, auth, session);
    }

    /**
     * Arrays.copyOf with String[].class copies the request ids into a typed array. A non-String
     * element throws ArrayStoreException.
     */
    public static RequestInfo deserializeRequestInfo(Map<String, Object> map) {
        GssSessionAuth auth = deserializeGssSessionAuth((Map<String, Object>) map.get("session_auth"));
        Object[] rids = (Object[]) map.get("request_ids");
        String[] requests = Arrays.copyOf(rids, rids.length, String[].class);
        return new RequestInfo(auth, requests);
    }

    /**
     * Unlike deserializeGetHelpResponse407, this takes the session_auth map itself, with
     * "gss_info" and "session_info" at its top level.
     */
    public static SessionAuth deserializeSessionAuth(Map<String, Object> map) {
        GssSessionAuth auth = deserializeGssSessionAuth(map);
        GaldrSession session = deserializeSession((Map<String, Object>) map.get("session_info"));
        return new SessionAuth(auth, session);
    }

    /**
     * requireNonNull makes a payload without "gss_info" fail at this point. Token and server may
     * still be null.
     */
    public static GssSessionAuth deserializeGssSessionAuth(Map<String, Object> map) {
        Map<String, Object> gssInfo = (Map<String, Object>) Objects.requireNonNull(map.get("gss_info"));
        return new GssSessionAuth((String) gssInfo.get("token"), (String) gssInfo.get("server"));
    }

    /**
     * Permissions default to an empty list when absent. The session type is required and must be
     * an int, which SessionType.fromId maps.
     */
    public static Access deserializeGssAccessInfo(Map<String, Object> map) {
        Timber.d("deserializeGssSessionJoinResponse: %s", map.get("id"));
        String id = (String) map.get("id");
        String participantId = (String) map.get("participant_id");
        String token = (String) map.get("token");
        Object[] extraPermArr = (Object[]) map.get("permissions");
        ArrayList<String> perms = new ArrayList<>();
        extraPermArr = extraPermArr != null ? extraPermArr : new Object[0];
        for (Object perm : extraPermArr) {
            perms.add((String) perm);
        }
        SessionType sessionType = SessionType.fromId((int) map.get("session_type"));
        return new Access(id, token, perms, sessionType, participantId);
    }

    /**
     * Logs the whole incoming map at debug level before reading it.
     */
    public static GssSessionJoinResponse deserializeGssSessionJoinResponse(Map<String, Object> map) {
        Timber.d("deserializeGssSessionJoinResponse: %s", map);
        String id = (String) map.get("id");
        String callId = (String) map.get("call_id");
        Object[] guestMapObjArr = (Object[]) map.get("guests");
        Object[] extraPermArr = (Object[]) map.get("extra_permissions");

        // The array is sized to the incoming permissions, or left empty when there are none, so
        // the loop below fills every slot by index.
        String[] perms = extraPermArr != null ? new String[extraPermArr.length] : new String[0];
        if(extraPermArr != null) {
            for (int i = 0; i < extraPermArr.length; ++i) {
                perms[i] = (String) extraPermArr[i];
            }
        }
        ArrayList<ReceptionUser> guests = new ArrayList<>();
        // A missing guest array becomes an empty guest list rather than a failure.
        guestMapObjArr = guestMapObjArr != null ? guestMapObjArr : new Object[0];
        for (Object o : guestMapObjArr) {
            guests.add(deserializeReceptionUser((Map<String, Object>) o));
        }
        return new GssSessionJoinResponse(id, callId, guests, perms);
    }

    /**
     * The participant array goes to the shared GssSessionStateFactory instance, which builds the
     * map of participants keyed by string. The "active" flag is required.
     */
    public static GssInfo deserializeGssInfo(Map<String, Object> map) {
        Object[] participantsObj = (Object[]) map.get("participants");
        Map<String, StateParticipant> partMap = GssSessionStateFactory.getInstance().getParticipantMap(participantsObj);
        return new GssInfo((boolean) map.get("active"), partMap);
    }

    /**
     * Interpretation of the whole state map is left to the shared factory instance.
     */
    public static GssSessionState deserializeGssSessionState(Map<String, Object> map) {
        return GssSessionStateFactory.getInstance().getStateFromMap(map);
    }

    /**
     * Uses setters, so any missing key leaves the matching field null rather than throwing.
     */
    public static Resource deserializeResource(Map<String, Object> map) {
        Resource resource = new Resource();
        resource.setId((String) map.get("id"));
        resource.setOwner((String) map.get("owner"));
        resource.setDescription((String) map.get("description"));
        resource.setMimeType((String) map.get("mime_type"));
        return resource;
    }

    /**
     * Matches the operation string against each constant's toString. TextUtils.equals accepts
     * null, so a null or unrecognised string yields UNKNOWN instead of an exception. A new
     * operation needs its own branch here. The fourth constructor argument is always true,
     * whatever the inputs.
     */
    public static GssStateCommand deserializeGssStateCommand(String key, String opstr, Object content, boolean requiresResponse) {
        StateOperation op = StateOperation.UNKNOWN;
        if (TextUtils.equals(opstr, StateOperation.APPEND.toString())) {
            op = StateOperation.APPEND;
        } else if (TextUtils.equals(opstr, StateOperation.CLEAR_ALL.toString())) {
            op = StateOperation.CLEAR_ALL;
        } else if (TextUtils.equals(opstr, StateOperation.CREATE.toString())) {
            op = StateOperation.CREATE;
        } else if (TextUtils.equals(opstr, StateOperation.DELETE.toString())) {
            op = StateOperation.DELETE;
        } else if (TextUtils.equals(opstr, StateOperation.UPDATE.toString())) {
            op = StateOperation.UPDATE;
        } else if (TextUtils.equals(opstr, StateOperation.ADD.toString())) {
            op = StateOperation.ADD;
        } else if (TextUtils.equals(opstr, StateOperation.CLEAR_TOF.toString())) {
            op = StateOperation.CLEAR_TOF;
        } else if (TextUtils.equals(opstr, StateOperation.CLEAR_TOS.toString())) {
            op = StateOperation.CLEAR_TOS;
        }
        return new GssStateCommand(key, op, content, true, requiresResponse);
    }

    /**
     * The isGroup flag applies to every entry on the page, so a page cannot mix groups and
     * contacts. Paging counters are added by deserializePaginatedResult.
     */
    public static PaginatedResult<Callable<Serializable>> deserializePaginatedCallableResult(Map<String, Object> map, boolean isGroup) {
        Object[] entriesArr = (Object[]) map.get("entries");
        ArrayList<Callable<Serializable>> entries = new ArrayList<>();
        for (Object o : entriesArr) {
            if(isGroup) {
                entries.add(deserializeGroup((Map<String, Object>) o));
            } else {
                entries.add(deserializeBriefContact((Map<String, Object>) o));
            }
        }
        return deserializePaginatedResult(map, entries);
    }

    /**
     * Same shape as the callable reader, but each entry is converted to a SessionMessage.
     */
    public static PaginatedResult<SessionMessage> deserializePaginatedSessionMessageResult(Map<String, Object> map) {
        Object[] entriesArr = (Object[]) map.get("entries");
        ArrayList<SessionMessage> entries = new ArrayList<>();
        for (Object o : entriesArr) {
            entries.add(deserializeSessionMessage((Map<String, Object>) o));
        }
        return deserializePaginatedResult(map, entries);
    }

    /**
     * All four counters are required ints. The caller-built entry list is handed to the builder
     * together with them. For example, page 2, total_pages 3, total_entries 25 and page_size 10,
     * with ten entries, yields a result carrying exactly those values.
     */
    private static <T> PaginatedResult<T> deserializePaginatedResult(Map<String, Object> map, List<T> entries) {
        int page = (int) map.get("page");
        int totalPages = (int) map.get("total_pages");
        int totalEntries = (int) map.get("total_entries");
        int pageSize = (int) map.get("page_size");

        return new PaginatedResultBuilder<T>()
                .setEntries(entries).setPage(page).setPageSize(pageSize)
                .setTotalPages(totalPages).setTotalEntries(totalEntries)
                .buildPaginatedResult();
    }

    /**
     * String.valueOf turns a missing owner id or name into the text "null", and a numeric id such
     * as 42 into "42". The other fields fall back to "", 0 or false.
     */
    public static SessionMessage deserializeSessionMessage(Map<String, Object> map) {
        String id = (String) map.get("id");
        String replyToId = (String) map.get("reply_to_id");
        String sessionId = (String) map.get("session_id");
        Double doubleTime = (Double) map.get("timestamp");
        String ownerId = String.valueOf(map.get("owner_id"));
        String ownerName = String.valueOf(map.get("owner_name"));
        Boolean readFlag = (Boolean) map.get("read_flag");
        String body = (String) map.get("body");

        SessionMessage msg = new SessionMessage(
                id != null ? id : "",
                replyToId != null ? replyToId : "",
                sessionId != null ? sessionId : "",
                doubleTime != null ? doubleTime : 0,
                ownerId, ownerName,
                readFlag != null ? readFlag : false,
                body != null ? body : ""
        );
        return msg;
    }

    /**
     * The workflow int is mapped through LinkWorkflow.fromInt. The creator and session maps are
     * both required.
     */
    public static LinkInfo deserializeLinkInfo(Map<String, Object> map) {
        User creator = deserializeUser((Map<String, Object>) map.get("creator"));
        LinkWorkflow workflow = LinkWorkflow.fromInt((int) map.get("workflow"));
        GaldrSession session = deserializeSession((Map<String, Object>) map.get("session"));
        return new LinkInfo(creator, workflow, session);
    }

    /**
     * A direct mapping of the short link, long link and signature strings.
     */
    public static HLLink deserializeHLLink(Map<String, Object> map) {
        return new HLLink((String) map.get("short_link"), (String) map.get("long_link"), (String) map.get("signature"));
    }

    /**
     * Reads a positional array of at least three elements. Slot 0 goes through toString and
     * Boolean.parseBoolean, so both Boolean true and the text "true" in any case give true, and
     * anything else gives false. Slots 1 and 2 must be Integers.
     */
    public static OneTimeUseLinkInviteResult deserializeLinkSendResult(Object[] objArr, String uuid, String token) {
        return new OneTimeUseLinkInviteResult(Boolean.parseBoolean(objArr[0].toString()), (int) objArr[1], (int) objArr[2], uuid, token);
    }

    public static PinResponse deserializePinResponse(Map<String, Object> map) {
        String pin = (String) map.get("pin");
        String uuid = (String) map.get("uuid");
        Integer lifetime = (Integer) map.get("lifetime");

        // All three fields are mandatory, and a partial response is rejected rather than turned
        // into a PIN with null parts.
        if ((pin == null) || (uuid == null) || (lifetime == null)) {
            throw new IllegalStateException("error decoding pin response");
        }

        // Stamps the response with the monotonic time since boot, so the lifetime can be measured
        // later without being affected by changes to the wall clock.
        return new PinResponse(pin, uuid, lifetime, SystemClock.elapsedRealtime());
    }

    public static ApplianceRegistrationInfo deserializeApplianceRegistrationInfo(Map<String, Object> map) {
        String uuid = (String) map.get("uuid");
        String token = (String) map.get("token");
        String refresh = (String) map.get("refresh");

        // A registration missing any of uuid, token or refresh is rejected outright.
        if ((uuid == null) || (token == null) || (refresh == null)) {
            throw new IllegalStateException("error decoding appliance registration info");
        }
        return new ApplianceRegistrationInfo(uuid, token, refresh);
    }

}
