/*
 * Stand-in main server (not the app's code): sessions, the conversations between users that carry both their chat
 * and their calls. Chat messages with read state and search, uploaded chat files, and calls: a video request rings
 * every connected device of each callee (session_video_requested), and accept, decline (busy, timeout), cancel
 * and leave reach the other side; a call hands each participant the call-session server's gss:// address with a
 * ticket (StandIns.gssTickets) for it. Finished calls become the recent calls of their participants.
 *
 * A GSS ticket is String[]{callId, sessionId, userId (the user's id in the call's workspace), display name,
 * organizerId (the caller's id: numeric, for user_get_branding), avatar url or "", the room owner's id when the
 * user is a guest who waits in a personal room's reception (one not signed in) or ""}.
 */
package standin.galdr;

import standin.galdr.Directory.Group;
import standin.galdr.Directory.User;
import standin.galdr.Galdr.Request;
import standin.wire.Connection;
import standin.wire.Fault;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

final class Sessions {
    static final class Message {
        String id;
        Session session;
        double timestamp;
        User owner;
        String body;
        boolean flagged;
    }

    static final class Session {
        String id;
        int ws;
        final List<User> users = new ArrayList<>();
        final Map<Integer, String> tokens = new HashMap<>();
        final List<Message> messages = new ArrayList<>();
        final Map<Integer, Integer> read = new HashMap<>();
        Date updatedAt = new Date();
        String room;
        Integer workbox;
        CallState call;
    }

    static final class Ring {
        String id;
        String group;
        User callee;
        String state = "ringing";
    }

    static final class CallState {
        String id;
        User caller;
        Group group;
        Date start = new Date();
        Date answered;
        final Map<String, Ring> rings = new LinkedHashMap<>();
        final Set<User> joined = new LinkedHashSet<>();
        final Set<User> everyone = new LinkedHashSet<>();
    }

    private final Galdr galdr;
    private final Directory dir;
    final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<Integer, List<Map<String, Object>>> recentCalls = new HashMap<>();
    private final Map<String, Map<String, Object>> callRecords = new HashMap<>();
    private int messageCount;

    Sessions(Galdr galdr) {
        this.galdr = galdr;
        this.dir = galdr.dir;
        for (JsonElement element : Directory.array(galdr.standIns.data, "chats")) {
            JsonObject chat = element.getAsJsonObject();
            List<User> users = new ArrayList<>();
            for (JsonElement id : chat.getAsJsonArray("users")) users.add(dir.users.get(id.getAsInt()));
            Session session = newSession(chat.get("id").getAsString(), users.get(0).primary(), users);
            for (JsonElement m : Directory.array(chat, "messages")) {
                JsonObject message = m.getAsJsonObject();
                add(session, dir.users.get(message.get("from").getAsInt()), message.get("body").getAsString(),
                        Galdr.minutesAgo(message.get("minutes_ago").getAsInt()));
            }
            JsonObject read = Directory.object(chat, "read");
            for (String user : read.keySet()) session.read.put(Integer.valueOf(user), read.get(user).getAsInt());
        }
        for (JsonElement element : Directory.array(galdr.standIns.data, "recent_calls")) {
            JsonObject c = element.getAsJsonObject();
            User caller = dir.users.get(c.get("caller").getAsInt());
            User callee = dir.users.get(c.get("callee").getAsInt());
            Session session = sessions.get(Directory.text(c, "session", ""));
            Date start = Galdr.minutesAgo(c.get("minutes_ago").getAsInt());
            boolean answered = Directory.bool(c, "answered");
            int duration = c.has("duration") ? c.get("duration").getAsInt() : 0;
            String callId = c.get("id").getAsString();
            List<Object> tags = new ArrayList<>();
            for (JsonElement tag : Directory.array(c, "tags")) tags.add(tag.getAsString());
            callRecord(callId).put("tags", tags);
            int ws = session != null ? session.ws : caller.primary();
            remember(caller, callId, callee, null, ws, true, start, duration, answered ? "answered" : "no_answer", answered);
            remember(callee, callId, caller, null, ws, false, start, duration, answered ? "answered" : "missed", answered);
        }
    }

