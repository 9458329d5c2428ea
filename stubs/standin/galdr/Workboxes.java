/*
 * Stand-in main server (not the app's code): workboxes, shared work items of a workspace with participants and
 * guests, custom fields (the organization's "customFields" in the data file, which the HTTP API's organization
 * configuration serves too), procedures (tasks) and a chat. Each participant
 * reaches a workbox with a token of their own (WT). Changes reach every participant's devices (workbox_updated,
 * workbox_message_updated); a call in a workspace with workboxes belongs to a workbox (the one it was started from,
 * or one made for it), so the app can offer it after the call. Errors are faults whose code is the HTTP-like status
 * and whose message is {"errorCode": ...}, as the app reads them.
 */
package standin.galdr;

import standin.galdr.Directory.Enterprise;
import standin.galdr.Directory.User;
import standin.galdr.Sessions.CallState;
import standin.galdr.Sessions.Session;
import standin.http.Http;
import standin.wire.Connection;
import standin.wire.Fault;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class Workboxes {
    static final class Participant {
        User user;
        boolean owner;
        boolean removed;
        boolean participated;
        int lastRead;
    }

    static final class Guest {
        int id;
        String uuid;
        String name;
        String email;
        String phone;
        String action;
        String signature;
        boolean joined;
        int lastRead;
        User user;
    }

    static final class Message {
        int id;
        String uuid;
        User user;
        String userName;
        String type;
        String metadata;
        Date sent;
        Date edited;
        boolean deleted;
        int version = 1;
    }

    static final class Workbox {
        int id;
        int ws;
        String title;
        User creator;
        String status = "REPORTED";
        Date reportedAt = new Date();
        Date lastActiveAt = new Date();
        Date closedAt;
        final Map<Integer, Participant> participants = new LinkedHashMap<>();
        final List<Guest> guests = new ArrayList<>();
        final Map<Integer, Object> fields = new LinkedHashMap<>();
        final List<Map<String, Object>> procedures = new ArrayList<>();
        final List<Message> messages = new ArrayList<>();
    }

    private final Galdr galdr;
    private final Directory dir;
    private final Map<Integer, Workbox> workboxes = new LinkedHashMap<>();
    private final Map<String, Object[]> tokens = new HashMap<>();
    private final Map<String, Object[]> calls = new HashMap<>();
    private int nextWorkbox = 1001;
    private int nextMessage = 5001;
    private int nextGuest = 7001;

    Workboxes(Galdr galdr) {
        this.galdr = galdr;
        this.dir = galdr.dir;
        for (JsonElement element : Directory.array(galdr.standIns.data, "workboxes")) {
            JsonObject w = element.getAsJsonObject();
            Workbox workbox = new Workbox();
            workbox.id = w.get("id").getAsInt();
            workbox.ws = w.get("enterprise").getAsInt();
            workbox.title = w.get("title").getAsString();
            workbox.creator = dir.users.get(w.get("creator").getAsInt());
            workbox.reportedAt = Galdr.minutesAgo(w.get("minutes_ago").getAsInt());
            workbox.lastActiveAt = workbox.reportedAt;
            for (JsonElement id : w.getAsJsonArray("participants")) {
                addParticipant(workbox, dir.users.get(id.getAsInt()));
            }
            for (JsonElement f : Directory.array(w, "fields")) {
                JsonObject field = f.getAsJsonObject();
                workbox.fields.put(field.get("id").getAsInt(), fromJson(field.get("value")));
            }
            workboxes.put(workbox.id, workbox);
            nextWorkbox = Math.max(nextWorkbox, workbox.id + 1);
            system(workbox, "WorkboxOpened", workbox.creator, workbox.creator, workbox.reportedAt, 0);
            for (JsonElement m : Directory.array(w, "messages")) {
                JsonObject message = m.getAsJsonObject();
                User from = dir.users.get(message.get("from").getAsInt());
                add(workbox, from, "Text", text(message.get("text").getAsString()),
                        Galdr.minutesAgo(message.get("minutes_ago").getAsInt()), UUID.randomUUID().toString());
            }
            for (JsonElement g : Directory.array(w, "guests")) {
                JsonObject invited = g.getAsJsonObject();
                Guest guest = new Guest();
                guest.id = nextGuest++;
                guest.uuid = invited.get("uuid").getAsString();
                guest.name = invited.get("name").getAsString();
                guest.email = Directory.text(invited, "email", "");
                guest.action = Directory.text(invited, "action", "");
                guest.signature = Galdr.signature(guest.uuid);
                workbox.guests.add(guest);
                Galdr.log("workbox " + workbox.id + " invitation for " + guest.name + ": " + link(workbox, guest));
            }
            if ("CLOSED".equals(Directory.text(w, "status", "REPORTED"))) {
                workbox.status = "CLOSED";
                workbox.closedAt = workbox.lastActiveAt;
                system(workbox, "WorkboxClosed", workbox.creator, workbox.creator, workbox.closedAt, 0);
            }
            for (Participant participant : workbox.participants.values()) {
                participant.lastRead = workbox.messages.get(workbox.messages.size() - 1).id;
            }
        }
    }

    private static Object fromJson(JsonElement value) {
        if (value.isJsonArray()) {
            List<Integer> ids = new ArrayList<>();
            for (JsonElement id : value.getAsJsonArray()) {
                ids.add(id.isJsonObject() ? id.getAsJsonObject().get("id").getAsInt() : id.getAsInt());
            }
            return ids;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean();
        return value.getAsString();
    }

    // ---- state ----

    /** Every participant owns the workbox: edits it, adds and removes others; the last owner can only close it. */
    private void addParticipant(Workbox workbox, User user) {
        Participant participant = workbox.participants.get(user.id);
        if (participant == null) {
            participant = new Participant();
            participant.user = user;
            workbox.participants.put(user.id, participant);
        }
        participant.removed = false;
        participant.owner = true;
    }

    private boolean member(Workbox workbox, User user) {
        Participant participant = workbox.participants.get(user.id);
        if (participant != null && !participant.removed) return true;
        for (Guest guest : workbox.guests) {
            if (guest.user == user) return true;
        }
        return false;
    }

    private static String text(String message) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("message", message);
        return metadata.toString();
    }

    private Message add(Workbox workbox, User user, String type, String metadata, Date at, String uuid) {
        Message message = new Message();
        message.id = nextMessage++;
        message.uuid = uuid == null ? UUID.randomUUID().toString() : uuid;
        message.user = user;
        message.userName = user.name;
        message.type = type;
        message.metadata = metadata;
        message.sent = at;
        message.edited = at;
        workbox.messages.add(message);
        workbox.lastActiveAt = at;
        Participant participant = workbox.participants.get(user.id);
        if (participant != null) {
            participant.participated = true;
            participant.lastRead = message.id;
        }
        return message;
    }

    private Message system(Workbox workbox, String kind, User subject, User by, Date at, int duration) {
        JsonObject metadata = new JsonObject();
        metadata.addProperty("system_message_type", kind);
        metadata.addProperty("action_subject_participant_id", subject == null ? 0 : dir.alias(subject, workbox.ws));
        metadata.addProperty("action_subject_participant_name", subject == null ? "" : subject.name);
        metadata.addProperty("action_time", (int) (at.getTime() / 1000));
        metadata.addProperty("duration", duration);
        metadata.addProperty("action_by_participant_id", by == null ? 0 : dir.alias(by, workbox.ws));
        metadata.addProperty("action_by_participant_name", by == null ? "" : by.name);
        return add(workbox, by == null ? workbox.creator : by, "System", metadata.toString(), at, null);
    }

    private String token(Workbox workbox, User user) {
        for (Map.Entry<String, Object[]> entry : tokens.entrySet()) {
            if (entry.getValue()[0] == workbox && entry.getValue()[1] == user) return entry.getKey();
        }
        String token = "wbt-" + workbox.id + "-" + user.id + "-" + UUID.randomUUID().toString().substring(0, 8);
        tokens.put(token, new Object[]{workbox, user});
        return token;
    }

    private static Fault error(int code, String name) {
        return new Fault(code, "{\"errorCode\":\"" + name + "\"}");
    }

    /**
     * Answers a request that starts with a workbox token, with the workbox and user it stands for (Fault 1003 for an
     * unknown token, 403 for a user no longer in the workbox).
     */
    private void withToken(String method, Galdr.TokenOp<Workbox> op) {
        galdr.onToken(method, tokens, 1003, (r, workbox, user) -> {
            if (!member(workbox, user)) throw error(403, "USER_NOT_PART_OF_WORKBOX");
            return null;
        }, op);
    }

    private Workbox byId(int id, User user) throws Fault {
        Workbox workbox = workboxes.get(id);
        if (workbox == null || !member(workbox, user)) throw error(404, "NO_SUCH_WORKBOX");
        return workbox;
    }

    private int unread(Workbox workbox, User user) {
        int last = 0;
        Participant participant = workbox.participants.get(user.id);
        if (participant != null) last = participant.lastRead;
        for (Guest guest : workbox.guests) {
            if (guest.user == user) last = guest.lastRead;
        }
        int count = 0;
        for (Message message : workbox.messages) {
            if (message.id > last && message.user != user && !message.deleted) count++;
        }
        return count;
    }

    // ---- structs ----

    Map<String, Object> map(Workbox workbox, User viewer) {
        Map<String, Object> map = new HashMap<>();
        map.put("version", "v2");
        map.put("id", workbox.id);
        map.put("token", token(workbox, viewer));
        map.put("title", workbox.title);
        map.put("last_active_at", workbox.lastActiveAt);
        map.put("reported_at", workbox.reportedAt);
        map.put("created_by", dir.contact(workbox.creator, viewer, workbox.ws));
        map.put("unread_messages_count", unread(workbox, viewer));
        map.put("status", workbox.status);
        map.put("closed_at", workbox.closedAt);
        List<Object> participants = new ArrayList<>();
        for (Participant participant : workbox.participants.values()) {
            Map<String, Object> p = new HashMap<>();
            p.put("id", dir.alias(participant.user, workbox.ws));
            p.put("name", participant.user.name);
            p.put("owner", participant.owner);
            p.put("removed", participant.removed);
            p.put("has_participated", participant.participated);
            p.put("last_read_message", participant.lastRead);
            p.put("avatar", dir.avatar(participant.user));
            participants.add(p);
        }
        map.put("participants", participants);
        List<Object> guests = new ArrayList<>();
        for (Guest guest : workbox.guests) {
            Map<String, Object> g = new HashMap<>();
            g.put("id", guest.id);
            g.put("uuid", guest.uuid);
            g.put("name", guest.name);
            g.put("has_joined", guest.joined);
            g.put("unread_count", guest.user == null ? 0 : unread(workbox, guest.user));
            g.put("last_read_message_id", guest.lastRead);
            g.put("avatar", new HashMap<>());
            guests.add(g);
        }
        map.put("guests", guests);
        map.put("ticketFieldsFull", definitions(workbox.ws));
        List<Object> values = new ArrayList<>();
        for (Map.Entry<Integer, Object> field : workbox.fields.entrySet()) {
            JsonObject definition = definition(workbox.ws, field.getKey());
            if (definition == null) continue;
            Map<String, Object> value = new HashMap<>();
            value.put("id", field.getKey());
            value.put("type", definition.get("type").getAsString());
            value.put("value", field.getValue() instanceof List ? options(definition, (List<?>) field.getValue())
                    : field.getValue());
            values.add(value);
        }
        map.put("fields", values);
        map.put("procedures", new ArrayList<>(workbox.procedures));
        return map;
    }

    private JsonArray fieldsOf(int ws) {
        for (JsonElement organization : Directory.array(galdr.standIns.data, "organizations")) {
            JsonObject o = organization.getAsJsonObject();
            if (o.get("workspace").getAsInt() == ws) return Directory.array(o, "customFields");
        }
        return new JsonArray();
    }

    private JsonObject definition(int ws, int id) {
        for (JsonElement element : fieldsOf(ws)) {
            if (element.getAsJsonObject().get("id").getAsInt() == id) return element.getAsJsonObject();
        }
        return null;
    }

    private List<Object> options(JsonObject definition, List<?> ids) {
        List<Object> options = new ArrayList<>();
        for (JsonElement element : Directory.array(definition, "options")) {
            JsonObject option = element.getAsJsonObject();
            if (ids.contains(option.get("id").getAsInt())) options.add(option(option));
        }
        return options;
    }

    private static Map<String, Object> option(JsonObject option) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", option.get("id").getAsInt());
        map.put("name", option.get("name").getAsString());
        map.put("translationKey", Directory.text(option, "translationKey", ""));
        return map;
    }

    /** The enterprise's custom-field definitions, as the app's CustomFieldsSerializer reads them. */
    private List<Object> definitions(int ws) {
        List<Object> list = new ArrayList<>();
        for (JsonElement element : fieldsOf(ws)) {
            JsonObject field = element.getAsJsonObject();
            Map<String, Object> map = new HashMap<>();
            String type = field.get("type").getAsString();
            map.put("id", field.get("id").getAsInt());
            map.put("name", field.get("name").getAsString());
            map.put("type", type);
            map.put("hint", Directory.text(field, "hint", null));
            map.put("displayInUI", Directory.bool(field, "displayInUI"));
            map.put("hidden", false);
            map.put("translationKey", Directory.text(field, "translationKey", ""));
            map.put("orderIndex", field.get("orderIndex").getAsInt());
            map.put("mandatory", Directory.text(field, "mandatory", null));
            map.put("orgId", ws);
            map.put("parentType", "WORKBOX");
            if (type.equals("LIST")) {
                List<Object> options = new ArrayList<>();
                for (JsonElement option : Directory.array(field, "options")) options.add(option(option.getAsJsonObject()));
                List<Integer> defaults = new ArrayList<>();
                for (JsonElement option : Directory.array(field, "defaultValue")) {
                    defaults.add(option.getAsJsonObject().get("id").getAsInt());
                }
                map.put("options", options);
                map.put("totalOptions", options.size());
                map.put("sorted", false);
                map.put("dynamic", false);
                map.put("multiSelect", Directory.bool(field, "multiSelect"));
                map.put("defaultValue", options(field, defaults));
            } else if (type.equals("BOOLEAN")) {
                map.put("defaultValue", Directory.bool(field, "defaultValue"));
            } else {
                map.put("defaultValue", Directory.text(field, "defaultValue", ""));
            }
            list.add(map);
        }
        return list;
    }

    private Map<String, Object> messageMap(Workbox workbox, Message message, User viewer) {
        Map<String, Object> map = new HashMap<>();
        map.put("id", message.id);
        map.put("workbox_id", workbox.id);
        map.put("user", dir.contact(message.user, viewer, workbox.ws));
        map.put("user_name", message.userName);
        map.put("metadata", message.metadata);
        map.put("type", message.type);
        map.put("sent_at", message.sent);
        map.put("edited_at", message.edited);
        map.put("deleted", message.deleted);
        map.put("edited", !message.edited.equals(message.sent));
        map.put("version", message.version);
        map.put("uuid", message.uuid);
        return map;
    }

    private List<User> audience(Workbox workbox) {
        List<User> users = new ArrayList<>();
        for (Participant participant : workbox.participants.values()) users.add(participant.user);
        for (Guest guest : workbox.guests) {
            if (guest.user != null) users.add(guest.user);
        }
        return users;
    }

    private void updated(Workbox workbox, String action) {
        for (User user : audience(workbox)) galdr.push(user, workbox.ws, null, "workbox_updated", workbox.id, action);
    }

    private void messageUpdated(Workbox workbox, Message message, String action, Connection except) {
        for (User user : audience(workbox)) {
            galdr.push(user, workbox.ws, except, "workbox_message_updated", workbox.id, message.id, action,
                    messageMap(workbox, message, user), unread(workbox, user));
        }
    }

    private List<Object> messages(Workbox workbox, List<Message> messages, User viewer) {
        List<Object> list = new ArrayList<>();
        for (Message message : messages) list.add(messageMap(workbox, message, viewer));
        return list;
    }

    private Message message(Workbox workbox, int id) throws Fault {
        for (Message message : workbox.messages) {
            if (message.id == id) return message;
        }
        throw error(404, "NO_SUCH_MESSAGE");
    }

    private Object changed(Workbox workbox, User user, String action) {
        workbox.lastActiveAt = new Date();
        updated(workbox, action);
        return map(workbox, user);
    }

    // ---- calls and links (used by Sessions and Galdr) ----

    /** A call was answered: it belongs to its workbox, or to one made for it; who joins it later joins the workbox. */
    void callAnswered(Session session, CallState call) {
        Workbox workbox = calls.containsKey(call.id) ? (Workbox) calls.get(call.id)[0] : null;
        if (workbox != null) {
            for (User user : call.joined) {
                if (!user.anonymous && user.workspaces.contains(workbox.ws) && !member(workbox, user)) {
                    addParticipant(workbox, user);
                    updated(workbox, "UPDATED");
                }
            }
            return;
        }
        workbox = session.workbox == null ? null : workboxes.get(session.workbox);
        boolean made = false;
        if (workbox == null) {
            Enterprise enterprise = dir.enterprise(session.ws);
            if (enterprise == null || !enterprise.workboxEnabled || session.room != null) return;
            List<User> users = new ArrayList<>();
            for (User user : call.everyone) {
                boolean in = user == call.caller || call.joined.contains(user);
                if (in && !user.anonymous && user.workspaces.contains(session.ws)) users.add(user);
            }
            if (users.size() < 2) return;
            StringBuilder title = new StringBuilder("Call:");
            for (User user : users) title.append(user == users.get(0) ? " " : ", ").append(user.name);
            workbox = create(session.ws, call.caller, users, title.toString());
            made = true;
        }
        Message started = system(workbox, "LiveSessionStarted", call.caller, call.caller, new Date(), 0);
        calls.put(call.id, new Object[]{workbox, made, call.caller, started.sent});
        updated(workbox, made ? "CREATED" : "UPDATED");
    }

    void callEnded(Session session, CallState call, int duration) {
        Object[] entry = calls.get(call.id);
        if (entry == null) return;
        Workbox workbox = (Workbox) entry[0];
        // the app reads the ended message's action time as the session's start
        Message message = system(workbox, "LiveSessionEnded", call.caller, call.caller, (Date) entry[3], duration);
        message.sent = message.edited = workbox.lastActiveAt = new Date();
        messageUpdated(workbox, message, "CREATED", null);
    }

    /** The user a workbox invitation link signs in (made on first use); null for a link no invitation made. */
    User instantUser(String link) {
        String signature = link == null ? null : parameter(link, "signature");
        for (Workbox workbox : workboxes.values()) {
            for (Guest guest : workbox.guests) {
                if (!guest.signature.equals(signature)) continue;
                if (guest.user == null) {
                    User user = new User(galdr.newUserId());
                    user.name = guest.name;
                    user.username = "guest" + user.id;
                    user.email = guest.email == null ? "" : guest.email;
                    user.login = "instant";
                    user.guest = true;
                    user.workspaces.add(workbox.ws);
                    dir.users.put(user.id, user);
                    guest.user = user;
                    // from now on the guest is that user: the app finds itself among the guests by its user id
                    guest.id = user.id;
                }
                if (!guest.joined) {
                    guest.joined = true;
                    Message message = system(workbox, "GuestJoined", guest.user, guest.user, new Date(), 0);
                    messageUpdated(workbox, message, "CREATED", null);
                }
                return guest.user;
            }
        }
        return null;
    }

    private static String parameter(String link, String name) {
        int query = link.indexOf('?');
        if (query < 0) return null;
        for (String pair : link.substring(query + 1).split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts[0].equals(name)) return parts.length > 1 ? parts[1] : "";
        }
        return null;
    }

    private Workbox create(int ws, User creator, List<User> users, String title) {
        Workbox workbox = new Workbox();
        workbox.id = nextWorkbox++;
        workbox.ws = ws;
        workbox.title = title;
        workbox.creator = creator;
        addParticipant(workbox, creator);
        for (User user : users) addParticipant(workbox, user);
        for (JsonElement element : fieldsOf(ws)) {
            JsonObject field = element.getAsJsonObject();
            if (field.has("defaultValue")) workbox.fields.put(field.get("id").getAsInt(), fromJson(field.get("defaultValue")));
        }
        workboxes.put(workbox.id, workbox);
        system(workbox, "WorkboxOpened", creator, creator, new Date(), 0);
        return workbox;
    }

    // ---- requests ----

    void register() {
        galdr.on("workbox_paginate", r -> {
            User me = r.user();
            int ws = r.ws();
            List<Workbox> mine = new ArrayList<>();
            for (Workbox workbox : workboxes.values()) {
                if (workbox.ws == ws && member(workbox, me)) mine.add(workbox);
            }
            mine.sort(Comparator.comparing((Workbox w) -> w.lastActiveAt).reversed());
            int from = r.call.param(2) == null ? 0 : r.call.integer(2, 0);
            int limit = r.integer(1) > 0 ? r.integer(1) : mine.size();
            int to = Math.min(mine.size(), from + limit);
            List<Object> entries = new ArrayList<>();
            for (Workbox workbox : mine.subList(Math.min(from, to), to)) entries.add(map(workbox, me));
            Map<String, Object> page = new HashMap<>();
            page.put("entries", entries);
            page.put("after", to < mine.size() ? String.valueOf(to) : null);
            return page;
        });
        galdr.on("workbox_get_all_info", r -> {
            User me = r.user();
            int ws = r.ws();
            int open = 0;
            int closed = 0;
            int unreadOpen = 0;
            int unreadClosed = 0;
            Date last = new Date(0);
            for (Workbox workbox : workboxes.values()) {
                if (workbox.ws != ws || !member(workbox, me)) continue;
                boolean isClosed = workbox.status.equals("CLOSED");
                if (isClosed) closed++; else open++;
                if (isClosed) unreadClosed += unread(workbox, me); else unreadOpen += unread(workbox, me);
                if (workbox.lastActiveAt.after(last)) last = workbox.lastActiveAt;
            }
            Map<String, Object> info = new HashMap<>();
            info.put("total", open + closed);
            info.put("open", open);
            info.put("closed", closed);
            info.put("unread_count_total", unreadOpen + unreadClosed);
            info.put("unread_count_open", unreadOpen);
            info.put("unread_count_closed", unreadClosed);
            info.put("last_active_at", last);
            return info;
        });
        galdr.on("workbox_new", r -> {
            User me = r.user();
            int ws = r.ws();
            Enterprise enterprise = dir.enterprise(ws);
            if (enterprise == null || !enterprise.workboxEnabled) throw error(403, "WORKBOXES_DISABLED");
            String title = r.string(2) == null ? "" : r.string(2).trim();
            if (title.isEmpty()) throw error(400, "INVALID_DATA");
            List<User> users = new ArrayList<>();
            Object[] ids = r.call.param(1) instanceof Object[] ? (Object[]) r.call.param(1) : new Object[0];
            for (Object id : ids) {
                User user = dir.byAlias(((Number) id).intValue());
                if (user == null || !user.workspaces.contains(ws)) throw error(400, "INVALID_DATA");
                users.add(user);
            }
            Workbox workbox = create(ws, me, users, title);
            updated(workbox, "CREATED");
            return map(workbox, me);
        });
        galdr.on("workbox_get_by_id", r -> {
            User me = r.user();
            return map(byId(r.integer(1), me), me);
        });
        galdr.on("workbox_get_by_call_id", r -> {
            User me = r.user();
            Object[] entry = calls.get(r.string(1));
            Workbox workbox = entry == null ? null : (Workbox) entry[0];
            if (workbox == null || !member(workbox, me)) throw error(404, "NO_SUCH_WORKBOX");
            Map<String, Object> call = new HashMap<>();
            call.put("auto_created", entry[1]);
            call.put("owner_id", dir.alias((User) entry[2], workbox.ws));
            Map<String, Object> answer = new HashMap<>();
            answer.put("workbox", map(workbox, me));
            answer.put("call", call);
            return answer;
        });
        galdr.on("workbox_get_by_url", r -> {
            User me = r.user();
            String link = r.string(1) == null ? "" : r.string(1);
            String signature = parameter(link, "signature");
            for (Workbox workbox : workboxes.values()) {
                for (Guest guest : workbox.guests) {
                    if (guest.signature.equals(signature) && member(workbox, me)) return map(workbox, me);
                }
            }
            String path = link.split("[?#]")[0];
            try {
                return map(byId(Integer.parseInt(path.substring(path.lastIndexOf('/') + 1)), me), me);
            } catch (NumberFormatException e) {
                throw new Fault(1091, "Invalid link");
            }
        });
        withToken("workbox_get_by_token", (r, workbox, me) -> {
            return map(workbox, me);
        });
        withToken("workbox_close", (r, workbox, me) -> {
            Session session = session(workbox);
            if (session != null && session.call != null) throw error(400, "CALL_ACTIVE");
            if (!workbox.status.equals("CLOSED")) {
                workbox.status = "CLOSED";
                workbox.closedAt = new Date();
                system(workbox, "WorkboxClosed", me, me, workbox.closedAt, 0);
            }
            return changed(workbox, me, "CLOSED");
        });
        withToken("workbox_reopen", (r, workbox, me) -> {
            if (workbox.status.equals("CLOSED")) {
                workbox.status = "REPORTED";
                workbox.closedAt = null;
                system(workbox, "WorkboxReopened", me, me, new Date(), 0);
            }
            return changed(workbox, me, "REOPENED");
        });
        withToken("workbox_get_active_call", (r, workbox, me) -> {
            Map<String, Object> auth = galdr.sessions.activeCall(session(workbox), me);
            if (auth == null) throw error(404, "NO_ACTIVE_CALL");
            return auth;
        });
        withToken("workbox_create_session", (r, workbox, me) -> {
            if (workbox.status.equals("CLOSED")) throw error(400, "WORKBOX_CLOSED");
            List<User> users = new ArrayList<>(List.of(me));
            for (Participant participant : workbox.participants.values()) {
                if (!participant.removed && !users.contains(participant.user)) users.add(participant.user);
            }
            for (Guest guest : workbox.guests) {
                if (guest.user != null && !users.contains(guest.user)) users.add(guest.user);
            }
            Session session = galdr.sessions.forWorkbox(workbox.id, workbox.ws, users);
            if (session.call != null) throw error(409, "WORKBOX_CALL_ALREADY_STARTED");
            return galdr.sessions.sessionMapFor(session, me);
        });
        withToken("workbox_set_title", (r, workbox, me) -> {
            String title = r.string(1) == null ? "" : r.string(1).trim();
            if (title.isEmpty()) throw error(400, "INVALID_DATA");
            workbox.title = title;
            return changed(workbox, me, "UPDATED");
        });
        withToken("workbox_add_participant", (r, workbox, me) -> {
            User user = dir.byAlias(r.integer(1));
            if (user == null || !user.workspaces.contains(workbox.ws)) throw error(400, "INVALID_DATA");
            Participant existing = workbox.participants.get(user.id);
            if (existing != null && !existing.removed) throw error(403, "PARTICIPANT_ALREADY_IN_WORKBOX");
            addParticipant(workbox, user);
            Message message = system(workbox, "ParticipantAdded", user, me, new Date(), 0);
            messageUpdated(workbox, message, "CREATED", null);
            return changed(workbox, me, "UPDATED");
        });
        withToken("workbox_remove_participant", (r, workbox, me) -> {
            User user = dir.byAlias(r.integer(1));
            Participant participant = user == null ? null : workbox.participants.get(user.id);
            if (participant == null || participant.removed) throw error(400, "INVALID_DATA");
            Session session = session(workbox);
            if (session != null && session.call != null && session.call.joined.contains(user)) {
                throw error(409, "PARTICIPANT_ACTIVE_IN_CALL");
            }
            Message message = system(workbox, "ParticipantRemoved", user, me, new Date(), 0);
            messageUpdated(workbox, message, "CREATED", null);
            participant.removed = true;
            galdr.push(user, workbox.ws, null, "workbox_updated", workbox.id, "UPDATED");
            return changed(workbox, me, "UPDATED");
        });
        withToken("workbox_update_custom_fields", (r, workbox, me) -> {
            Map<Integer, Object> values = new LinkedHashMap<>();
            for (Object item : (Object[]) r.call.param(1)) {
                Map<?, ?> field = (Map<?, ?>) item;
                int id = ((Number) field.get("id")).intValue();
                JsonObject definition = definition(workbox.ws, id);
                if (definition == null) throw error(400, "INVALID_DATA");
                Object value = field.get("value");
                if (value instanceof Object[]) {
                    List<Integer> ids = new ArrayList<>();
                    for (Object option : (Object[]) value) ids.add(((Number) option).intValue());
                    if ("MANDATORY_ON_CREATION".equals(Directory.text(definition, "mandatory", null)) && ids.isEmpty()) {
                        throw error(400, "INVALID_DATA");
                    }
                    value = ids;
                }
                values.put(id, value);
            }
            workbox.fields.putAll(values);
            return changed(workbox, me, "UPDATED");
        });
        withToken("workbox_send_message", (r, workbox, me) -> {
            String uuid = r.string(7);
            for (Message existing : workbox.messages) {
                if (existing.uuid.equals(uuid)) return messageMap(workbox, existing, me);
            }
            Message message = add(workbox, me, r.string(3), r.string(2), new Date(), uuid);
            if (r.string(1) != null && !r.string(1).isBlank()) message.userName = r.string(1);
            message.version = r.call.integer(6, 1);
            messageUpdated(workbox, message, "CREATED", r.connection);
            return messageMap(workbox, message, me);
        });
        withToken("workbox_get_message_by_id", (r, workbox, me) -> {
            return messageMap(workbox, message(workbox, r.integer(1)), me);
        });
        withToken("workbox_edit_message", (r, workbox, me) -> {
            Message message = message(workbox, r.integer(1));
            if (message.user != me || message.deleted) throw error(403, "NOT_ALLOWED");
            message.metadata = r.string(2);
            message.edited = new Date();
            messageUpdated(workbox, message, "UPDATED", r.connection);
            return messageMap(workbox, message, me);
        });
        withToken("workbox_delete_message", (r, workbox, me) -> {
            Message message = message(workbox, r.integer(1));
            if (message.user != me) throw error(403, "NOT_ALLOWED");
            message.deleted = true;
            message.edited = new Date();
            messageUpdated(workbox, message, "DELETED", r.connection);
            return messageMap(workbox, message, me);
        });
        withToken("workbox_set_last_read_message", (r, workbox, me) -> {
            Participant participant = workbox.participants.get(me.id);
            if (participant != null) participant.lastRead = Math.max(participant.lastRead, r.integer(1));
            for (Guest guest : workbox.guests) {
                if (guest.user == me) guest.lastRead = Math.max(guest.lastRead, r.integer(1));
            }
            return true;
        });
        withToken("workbox_get_message_recent_history", (r, workbox, me) -> {
            int limit = r.integer(1) > 0 ? r.integer(1) : 100;
            List<Message> all = workbox.messages;
            return messages(workbox, all.subList(Math.max(0, all.size() - limit), all.size()), me);
        });
        withToken("workbox_message_updates_since", (r, workbox, me) -> {
            Date since = r.call.param(1) instanceof Date ? (Date) r.call.param(1) : new Date(0);
            int limit = r.integer(2) > 0 ? r.integer(2) : 100;
            List<Message> changed = new ArrayList<>();
            for (Message message : workbox.messages) {
                if (message.edited.after(since) && changed.size() < limit) changed.add(message);
            }
            return messages(workbox, changed, me);
        });
        withToken("workbox_get_message_history_by_direction", (r, workbox, me) -> {
            int id = r.integer(1);
            boolean ascending = "ASC".equalsIgnoreCase(r.string(2));
            int limit = r.integer(3) > 0 ? r.integer(3) : 100;
            List<Message> page = new ArrayList<>();
            for (Message message : workbox.messages) {
                if (ascending ? message.id > id : message.id < id) page.add(message);
            }
            if (ascending) {
                page = page.subList(0, Math.min(limit, page.size()));
            } else {
                page = page.subList(Math.max(0, page.size() - limit), page.size());
            }
            return messages(workbox, page, me);
        });
        withToken("workbox_paginate_messages", (r, workbox, me) -> {
            int from = r.call.param(2) == null ? 0 : r.call.integer(2, 0);
            int limit = r.integer(1) > 0 ? r.integer(1) : workbox.messages.size();
            int to = Math.min(workbox.messages.size(), from + limit);
            Map<String, Object> page = new HashMap<>();
            page.put("entries", messages(workbox, workbox.messages.subList(Math.min(from, to), to), me));
            page.put("after", to < workbox.messages.size() ? String.valueOf(to) : null);
            return page;
        });
        withToken("workbox_add_procedure", (r, workbox, me) -> {
            User owner = dir.byAlias(r.integer(8));
            if (owner == null || !member(workbox, owner)) throw error(400, "USER_NOT_PART_OF_WORKBOX");
            Date at = r.call.param(6) instanceof Date ? (Date) r.call.param(6) : new Date();
            Map<String, Object> procedure = new HashMap<>();
            procedure.put("id", 9000 + workbox.procedures.size() + 1 + workbox.id * 10);
            procedure.put("task_uuid", r.string(1));
            procedure.put("procedureId", r.integer(2));
            procedure.put("version", r.integer(3));
            procedure.put("state", r.string(4));
            procedure.put("valuesUrl", r.string(5) == null ? "" : r.string(5));
            procedure.put("started", at);
            procedure.put("attached_time", at);
            procedure.put("state_update_time", at);
            procedure.put("last_sync_time", at);
            procedure.put("offline", Boolean.TRUE.equals(r.call.param(7)));
            procedure.put("url", Http.procedureUrl(workbox.ws, r.integer(2)));
            procedure.put("ownerId", dir.alias(owner, workbox.ws));
            workbox.procedures.add(procedure);
            return changed(workbox, me, "UPDATED");
        });
        withToken("workbox_update_procedure", (r, workbox, me) -> {
            for (Map<String, Object> procedure : workbox.procedures) {
                if (procedure.get("task_uuid").equals(r.string(1)) || procedure.get("id").equals(r.call.param(2))) {
                    Date at = r.call.param(4) instanceof Date ? (Date) r.call.param(4) : new Date();
                    procedure.put("state", r.string(3));
                    procedure.put("state_update_time", at);
                    if ("ENDED".equals(r.string(3)) || "CANCELED".equals(r.string(3))) procedure.put("ended", at);
                    return changed(workbox, me, "UPDATED");
                }
            }
            throw error(400, "INVALID_DATA");
        });
        withToken("workbox_send_invite", (r, workbox, me) -> {
            Guest guest = new Guest();
            guest.id = nextGuest++;
            guest.uuid = UUID.randomUUID().toString();
            guest.name = r.string(1) == null || r.string(1).isBlank() ? "Guest" : r.string(1);
            guest.email = r.string(2);
            guest.phone = r.string(3);
            guest.action = r.string(5) == null ? "" : r.string(5);
            guest.signature = Galdr.signature(guest.uuid);
            workbox.guests.add(guest);
            JsonObject metadata = new Gson().fromJson(
                    system(workbox, "GuestAdded", me, me, new Date(), 0).metadata, JsonObject.class);
            metadata.addProperty("action_subject_participant_id", guest.id);
            metadata.addProperty("action_subject_participant_name", guest.name);
            metadata.addProperty("action", guest.action);
            metadata.addProperty("invite_type", guest.action.contains("join_session") ? "video" : "chat");
            Message message = workbox.messages.get(workbox.messages.size() - 1);
            message.metadata = metadata.toString();
            messageUpdated(workbox, message, "CREATED", null);
            Galdr.log("workbox " + workbox.id + " invitation for " + guest.name + ": " + link(workbox, guest));
            return changed(workbox, me, "UPDATED");
        });
        withToken("workbox_remove_invite", (r, workbox, me) -> {
            Guest guest = guest(workbox, r.string(1));
            workbox.guests.remove(guest);
            Message message = system(workbox, "GuestRemoved", me, me, new Date(), 0);
            messageUpdated(workbox, message, "CREATED", null);
            return changed(workbox, me, "UPDATED");
        });
        withToken("workbox_resend_invite", (r, workbox, me) -> {
            Guest guest = guest(workbox, r.string(1));
            Galdr.log("workbox " + workbox.id + " invitation sent again to " + guest.name + ": " + link(workbox, guest));
            return map(workbox, me);
        });
    }

    private Guest guest(Workbox workbox, String uuid) throws Fault {
        for (Guest guest : workbox.guests) {
            if (guest.uuid.equals(uuid) || String.valueOf(guest.id).equals(uuid)) return guest;
        }
        throw error(404, "NO_SUCH_GUEST");
    }

    private static String link(Workbox workbox, Guest guest) {
        String action = guest.action.isEmpty() ? "" : "&action=" + guest.action.replace("=", "&procedure_id=");
        return "https://applink.vendor.example/workbox/" + workbox.id + "?signature=" + guest.signature + action;
    }

    private Session session(Workbox workbox) {
        for (Session session : galdr.sessions.sessions.values()) {
            if (Integer.valueOf(workbox.id).equals(session.workbox)) return session;
        }
        return null;
    }
}