    // ---- state ----

    private Session newSession(String id, int ws, List<User> users) {
        Session session = new Session();
        session.id = id;
        session.ws = ws;
        for (User user : users) join(session, user);
        sessions.put(id, session);
        return session;
    }

    private void join(Session session, User user) {
        if (session.users.contains(user)) return;
        session.users.add(user);
        String token = "st-" + session.id + "-" + user.id + "-" + galdr.newId("t").substring(2);
        session.tokens.put(user.id, token);
        tokens.put(token, new Object[]{session, user});
    }

    private Message add(Session session, User owner, String body, Date at) {
        Message message = new Message();
        message.id = "m" + (++messageCount);
        message.session = session;
        message.owner = owner;
        message.body = body;
        message.timestamp = at.getTime() / 1000.0;
        session.messages.add(message);
        session.read.put(owner.id, session.messages.size());
        session.updatedAt = at;
        return message;
    }

    /** Answers a request that starts with a session token, with its session and user (Fault 301 for an unknown one). */
    private void withToken(String method, Galdr.TokenOp<Session> op) {
        galdr.onToken(method, tokens, 301, null, op);
    }

    /** Stops the ringing of the rings that match, telling each callee's devices who canceled. */
    private void cancelRinging(Session session, User by, Predicate<Ring> which) {
        for (Ring ring : session.call.rings.values()) {
            if (ring.state.equals("ringing") && which.test(ring)) {
                ring.state = "canceled";
                galdr.push(ring.callee, session.ws, null, "session_video_request_canceled", session.id,
                        String.valueOf(dir.alias(by, session.ws)), ring.id);
            }
        }
    }

    /** A session by its id or by one of its tokens, for a member (Fault 301 otherwise). */
    private Session session(String key, User member) throws Fault {
        Session session = sessions.get(key);
        if (session == null && tokens.containsKey(key)) session = (Session) tokens.get(key)[0];
        if (session == null || (member != null && !session.users.contains(member))) {
            throw new Fault(301, "Invalid session");
        }
        return session;
    }

    /** The session with exactly these users (not a room or workbox one), made if there is none. */
    private Session between(List<User> users, int ws, Connection by) {
        for (Session session : sessions.values()) {
            if (session.room == null && session.workbox == null
                    && new LinkedHashSet<>(session.users).equals(new LinkedHashSet<>(users))) {
                return session;
            }
        }
        Session session = newSession(galdr.newId("s"), ws, users);
        tellMembers(session, by, "session_created", (user, in) -> sessionMap(session, user, in));
        return session;
    }

    /** The personal-room session of owner with guest. */
    Session room(User owner, User guest) {
        for (Session session : sessions.values()) {
            if (owner.room.equals(session.room) && session.users.contains(guest)) return session;
        }
        Session session = newSession(galdr.newId("s"), owner.primary(), List.of(owner, guest));
        session.room = owner.room;
        return session;
    }

    /** The session of a workbox's participants (made on its first call). */
    Session forWorkbox(int workboxId, int ws, List<User> users) {
        for (Session session : sessions.values()) {
            if (Integer.valueOf(workboxId).equals(session.workbox)) {
                for (User user : users) join(session, user);
                return session;
            }
        }
        Session session = newSession(galdr.newId("s"), ws, users);
        session.workbox = workboxId;
        tellMembers(session, null, "session_created", (user, in) -> sessionMap(session, user, in));
        return session;
    }

    /** Calls every device of the session's users (but except) with method(uid, what each user sees). */
    private void tellMembers(Session session, Connection except, String method, BiFunction<User, Integer, Object> what) {
        for (User user : session.users) {
            for (Connection device : galdr.devices(user)) {
                if (device == except) continue;
                int ws = (Integer) device.attributes.getOrDefault("ws", user.primary());
                galdr.pushTo(device, method, dir.alias(user, ws), what.apply(user, ws));
            }
        }
    }

    /** The user's id as viewer sees it: viewer's own id in viewerWs, anyone else's in the session's workspace. */
    private int idOf(User user, Session session, User viewer, int viewerWs) {
        return dir.alias(user, user == viewer ? viewerWs : session.ws);
    }

    Map<String, Object> sessionMap(Session session, User viewer) {
        return sessionMap(session, viewer, session.ws);
    }

    Map<String, Object> sessionMap(Session session, User viewer, int viewerWs) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", session.id);
        map.put("token", session.tokens.getOrDefault(viewer.id, ""));
        map.put("pin", "");
        List<Object> users = new ArrayList<>();
        for (User user : session.users) {
            Map<String, Object> entry = new HashMap<>();
            entry.put("id", idOf(user, session, viewer, viewerWs));
            entry.put("name", user.name);
            entry.put("username", user.username);
            entry.put("avatar", dir.avatar(user));
            users.add(entry);
        }
        map.put("users", users);
        map.put("updated_at", session.updatedAt);
        map.put("video_active", session.call != null);
        return map;
    }

    private Map<String, Object> messageMap(Message message, User viewer, int viewerWs) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", message.id);
        map.put("session_id", message.session.id);
        map.put("timestamp", message.timestamp);
        map.put("owner_id", idOf(message.owner, message.session, viewer, viewerWs));
        map.put("owner_name", message.owner.name);
        map.put("read_flag", message.session.messages.indexOf(message) < message.session.read.getOrDefault(viewer.id, 0));
        map.put("body", message.body);
        return map;
    }

    private int unread(Session session, User user) {
        int count = 0;
        for (int i = session.read.getOrDefault(user.id, 0); i < session.messages.size(); i++) {
            if (session.messages.get(i).owner != user) count++;
        }
        return count;
    }

    private List<Session> of(User user) {
        List<Session> list = new ArrayList<>();
        for (Session session : sessions.values()) {
            if (session.users.contains(user)) list.add(session);
        }
        list.sort(Comparator.comparing((Session s) -> s.updatedAt).reversed());
        return list;
    }

    Map<String, Object> callRecord(String callId) {
        return callRecords.computeIfAbsent(callId == null ? "" : callId, k -> new HashMap<>());
    }

    // ---- requests ----

    void register() {
        galdr.on("session_create", r -> {
            User me = r.user();
            int ws = r.ws();
            List<User> users = new ArrayList<>(List.of(me));
            for (Object token : (Object[]) r.call.param(1)) {
                String text = String.valueOf(token);
                User user = dir.byAlias(Integer.parseInt(text.substring(text.lastIndexOf('-') + 1)));
                if (user == null) throw new Fault(1040, "Unknown contact");
                if (!users.contains(user)) users.add(user);
            }
            return sessionMap(between(users, ws, r.connection), me, ws);
        });
        galdr.on("session_create_with_contact", r -> {
            User me = r.user();
            int ws = r.ws();
            User user = dir.byAlias(r.integer(1));
            if (user == null || user == me) throw new Fault(1040, "Unknown contact");
            return sessionMap(between(List.of(me, user), ws, r.connection), me, ws);
        });
        galdr.on("session_create_with_contacts", r -> {
            User me = r.user();
            int ws = r.ws();
            List<User> users = new ArrayList<>(List.of(me));
            for (Object id : (Object[]) r.call.param(1)) {
                User user = dir.byAlias(((Number) id).intValue());
                if (user == null) throw new Fault(1040, "Unknown contact");
                if (!users.contains(user)) users.add(user);
            }
            if (users.size() < 2) throw new Fault(1040, "Unknown contact");
            return sessionMap(between(users, ws, r.connection), me, ws);
        });
        galdr.on("session_get_by_id", r -> {
            User me = r.user();
            return sessionMap(session(r.string(1), me), me, r.ws());
        });
        galdr.on("session_get_with_users", r -> {
            User me = r.user();
            List<Object> list = new ArrayList<>();
            for (Session session : of(me)) list.add(sessionMap(session, me, r.ws()));
            return list;
        });
        galdr.on("session_get_recent", r -> {
            User me = r.user();
            List<Object> list = new ArrayList<>();
            for (Session session : of(me)) list.add(sessionMap(session, me, r.ws()));
            return list;
        });
        galdr.on("session_get_recent_chats", r -> {
            User me = r.user();
            int ws = r.ws();
            int max = r.integer(1) > 0 ? r.integer(1) : 100;
            List<Object> list = new ArrayList<>();
            for (Session session : of(me)) {
                if (session.messages.isEmpty() || list.size() >= max) continue;
                Map<String, Object> chat = new HashMap<>();
                chat.put("session", sessionMap(session, me, ws));
                int read = session.read.getOrDefault(me.id, 0);
                chat.put("most_recent_read_message",
                        read > 0 ? messageMap(session.messages.get(read - 1), me, ws) : new HashMap<>());
                chat.put("latest_message", messageMap(session.messages.get(session.messages.size() - 1), me, ws));
                chat.put("unread_count", unread(session, me));
                list.add(chat);
            }
            return list;
        });
        galdr.on("session_get_unread_message_count", r -> {
            User me = r.user();
            int count = 0;
            for (Session session : of(me)) count += unread(session, me);
            return count;
        });
        galdr.on("session_get_recent_calls", r -> {
            User me = r.user();
            int ws = r.ws();
            List<Object> list = new ArrayList<>();
            for (Map<String, Object> call : recentCalls.getOrDefault(me.id, List.of())) {
                list.add(recentCallMap(call, me, ws));
            }
            return list;
        });
        withToken("session_send_message", (r, session, me) -> {
            String body = r.string(1) == null ? "" : r.string(1);
            if (body.isEmpty()) throw new Fault(500, "Empty message");
            Message message = add(session, me, body, new Date());
            tellMembers(session, r.connection, "session_message_received", (user, ws) -> messageMap(message, user, ws));
            return messageMap(message, me, (Integer) r.connection.attributes.getOrDefault("ws", me.primary()));
        });
        withToken("session_reply_to_message", (r, session, me) -> {
            Message message = add(session, me, r.string(2), new Date());
            return message.id;
        });
        galdr.on("session_get_message", r -> {
            User me = r.connectionUser();
            for (Session session : of(me)) {
                for (Message message : session.messages) {
                    if (message.id.equals(r.string(1))) return messageMap(message, me, ws(r, me));
                }
            }
            throw new Fault(501, "Unknown message");
        });
        galdr.on("session_get_message_recent_history", r -> {
            User me = r.connectionUser();
            Session session = session(r.string(0), me);
            List<Message> all = session.messages;
            return messages(all.subList(Math.max(0, all.size() - 50), all.size()), me, ws(r, me));
        });
        galdr.on("session_get_message_history_by_direction", r -> {
            User me = r.connectionUser();
            Session session = session(r.string(0), me);
            List<Message> all = session.messages;
            int at = -1;
            for (int i = 0; i < all.size(); i++) {
                if (all.get(i).id.equals(r.string(1))) at = i;
            }
            if (at < 0) return new Object[0];
            String direction = r.string(2) == null ? "" : r.string(2).toLowerCase(Locale.ROOT);
            List<Message> page;
            if (direction.equals("before")) {
                page = all.subList(Math.max(0, at - 50), at);
            } else if (direction.equals("after")) {
                page = all.subList(at + 1, Math.min(all.size(), at + 51));
            } else {
                page = all.subList(Math.max(0, at - 25), Math.min(all.size(), at + 26));
            }
            return messages(page, me, ws(r, me));
        });
        galdr.on("session_batch_set_message_flag", r -> {
            User me = r.connectionUser();
            Session session = session(r.string(0), me);
            int last = -1;
            for (int i = 0; i < session.messages.size(); i++) {
                if (session.messages.get(i).id.equals(r.string(2))) last = i;
            }
            if (Boolean.TRUE.equals(r.call.param(3)) && last >= 0) {
                session.read.put(me.id, Math.max(session.read.getOrDefault(me.id, 0), last + 1));
            }
            galdr.push(me, -1, r.connection, "session_batch_message_flag_updated", session.id, unread(session, me));
            return true;
        });
        galdr.on("session_set_message_flag", r -> {
            User me = r.connectionUser();
            for (Session session : of(me)) {
                for (Message message : session.messages) {
                    if (message.id.equals(r.string(1))) {
                        message.flagged = Boolean.TRUE.equals(r.call.param(2));
                        galdr.push(me, -1, r.connection, "session_message_flag_updated", session.id, message.id,
                                message.flagged);
                        return true;
                    }
                }
            }
            return false;
        });
        galdr.on("session_search_messages", r -> {
            User me = r.user();
            int ws = r.ws();
            String query = r.string(1) == null ? "" : r.string(1).trim().toLowerCase(Locale.ROOT);
            List<Message> found = new ArrayList<>();
            for (Session session : of(me)) {
                for (Message message : session.messages) {
                    if (!query.isEmpty() && message.body.toLowerCase(Locale.ROOT).contains(query)) found.add(message);
                }
            }
            found.sort(Comparator.comparingDouble((Message m) -> m.timestamp).reversed());
            List<Object> entries = new ArrayList<>();
            for (Message message : found) entries.add(messageMap(message, me, ws));
            return Directory.page(entries, r.integer(2), r.integer(3));
        });
        galdr.on("session_delete_chat", r -> {
            User me = r.user();
            Session session = session(r.string(1), me);
            session.messages.clear();
            session.read.clear();
            for (User user : session.users) {
                if (user != me) galdr.push(user, -1, null, "session_chat_deleted", session.id, dir.alias(me, session.ws));
            }
            return true;
        });
        withToken("session_upload_resource", (r, session, me) -> {
            if (r.call.payloads.isEmpty()) throw new Fault(402, "No file");
            String id = galdr.newId("res");
            galdr.store(id, r.call.payloads.get(0), r.string(1));
                        return id;
        });
        galdr.on("session_get_resource", r -> {
            Object[] file = galdr.resource(r.string(1));
            if (file == null) throw new Fault(301, "Unknown resource");
            Map<String, Object> info = new HashMap<>();
            info.put("id", r.string(1));
            info.put("created_at", ((Date) file[2]).getTime() / 1000.0);
            info.put("mime_type", file[1]);
            info.put("url", galdr.store(r.string(1), (byte[]) file[0], (String) file[1]));
            return info;
        });
        galdr.on("session_get_personal_room_for", r -> {
            User me = r.user();
            User owner = dir.byRoom(Galdr.roomOf(r.string(1)));
            if (owner == null) throw new Fault(1091, "Invalid link");
            Session session = room(owner, me);
            return sessionMap(session, me, r.ws());
        });
        withToken("session_generate_pin", (r, session, me) -> {
            return sessionMap(session, me);
        });
        withToken("session_clear_pin", (r, session, me) -> {
            return sessionMap(session, me);
        });
        registerCalls();
    }

    private int ws(Request r, User me) {
        return (Integer) r.connection.attributes.getOrDefault("ws", me.primary());
    }

    private List<Object> messages(List<Message> messages, User viewer, int ws) {
        List<Object> list = new ArrayList<>();
        for (Message message : messages) list.add(messageMap(message, viewer, ws));
        return list;
    }

    // ---- calls ----

    private void registerCalls() {
        withToken("session_send_video_request", (r, session, me) -> {
            List<User> callees = new ArrayList<>();
            for (User user : session.users) {
                if (user != me && !user.anonymous && (session.call == null || !session.call.joined.contains(user))) {
                    callees.add(user);
                }
            }
            if (session.call == null && callees.size() == 1 && !callees.get(0).available) {
                throw new Fault(1054, "User not available");
            }
            CallState call = call(session, me);
            call.joined.add(me);
            List<Object> ids = new ArrayList<>();
            for (User callee : callees) {
                if (callee.available) ids.add(ring(session, call, me, callee, null).id);
            }
            sessionUpdated(session, r.connection);
            Map<String, Object> answer = new HashMap<>();
            answer.put("session_auth", auth(session, call, me));
            answer.put("request_ids", ids);
            return answer;
        });
        withToken("session_accept_video_request", (r, session, me) -> {
            CallState call = session.call;
            Ring ring = call == null ? null : call.rings.get(r.string(1));
            if (ring == null || ring.callee != me || !ring.state.equals("ringing")) {
                throw new Fault(302, "The call is no longer ringing");
            }
            ring.state = "accepted";
            call.joined.add(me);
            if (call.answered == null) call.answered = new Date();
            galdr.push(call.caller, session.ws, null, "session_video_request_accepted", session.id, call.id, ring.id);
            galdr.push(me, session.ws, r.connection, "session_video_request_accepted", session.id, call.id, ring.id);
            if (ring.group != null) cancelRinging(session, call.caller, other -> ring.group.equals(other.group));
            galdr.workboxes.callAnswered(session, call);
            return auth(session, call, me);
        });
        withToken("session_decline_video_request", (r, session, me) -> {
            CallState call = session.call;
            Ring ring = call == null ? null : call.rings.get(r.string(1));
            if (ring == null || ring.callee != me) return false;
            if (!ring.state.equals("ringing")) return true;
            int reason = r.integer(2) < 0 ? 0 : r.integer(2);
            ring.state = reason == 2 ? "missed" : "declined";
            galdr.push(me, session.ws, r.connection, "session_video_request_canceled", session.id,
                    String.valueOf(dir.alias(me, session.ws)), ring.id);
            if (!anyRinging(call, ring.group) && call.answered == null) {
                galdr.push(call.caller, session.ws, null, "session_video_request_declined", session.id,
                        String.valueOf(dir.alias(me, session.ws)), ring.group != null ? ring.group : ring.id,
                        reason, r.string(3));
            }
            endIfIdle(session);
            return true;
        });
        withToken("session_cancel_video_request", (r, session, me) -> {
            CallState call = session.call;
            if (call == null) return true;
            cancelRinging(session, me, ring -> ring.id.equals(r.string(1)) || r.string(1).equals(ring.group));
            if (call.answered == null) call.joined.remove(me);
            endIfIdle(session);
            return true;
        });
        withToken("session_leave", (r, session, me) -> {
            CallState call = session.call;
            if (call == null) return true;
            call.joined.remove(me);
            if (me == call.caller && call.answered == null) cancelRinging(session, me, ring -> true);
            endIfIdle(session);
            return true;
        });
        withToken("session_get_session_auth", (r, session, me) -> {
            if (session.call == null) throw new Fault(301, "No call in this session");
            session.call.joined.add(me);
            session.call.everyone.add(me);
            if (session.call.answered != null) galdr.workboxes.callAnswered(session, session.call);
            return auth(session, session.call, me);
        });
        galdr.on("session_get_help", r -> {
            User me = r.user();
            Group group = dir.groups.get(r.integer(2));
            if (group == null) throw new Fault(1040, "Unknown group");
            List<User> experts = new ArrayList<>();
            for (int id : group.members) {
                User expert = dir.users.get(id);
                if (expert != null && expert != me && expert.expert && expert.onCall && expert.available) {
                    experts.add(expert);
                }
            }
            List<User> users = new ArrayList<>(List.of(me));
            users.addAll(experts);
            Session session = newSession(galdr.newId("s"), group.enterprise, users);
            CallState call = call(session, me);
            call.group = group;
            call.joined.add(me);
            String requestId = galdr.newId("rq");
            for (User expert : experts) ring(session, call, me, expert, requestId);
            if (experts.isEmpty()) {
                String sessionId = session.id;
                galdr.later(1500, () -> galdr.push(me, session.ws, null, "session_video_request_declined", sessionId,
                        String.valueOf(group.id), requestId, 3, "No expert of " + group.name + " is on call"));
            }
            Map<String, Object> sessionAuth = auth(session, call, me);
            sessionAuth.put("session_info", sessionMap(session, me, r.ws()));
            Map<String, Object> answer = new HashMap<>();
            answer.put("request_id", requestId);
            answer.put("session_auth", sessionAuth);
            return answer;
        });
        galdr.on("session_send_group_invite", r -> {
            User me = r.user();
            Session session = session(r.string(1), me);
            Group group = dir.groups.get(r.integer(3));
            if (group == null || session.call == null) throw new Fault(1040, "Unknown group");
            String requestId = galdr.newId("rq");
            for (int id : group.members) {
                User expert = dir.users.get(id);
                if (expert == null || expert == me || !expert.onCall || !expert.available
                        || session.call.joined.contains(expert)) continue;
                join(session, expert);
                ring(session, session.call, me, expert, requestId);
            }
            return true;
        });
        galdr.on("session_video_invite_with_contact", r -> {
            User me = r.user();
            Session session = session(r.string(1), me);
            User user = dir.byAlias(r.integer(3));
            if (user == null || session.call == null) throw new Fault(1040, "Unknown contact");
            join(session, user);
            if (user.available) ring(session, session.call, me, user, null);
            return true;
        });
        galdr.on("session_send_third_party_invite", r -> {
            r.user();
            String phone = r.string(4);
            return new Object[]{true, "", 0, phone == null || phone.isBlank() ? 1 : 0};
        });
        galdr.on("session_add_user", r -> {
            User me = r.connectionUser();
            Session session = session(r.string(0), me);
            return sessionMap(session, me);
        });
    }

    /** contact_send_invite: a call in the session with the contact, which the contact is invited to. */
    Object invite(Request r) throws Fault {
        User me = r.user();
        int ws = r.ws();
        User user = dir.byAlias(r.integer(1));
        if (user == null || user == me) throw new Fault(1040, "Unknown contact");
        Session session = between(List.of(me, user), ws, r.connection);
        CallState call = call(session, me);
        if (user.available) ring(session, call, me, user, null);
        Galdr.log("invitation for " + user.email + " to join " + me.name + "'s call in session " + session.id);
        return sessionMap(session, me, ws);
    }

    private CallState call(Session session, User caller) {
        if (session.call != null) return session.call;
        CallState call = new CallState();
        call.id = galdr.newId("call");
        call.caller = caller;
        call.everyone.add(caller);
        session.call = call;
        session.updatedAt = new Date();
        return call;
    }

    private Ring ring(Session session, CallState call, User caller, User callee, String group) {
        Ring ring = new Ring();
        ring.id = galdr.newId("rq");
        ring.group = group;
        ring.callee = callee;
        call.rings.put(ring.id, ring);
        call.everyone.add(callee);
        int ws = callee.workspaces.contains(session.ws) ? session.ws : callee.primary();
        galdr.push(callee, ws, null, "session_video_requested", session.id, session.tokens.get(callee.id), ring.id,
                dir.contact(caller, callee, session.ws));
        Map<String, Object> contact = new LinkedHashMap<>();
        contact.put("avatar", caller.avatarUrl == null ? "" : caller.avatarUrl);
        contact.put("name", caller.name);
        contact.put("contact_id", String.valueOf(dir.alias(caller, session.ws)));
        Map<String, Object> push = new LinkedHashMap<>();
        push.put("action", "incoming_call");
        push.put("title", "Call");
        push.put("session_id", session.id);
        push.put("session_token", session.tokens.get(callee.id));
        push.put("request_id", ring.id);
        push.put("contact", contact);
        galdr.fcm(callee, push);
        return ring;
    }

    private boolean anyRinging(CallState call, String group) {
        for (Ring ring : call.rings.values()) {
            if (ring.state.equals("ringing") && (group == null || group.equals(ring.group))) return true;
        }
        return false;
    }

    private Map<String, Object> auth(Session session, CallState call, User user) {
        String token = galdr.newId("gss") + galdr.newId("").substring(1);
        int ws = user.workspaces.contains(session.ws) ? session.ws : user.primary();
        galdr.standIns.gssTickets.put(token, new String[]{call.id, session.id, String.valueOf(dir.alias(user, ws)),
                user.name, String.valueOf(dir.alias(call.caller, session.ws)),
                user.avatarUrl == null ? "" : user.avatarUrl,
                session.room != null && user.anonymous
                        ? String.valueOf(dir.alias(dir.byRoom(session.room), session.ws)) : ""});
        Map<String, Object> info = new HashMap<>();
        info.put("token", token);
        info.put("server", galdr.gssAddress());
        Map<String, Object> auth = new HashMap<>();
        auth.put("gss_info", info);
        return auth;
    }

    /** The call-session server has no one left in the call: whoever had not left it is gone, ringing stops. */
    void callEnded(String callId) {
        for (Session session : sessions.values()) {
            if (session.call == null || !session.call.id.equals(callId)) continue;
            session.call.joined.clear();
            cancelRinging(session, session.call.caller, ring -> true);
            endIfIdle(session);
            return;
        }
    }

    /** The session's call and this user's ticket to it, for a workbox's active call; null when there is none. */
    Map<String, Object> activeCall(Session session, User user) {
        if (session == null || session.call == null) return null;
        Map<String, Object> auth = auth(session, session.call, user);
        auth.put("session_info", sessionMap(session, user));
        return auth;
    }

    Map<String, Object> sessionMapFor(Session session, User user) {
        return sessionMap(session, user);
    }

    private void sessionUpdated(Session session, Connection except) {
        tellMembers(session, except, "session_updated", (user, ws) -> sessionMap(session, user, ws));
    }

    /**
     * Ends the session's call when it is over: an answered call once at most one participant is left in it, an
     * unanswered one once its caller left or nobody it rang is still ringing; records it for everyone in it.
     */
    private void endIfIdle(Session session) {
        CallState call = session.call;
        if (call == null) return;
        boolean over = call.answered != null ? call.joined.size() <= 1
                : call.joined.isEmpty() || !call.rings.isEmpty() && !anyRinging(call, null);
        if (!over) return;
        session.call = null;
        session.updatedAt = new Date();
        int duration = call.answered == null ? 0 : (int) ((System.currentTimeMillis() - call.answered.getTime()) / 1000);
        for (User user : call.everyone) {
            boolean outgoing = user == call.caller;
            User other = outgoing ? firstOther(call, user) : call.caller;
            Ring ring = null;
            for (Ring each : call.rings.values()) {
                if (each.callee == user) ring = each;
            }
            String reason = call.answered == null
                    ? outgoing ? "no_answer" : ring != null && ring.state.equals("declined") ? "declined" : "missed"
                    : "answered";
            boolean answered = call.answered != null && (outgoing || ring == null || ring.state.equals("accepted"));
            remember(user, call.id, other, outgoing ? call.group : null, session.ws, outgoing, call.start, duration,
                    reason, answered);
        }
        sessionUpdated(session, null);
        galdr.workboxes.callEnded(session, call, duration);
    }

    private User firstOther(CallState call, User user) {
        for (User each : call.everyone) {
            if (each != user) return each;
        }
        return user;
    }

    private void remember(User user, String callId, User other, Group group, int ws, boolean outgoing, Date start,
                          int duration, String reason, boolean status) {
        Map<String, Object> call = new HashMap<>();
        call.put("call_id", callId);
        call.put("other", other);
        call.put("group", group);
        call.put("ws", ws);
        call.put("outgoing", outgoing);
        call.put("start_time", start);
        call.put("duration", duration);
        call.put("reason", reason);
        call.put("status", status);
        recentCalls.computeIfAbsent(user.id, k -> new ArrayList<>()).add(0, call);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> recentCallMap(Map<String, Object> call, User viewer, int ws) {
        Map<String, Object> map = new HashMap<>();
        Group group = (Group) call.get("group");
        map.put("is_group", group != null);
        if (group != null) {
            map.put("group", dir.group(group, viewer));
        } else {
            User other = (User) call.get("other");
            map.put("contact", dir.contact(other, viewer, (Integer) call.get("ws")));
        }
        for (String key : new String[]{"outgoing", "start_time", "duration", "reason", "status", "call_id"}) {
            map.put(key, call.get(key));
        }
        List<Object> tags = (List<Object>) callRecord((String) call.get("call_id")).getOrDefault("tags", List.of());
        map.put("tags", tags.toArray(new String[0]));
        return map;
    }
}
