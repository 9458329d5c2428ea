/*
 * Stand-in call-session server (not the app's code): one call session. Its state is the tree the app reads
 * (schema 17: participants, role, telestration, documents, screen sharing, features, call quality, captions
 * language); each change a device asks for is applied to it in the form the devices read, and told to every
 * device in the call (the asker too, which applies its own changes only when they come back) with the session's
 * next version. It also keeps the session's resources (photos, pages, chat files), chat, recording, reception
 * (waiting room), screenshots and direct streams, and ends the call when a participant ends it for all or when
 * only one participant is left after others hung up.
 */
package standin.gss;

import standin.wire.Call;
import standin.wire.Connection;
import standin.wire.Fault;
import standin.wire.Reply;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class CallSession {
    private static final int SCHEMA = 17;
    private static final String[] TYPES_2D = {"pointers", "arrows", "curves", "push_pins", "overlay_images"};
    private static final String[] TYPES_3D = {"ar_curves", "ar_arrows", "ar_push_pins"};

    final String id = "gss-" + UUID.randomUUID().toString().substring(0, 8);
    final String callId;
    /** The main server's session: a turned-away participant is told of it by that id, as the app reads it. */
    private final String sessionId;
    final String roomOwner;
    private final Gss gss;
    private final String openTokSession = "ot-" + id;
    private final Map<String, Object> state = new LinkedHashMap<>();
    private final List<Participant> everyone = new ArrayList<>();
    private final Map<String, Object[]> resources = new HashMap<>();
    private final Map<String, Object[]> streams = new HashMap<>();
    private final Map<String, String> screenshots = new HashMap<>();
    private final String chatId = "chat-" + id;
    /** The call's chats: id -> {purpose, its messages}; the public chat, and those the service's staff added. */
    private final Map<String, Object[]> chats = new LinkedHashMap<>();
    private String organizer;
    private int version;
    private int zIndex;
    private int mostParticipants;
    private boolean recording;
    private boolean ended;

    CallSession(Gss gss, String[] ticket) {
        this.gss = gss;
        callId = ticket[0];
        sessionId = ticket[1];
        organizer = field(ticket, 4);
        roomOwner = field(ticket, 6);
        chats.put(chatId, new Object[]{"public", new ArrayList<Object>()});
        state.put("version", SCHEMA);
        state.put("participants", new HashMap<String, Object>());
        state.put("features", strings(gss.settings, "features"));
        state.put("disabled_features", new Object[0]);
        Map<String, Object> telestration = new HashMap<>();
        telestration.put("uuid", UUID.randomUUID().toString());
        for (String type : TYPES_2D) telestration.put(type, new HashMap<String, Object>());
        for (String type : TYPES_3D) telestration.put(type, new HashMap<String, Object>());
        state.put("telestration", telestration);
        state.put("role", role("face_to_face", null, null, null));
        state.put("doc_sharing", document("", 0, "", 0));
        state.put("max_participant_number", gss.settings.has("max_participants")
                ? gss.settings.get("max_participants").getAsInt() : 10);
        state.put("call_quality", map("status", 2, "updated_by", ""));
        state.put("screen_sharing", map("status", 0, "presenter", ""));
        state.put("last_shared_video", new HashMap<String, Object>());
        state.put("live_captions_language", gss.settings.has("captions_language")
                ? gss.settings.get("captions_language").getAsString() : "en");
    }

    private static String field(String[] ticket, int index) {
        return ticket.length > index && ticket[index] != null && !ticket[index].isEmpty() ? ticket[index] : null;
    }

    synchronized List<Participant> everyone() {
        return new ArrayList<>(everyone);
    }

    synchronized boolean isOrganizer(int userId) {
        return String.valueOf(userId).equals(organizer);
    }

    /** A device's authenticate: the same device of the same ticket comes back as itself (after a redial). */
    synchronized Participant authenticate(String ticket, int userId, String deviceId, Connection connection)
            throws Fault {
        if (ended) throw new Fault(301, "The call has ended");
        for (Participant known : everyone) {
            if (!known.left && known.ticket.equals(ticket) && String.valueOf(deviceId).equals(known.deviceId)) {
                known.connection = connection;
                return known;
            }
        }
        if (organizer == null) organizer = String.valueOf(userId);
        Participant participant = new Participant(ticket, userId, deviceId, this, connection);
        everyone.add(participant);
        return participant;
    }

    synchronized Object handle(Participant p, Connection connection, Call call) throws Fault {
        if (ended) throw new Fault(301, "The call has ended");
        switch (call.method) {
            case "join":
                return join(p, call);
            case "leave":
                leave(p);
                return true;
            case "get_state":
                return new Object[]{copy(state), version};
            case "update_state": {
                List<Object[]> changes = apply(p, call.string(1), call.string(2), call.param(3));
                if (changes == null) throw new Fault(302, "Invalid state change " + call.string(1));
                for (Object[] change : changes) tell(p, change);
                return true;
            }
            case "update_batch_state":
                return batch(p, (Object[]) call.param(1));
            case "get_session_host_id":
                return host() == null ? "" : host().id;
            case "get_session_organizer_id":
                return organizer;
            case "get_chats":
                return chats.keySet().stream().map(this::chat).toArray();
            case "send_chat":
                return sendChat(p, call.string(1), call.string(2));
            case "telestration_undo":
                return undo(p);
            case "telestration_clear_all":
                change(p, "telestration", "clear_all", new Object[0]);
                return true;
            case "get_recording_settings":
                return recordingSettings();
            case "set_recording_settings":
                return setRecording(p, Boolean.TRUE.equals(call.param(1)));
            case "generate_resource_id":
                return newResource(p, call.string(1), call.string(2), null);
            case "upload_resource_with_id":
                return upload(p, call.string(1), call);
            case "upload_resource":
                return newResource(p, call.string(1), call.string(2),
                        call.payloads.isEmpty() ? null : call.payloads.get(0));
            case "get_resource":
                return resource(call.string(1));
            case "get_resources":
                return resourceList();
            case "delete_resource":
                resources.remove(call.string(1));
                return call.string(1);
            case "participant_mute":
                return mute(p, call.string(1));
            case "participant_set_co_host":
                return coHost(p, call.string(1), Boolean.TRUE.equals(call.param(2)));
            case "participant_remove":
                return remove(p, call.string(1));
            case "participant_end_call":
                requireCoHost(p);
                end(p.id, "The host ended the call");
                return true;
            case "reception_list":
                return receptionList();
            case "reception_accept":
                return admit(p, call.string(1), true);
            case "reception_reject":
                return admit(p, call.string(1), false);
            case "screen_sharing_start":
                return screenSharing(p, true);
            case "screen_sharing_stop":
                return screenSharing(p, false);
            case "back_to_last_shared_video":
                return backToVideo(p);
            case "screenshot_request":
                return screenshotRequest(p);
            case "screenshot_capture":
                return screenshotDone(p, call.string(1), call.string(2), call.string(3));
            case "screenshot_cancel":
                return screenshotDone(p, call.string(1), null, null);
            case "document_enter":
                return documentEnter(p, call.integer(1, 0));
            case "document_update_page_with_id":
                return documentPage(p, call.string(1), call.string(2), call.integer(3, 0));
            case "document_set_markup_mode":
                return documentMode(p, call.string(1), 2, call.integer(2, 0));
            case "document_set_navigation_mode":
                return documentMode(p, call.string(1), 1, -1);
            case "document_page_ready":
                return documentShowing(p, call.string(1), call.integer(2, 0));
            case "document_exit":
                return documentExit(p, call.string(1));
            case "captions_get_supported_languages":
                return strings(gss.settings, "captions_languages");
            case "captions_set_language":
                requireCoHost(p);
                change(p, "live_captions_language", "update", call.string(1));
                return true;
            case "request_direct_stream":
                return requestStream(p, call.string(1));
            case "join_direct_stream":
                return joinStream(p, connection, call.string(1), call.string(2));
            case "leave_direct_stream":
                return leaveStream(p, call.string(1));
            default:
                throw new Fault(401, "Invalid method " + call.method);
        }
    }

    // ---- joining, leaving, ending

    private Object join(Participant p, Call call) {
        boolean again = p.joined;
        if (call.param(1) != null) p.name = call.string(1);
        if (call.param(3) != null && !call.string(3).isEmpty()) p.avatar = call.string(3);
        p.requestId = call.param(5) == null ? "" : call.string(5);
        p.title = call.param(6) == null ? "" : call.string(6);
        p.location = call.param(7) == null ? "" : call.string(7);
        p.joined = true;
        if (again) {
            if (p.ready) later(() -> ready(p));
        } else if (roomOwner != null && !roomOwner.equals(p.userIdText())) {
            p.waiting = true;
            Participant host = host();
            // a host not yet ready gets it after its session_ready
            if (host != null && host.ready) send(host, "reception_requested", id, host.id, receptionUser(p));
        } else {
            admit(p, call.param(4));
        }
        Map<String, Object> joined = map("id", p.id, "call_id", callId, "guests", receptionList(),
                "extra_permissions", new Object[0]);
        return joined;
    }

    /** Adds the participant to the state, tells the others, and sends it session_ready. */
    private void admit(Participant p, Object arInfo) {
        p.waiting = false;
        Map<String, Object> entry = participantEntry(p, arInfo);
        participants().put(p.id, entry);
        mostParticipants = Math.max(mostParticipants, ready().size() + 1);
        tell(p, new Object[]{"participants/" + p.id, "add", map(p.id, entry)});
        later(() -> ready(p));
    }

    /** The participant gets session_ready with the state now, and from then on every change. */
    private synchronized void ready(Participant p) {
        if (p.left || ended) return;
        boolean again = p.ready;
        p.ready = true;
        send(p, "session_ready", p.userIdText(), id, p.id, openTokSession, "ot-token-" + p.id, SCHEMA, copy(state),
                callId, 0, recording, version);
        if (again) return;
        for (Participant other : ready()) send(other, "chat_users_added", id, other.id, chatId, userIds());
        if (p.userIdText().equals(roomOwner)) {
            for (Participant guest : waiting()) send(p, "reception_requested", id, p.id, receptionUser(guest));
        }
    }

    private void leave(Participant p) {
        leave(p, true);
    }

    /** The participant leaves the session; with endIfAlone the call ends if it leaves one participant of several. */
    private void leave(Participant p, boolean endIfAlone) {
        if (p.waiting) {
            p.left = true;
            Participant host = host();
            if (host != null) send(host, "reception_cancelled", id, host.userIdText(), p.id);
            gss.forget(p);
            return;
        }
        Participant host = host();
        p.left = true;
        gss.forget(p);
        if (participants().remove(p.id) != null) {
            for (String streamId : new ArrayList<>(streams.keySet())) {
                Object[] stream = streams.get(streamId);
                if (p.id.equals(stream[0]) || p.id.equals(stream[1])) closeStream(streamId, "participant left");
            }
            tell(p, new Object[]{"participants/" + p.id, "delete", p.id});
            for (Participant other : ready()) send(other, "chat_users_removed", id, other.id, chatId, userIds());
            Map<?, ?> params = (Map<?, ?>) role().get("params");
            if (params != null && (p.id.equals(params.get("helper")) || p.id.equals(params.get("receiver")))) {
                tell(p, new Object[]{"role", "update", putRole(role("face_to_face", null, null, null))});
            }
        }
        if (endIfAlone && ready().size() < 2 && mostParticipants >= 2) {
            end(p.id, "Remote user hung up.");
        } else if (host != null && host != host() && host() != null) {
            for (Participant other : ready()) send(other, "gss_host_changed", other.userIdText(), id, host().id);
        }
        if (ready().isEmpty() && waiting().isEmpty() && !ended) {
            ended = true;
            gss.ended(this);
        }
    }

    /** The device's connection stayed gone: it leaves as if it had hung up. */
    synchronized void drop(Participant p) {
        if (!p.left && !ended) leave(p);
    }

    private void end(String by, String reason) {
        for (Participant other : ready()) send(other, "session_video_ended", other.userIdText(), id, reason);
        for (Participant guest : waiting()) {
            rejected(guest, by, 1000);
        }
        for (Participant participant : everyone) participant.left = true;
        ended = true;
        gss.ended(this);
    }

    // ---- state changes

    private Object batch(Participant p, Object[] commands) {
        Object[] results = new Object[commands.length];
        List<Object> applied = new ArrayList<>();
        for (int i = 0; i < commands.length; i++) {
            Object[] command = (Object[]) commands[i];
            List<Object[]> changes = apply(p, (String) command[0], (String) command[1], command[2]);
            results[i] = changes != null;
            if (changes == null) continue;
            for (Object[] change : changes) applied.add(new Object[]{change[0], change[1], change[2], Boolean.TRUE});
        }
        if (!applied.isEmpty()) {
            version++;
            for (Participant other : ready()) {
                send(other, "state_batch_changed", other.userIdText(), id, p.id, applied.toArray(), p.id, version);
            }
        }
        return results;
    }

    /** A change made here (not a device's state command): into the state as it is, then told to everyone. */
    @SuppressWarnings("unchecked")
    private void change(Participant from, String path, String op, Object params) {
        if (op.equals("update")) {
            String[] parts = path.split("/");
            Map<String, Object> node = state;
            for (int i = 0; i < parts.length - 1; i++) {
                node = (Map<String, Object>) node.computeIfAbsent(parts[i], k -> new HashMap<String, Object>());
            }
            node.put(parts[parts.length - 1], params);
        } else {
            apply(from, path, op, params);
        }
        tell(from, new Object[]{path, op, params});
    }

    /** Tells every device in the call of a change, with the session's next version. */
    private void tell(Participant from, Object[] change) {
        version++;
        for (Participant other : ready()) {
            send(other, "state_changed", other.userIdText(), id, from.id, change[0], change[1], change[2], from.id,
                    version);
        }
    }

    /**
     * Applies one state command as a device sends it (path, operation, arguments) and returns the changes to tell
     * the devices, in the form they read; null if the command is not a valid change.
     */
    @SuppressWarnings("unchecked")
    private List<Object[]> apply(Participant p, String path, String op, Object params) {
        if (path == null || op == null) return null;
        String[] parts = path.split("/");
        Object value = value(params);
        switch (parts[0]) {
            case "telestration":
                return telestration(p, parts, op, params, value);
            case "role":
                return role(p, parts, op, value);
            case "participants": {
                Map<String, Object> entry =
                        parts.length == 3 ? (Map<String, Object>) participants().get(parts[1]) : null;
                if (entry == null || !op.equals("update")) return null;
                entry.put(parts[2], value);
                return one(path, op, value);
            }
            case "call_quality": {
                Map<String, Object> quality = value instanceof Map ? (Map<String, Object>) value
                        : map("status", value, "updated_by", p.id);
                state.put("call_quality", quality);
                return one(path, op, quality);
            }
            case "features":
            case "disabled_features":
                return null;
            default: {
                if (!op.equals("update")) return null;
                Map<String, Object> node = state;
                for (int i = 0; i < parts.length - 1; i++) {
                    Object next = node.get(parts[i]);
                    if (!(next instanceof Map)) node.put(parts[i], next = new HashMap<String, Object>());
                    node = (Map<String, Object>) next;
                }
                node.put(parts[parts.length - 1], value);
                return one(path, op, value);
            }
        }
    }

    /** The value of an update as devices send it: one argument in an array, or the value itself. */
    private static Object value(Object params) {
        if (params instanceof Object[]) {
            Object[] array = (Object[]) params;
            return array.length == 1 ? array[0] : array.length == 0 ? null : array;
        }
        if (params instanceof List) return value(((List<?>) params).toArray());
        return params;
    }

    @SuppressWarnings("unchecked")
    private List<Object[]> telestration(Participant p, String[] parts, String op, Object params, Object value) {
        Map<String, Object> telestration = (Map<String, Object>) state.get("telestration");
        if (parts.length == 1) {
            String[][] cleared = op.equals("clear_all") ? new String[][]{TYPES_2D, TYPES_3D}
                    : op.equals("clear_tos") ? new String[][]{TYPES_2D}
                    : op.equals("clear_tof") ? new String[][]{TYPES_3D} : null;
            if (cleared == null) return null;
            for (String[] types : cleared) {
                for (String type : types) telestration.put(type, new HashMap<String, Object>());
            }
            return one("telestration", op, new Object[0]);
        }
        Map<String, Object> items = parts.length >= 3 ? (Map<String, Object>) telestration.get(parts[1]) : null;
        if (items == null) return null;
        String itemId = parts[2];
        String path = String.join("/", parts);
        switch (op) {
            case "create": {
                Object[] args = params instanceof Object[] ? (Object[]) params : new Object[]{params};
                Map<String, Object> item = newDrawing(p, parts[1], args);
                if (parts.length != 3 || item == null) return null;
                items.put(itemId, item);
                return one(path, op, map(itemId, item));
            }
            case "delete":
                if (items.remove(itemId) == null) return null;
                return one(path, op, new Object[0]);
            case "update":
            case "append": {
                Map<String, Object> item = (Map<String, Object>) items.get(itemId);
                if (item == null || parts.length != 4) return null;
                String field = parts[3];
                if (field.equals("world_points") && params instanceof Object[]) value = params;
                if (field.equals("zindex") && value == null) value = ++zIndex;
                if (op.equals("append")) {
                    Object[] old = item.get(field) instanceof Object[] ? (Object[]) item.get(field) : new Object[0];
                    Object[] added = value instanceof Object[] ? (Object[]) value : new Object[]{value};
                    Object[] all = Arrays.copyOf(old, old.length + added.length);
                    System.arraycopy(added, 0, all, old.length, added.length);
                    item.put(field, all);
                    return one(path, op, added);
                }
                item.put(field, value);
                return one(path, op, value);
            }
            default:
                return null;
        }
    }

    /** A new drawing of the type from the creating device's arguments, with its owner and z order. */
    private Map<String, Object> newDrawing(Participant p, String type, Object[] args) {
        Map<String, Object> item = map("owner", p.id);
        Object color = args.length > 0 ? args[args.length - 1] : null;
        switch (type) {
            case "curves":
                item.put("points", args.length > 1 ? args[0] : new Object[0]);
                break;
            case "arrows":
                if (args.length < 3) return null;
                item.put("start", args[0]);
                item.put("end", args[1]);
                break;
            case "push_pins":
                if (args.length < 2) return null;
                item.put("position", args[0]);
                break;
            case "pointers":
                if (args.length < 2) return null;
                item.put("location", args[0]);
                break;
            case "overlay_images":
                if (args.length < 3) return null;
                item.put("resource_uri", args[0]);
                item.put("pose", args[1]);
                item.put("mime_type", args[2]);
                color = null;
                break;
            case "ar_curves":
                item.put("world_points", new Object[0]);
                item.put("correction_matrix", identity());
                break;
            case "ar_arrows":
                item.put("surface_vertices", new Object[0]);
                item.put("correction_matrix", identity());
                break;
            case "ar_push_pins":
                item.put("pose", identity());
                item.put("correction_matrix", identity());
                break;
            default:
                return null;
        }
        if (color != null) item.put("color", color);
        if (!type.equals("pointers")) item.put("zindex", ++zIndex);
        return item;
    }

    private static Object[] identity() {
        Object[] matrix = new Object[16];
        for (int i = 0; i < 16; i++) matrix[i] = i % 5 == 0 ? 1.0 : 0.0;
        return matrix;
    }

    /** telestration_undo: the asker's newest drawing goes. */
    @SuppressWarnings("unchecked")
    private boolean undo(Participant p) {
        Map<String, Object> telestration = (Map<String, Object>) state.get("telestration");
        String newestPath = null;
        int newest = -1;
        for (String type : TYPES_2D) {
            for (Map.Entry<String, Object> item : ((Map<String, Object>) telestration.get(type)).entrySet()) {
                Map<String, Object> drawing = (Map<String, Object>) item.getValue();
                Object z = drawing.get("zindex");
                if (p.id.equals(drawing.get("owner")) && z instanceof Integer && (Integer) z > newest) {
                    newest = (Integer) z;
                    newestPath = "telestration/" + type + "/" + item.getKey();
                }
            }
        }
        if (newestPath == null) return false;
        change(p, newestPath, "delete", new Object[0]);
        return true;
    }

    @SuppressWarnings("unchecked")
    private List<Object[]> role(Participant p, String[] parts, String op, Object value) {
        if (!op.equals("update") && !(parts.length == 4 && parts[2].equals("photo_locks"))) return null;
        if (parts.length == 1) {
            if (value instanceof Map) return one("role", op, putRole((Map<String, Object>) value));
            if (!(value instanceof Object[]) || ((Object[]) value).length < 1) return null;
            Object[] request = (Object[]) value;
            Object[] ids = request.length > 1 && request[1] instanceof Object[] ? (Object[]) request[1] : new Object[0];
            String name = String.valueOf(request[0]);
            if (name.equals("cooperation") && ids.length < 2) return null;
            Map<String, Object> role = role(name, ids.length > 0 ? (String) ids[0] : null,
                    ids.length > 1 ? (String) ids[1] : null, ids.length > 2 ? ids[2] : null);
            return one("role", op, putRole(role));
        }
        Map<String, Object> params = (Map<String, Object>) role().get("params");
        if (params == null || parts.length < 3 || !parts[1].equals("params")) return null;
        String field = parts[2];
        if (field.equals("photo_locks")) {
            Map<String, Object> locks =
                    (Map<String, Object>) params.computeIfAbsent("photo_locks", k -> new HashMap<>());
            if (op.equals("create")) locks.put(p.id, value);
            else if (op.equals("delete")) locks.remove(p.id);
            else return null;
            return one(String.join("/", parts), op, value == null ? "" : value);
        }
        if (field.equals("photo_resource") || field.equals("use_photo") || field.equals("photo_uri")) {
            Map<String, Object> photo = (Map<String, Object>) params.get("photo_resource");
            String key = parts.length > 3 ? parts[3] : field;
            if (value instanceof Map) {
                photo.putAll((Map<String, Object>) value);
            } else if (key.equals("use_mode")) {
                int mode = value instanceof Integer ? (Integer) value : 0;
                int was = (Integer) photo.get("use_mode");
                photo.put("use_mode", mode);
                if (mode == 0) {
                    photo.put("use_photo", 0);
                    photo.put("photo_uri", "");
                    photo.put("use_photo_initiator", "");
                } else if (was == 0) {
                    photo.put("use_photo", 1);
                    photo.put("use_photo_initiator", p.userIdText());
                }
            } else {
                photo.put(key, value);
                photoReady(photo);
            }
            return one("role/params/photo_resource", op, new HashMap<>(photo));
        }
        if (parts.length != 3) return null;
        params.put(field, value);
        return one(String.join("/", parts), op, value);
    }

    /** A role as the devices read it: a name, and for a cooperation its helper, receiver, observers, photo and its matrix. */
    private Map<String, Object> role(String name, String helper, String receiver, Object mode) {
        Map<String, Object> params = new HashMap<>();
        if (name.equals("cooperation")) {
            params.put("helper", helper);
            params.put("receiver", receiver);
            List<Object> observers = new ArrayList<>();
            for (Participant other : ready()) {
                if (!other.id.equals(helper) && !other.id.equals(receiver)) observers.add(other.id);
            }
            params.put("observers", observers.toArray());
            params.put("photo_resource",
                    map("use_photo", 0, "use_mode", 0, "photo_uri", "", "use_photo_initiator", ""));
            params.put("photo_locks", new HashMap<String, Object>());
            params.put("session_telestration_mode", 0);
            params.put("session_ar_tracking_status", 0);
            params.put("flashlight_on", false);
            params.put("zooming_value", 1.0);
            params.put("photo_transform_matrix", identity());
            if (mode != null) params.put("photo_mode", mode);
        }
        return map("name", name, "params", params);
    }

    private Map<String, Object> putRole(Map<String, Object> role) {
        state.put("role", role);
        return copy(role);
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> role() {
        return (Map<String, Object>) state.get("role");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> participants() {
        return (Map<String, Object>) state.get("participants");
    }

    private Map<String, Object> participantEntry(Participant p, Object arInfo) {
        Map<?, ?> ar = arInfo instanceof Map ? (Map<?, ?>) arInfo : new HashMap<>();
        Map<String, Object> entry = map("id", p.id, "user_id", p.userIdText(), "name", p.name,
                "avatar_url", p.avatar, "title", p.title, "location", p.location, "device_id", p.deviceId);
        entry.put("supported_schemas", new Object[]{SCHEMA});
        Object channels = ar.get("ar_channel");
        entry.put("ar_channel", channels instanceof Object[] ? channels : new Object[]{"video"});
        entry.put("ar_capable", Boolean.TRUE.equals(ar.get("ar_capable")));
        entry.put("mic_on", false);
        entry.put("camera_on", true);
        entry.put("co_host", isOrganizer(p.userId));
        entry.put("join_at", System.currentTimeMillis() / 1000.0);
        entry.put("status", "");
        entry.put("user_initials", initials(p.name));
        entry.put("stream_id", "");
        return entry;
    }

    private static String initials(String name) {
        StringBuilder initials = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2) initials.append(Character.toUpperCase(word.charAt(0)));
        }
        return initials.toString();
    }

    // ---- participants

    private List<Participant> ready() {
        List<Participant> ready = new ArrayList<>();
        for (Participant p : everyone) if (p.ready && !p.left) ready.add(p);
        return ready;
    }

    private List<Participant> waiting() {
        List<Participant> waiting = new ArrayList<>();
        for (Participant p : everyone) if (p.waiting && !p.left) waiting.add(p);
        return waiting;
    }

    private Participant find(String participantId) {
        for (Participant p : everyone) if (p.id.equals(participantId) && !p.left) return p;
        return null;
    }

    /**
     * The host: the room owner or organizer while in the call, otherwise whoever joined first. In the call from its
     * join on, not only once session_ready is sent: the app asks get_session_host_id right after its join.
     */
    private Participant host() {
        List<Participant> in = new ArrayList<>();
        for (Participant p : everyone) if (p.joined && !p.waiting && !p.left) in.add(p);
        for (Participant p : in) if (p.userIdText().equals(roomOwner)) return p;
        for (Participant p : in) if (p.userIdText().equals(organizer)) return p;
        return in.isEmpty() ? null : in.get(0);
    }

    @SuppressWarnings("unchecked")
    private boolean isCoHost(Participant p) {
        Map<String, Object> entry = (Map<String, Object>) participants().get(p.id);
        return p == host() || entry != null && Boolean.TRUE.equals(entry.get("co_host"));
    }

    private void requireCoHost(Participant p) throws Fault {
        if (!isCoHost(p)) throw new Fault(202, "Permission denied");
    }

    private Object mute(Participant p, String target) throws Fault {
        requireCoHost(p);
        Participant muted = find(target);
        if (muted == null) throw new Fault(402, "No such participant");
        send(muted, "participant_muted", muted.userIdText(), id, target, p.id);
        return true;
    }

    private Object coHost(Participant p, String target, boolean on) throws Fault {
        requireCoHost(p);
        if (find(target) == null) throw new Fault(402, "No such participant");
        change(p, "participants/" + target + "/co_host", "update", on);
        return true;
    }

    @SuppressWarnings("unchecked")
    private Object remove(Participant p, String target) throws Fault {
        requireCoHost(p);
        Participant removed = find(target);
        if (removed == null) throw new Fault(402, "No such participant");
        rejected(removed, p.id, 1005);
        leave(removed, false);
        return true;
    }

    // ---- reception

    private Map<String, Object> receptionUser(Participant guest) {
        return map("user_id", guest.id, "display_name", guest.name, "avatar", guest.avatar,
                "request_id", guest.requestId);
    }

    private Object[] receptionList() {
        List<Object> list = new ArrayList<>();
        for (Participant guest : waiting()) list.add(receptionUser(guest));
        return list.toArray();
    }

    private Object admit(Participant p, String guestId, boolean accept) throws Fault {
        requireCoHost(p);
        Participant guest = find(guestId);
        if (guest == null || !guest.waiting) return false;
        if (accept) {
            admit(guest, null);
        } else {
            guest.left = true;
            guest.waiting = false;
            rejected(guest, p.id, 1001);
            gss.forget(guest);
        }
        return true;
    }

    // ---- chat

    @SuppressWarnings("unchecked")
    private Map<String, Object> chat(String chat) {
        Object[] entry = chats.get(chat);
        return map("id", chat, "purpose", entry[0], "public_chat", "public".equals(entry[0]), "user_ids", userIds(),
                "messages", ((List<Object>) entry[1]).toArray());
    }

    /** The users in the call, as the chat lists them. */
    private Object[] userIds() {
        List<Object> ids = new ArrayList<>();
        for (Participant p : ready()) if (!ids.contains(p.userIdText())) ids.add(p.userIdText());
        return ids.toArray();
    }

    @SuppressWarnings("unchecked")
    private Object sendChat(Participant p, String chat, String text) throws Fault {
        if (!chats.containsKey(chat)) throw new Fault(501, "Unknown chat");
        Map<String, Object> message = map("from", map("id", p.userIdText(), "name", p.name, "avatar_url", p.avatar,
                "user_initials", initials(p.name)), "body", text == null ? "" : text,
                "timestamp", System.currentTimeMillis() / 1000.0);
        ((List<Object>) chats.get(chat)[1]).add(message);
        for (Participant other : ready()) send(other, "chat_message_received", other.userIdText(), id, chat, message);
        return message;
    }

    // ---- what the service's staff send into the call (Gss.toCall)

    /** Whether the user (data file id) has a device in the call. */
    synchronized boolean hasReady(int userId) {
        for (Participant p : ready()) if (p.userId == userId || p.userId % 1000 == userId) return true;
        return false;
    }

    /** An alert, a state refresh, a chat added or removed, to every device in the call; returns the call's chats. */
    synchronized List<String> staff(String alert, boolean refresh, String addChat, String removeChat) {
        if (alert != null && !alert.isBlank()) {
            for (Participant other : ready()) send(other, "session_alert_message", other.userIdText(), id, alert, 1);
        }
        if (refresh) {
            for (Participant other : ready()) send(other, "state_refreshed", other.userIdText(), id, copy(state), version);
        }
        if (addChat != null && !addChat.isBlank()) {
            String chat = "chat-" + UUID.randomUUID().toString().substring(0, 8);
            chats.put(chat, new Object[]{addChat.trim(), new ArrayList<Object>()});
            for (Participant other : ready()) send(other, "chat_created", id, other.id, chat(chat));
        }
        // a chat named by its id, or the first one with that purpose
        String removed = chats.keySet().stream().filter(chat -> chat.equals(removeChat)
                || chats.get(chat)[0].equals(removeChat)).findFirst().orElse(null);
        if (removed != null) {
            chats.remove(removed);
            for (Participant other : ready()) send(other, "chat_removed", id, other.id, removed);
        }
        List<String> lines = new ArrayList<>();
        for (String chat : chats.keySet()) {
            lines.add(chat + " (" + chats.get(chat)[0] + ", " + ((List<?>) chats.get(chat)[1]).size() + " messages)");
        }
        return lines;
    }

    // ---- recording

    private Map<String, Object> recordingSettings() {
        String name = "";
        for (Participant p : everyone) if (p.userIdText().equals(organizer)) name = p.name;
        JsonObject user = organizer == null ? null : gss.standIns.accounts.user(Integer.parseInt(organizer));
        if (name.isEmpty() && user != null) name = user.get("name").getAsString();
        String policy = gss.settings.has("recording_policy")
                ? gss.settings.get("recording_policy").getAsString() : "opt_in";
        return map("organizer", map("id", Integer.parseInt(organizer), "name", name, "recording_policy", policy),
                "enabled", recording);
    }

    private Object setRecording(Participant p, boolean on) throws Fault {
        if (!isOrganizer(p.userId)) throw new Fault(202, "Permission denied");
        if (recording != on) {
            recording = on;
            List<Object> features = new ArrayList<>(Arrays.asList((Object[]) state.get("features")));
            features.remove("record_session");
            if (on) features.add("record_session");
            change(p, "features", "update", features.toArray());
        }
        return recordingSettings();
    }

    // ---- resources

    private String newResource(Participant p, String mime, String description, byte[] bytes) {
        String resourceId = UUID.randomUUID().toString();
        resources.put(resourceId, new Object[]{p.id, mime, description, bytes});
        return resourceId;
    }

    @SuppressWarnings("unchecked")
    private Object upload(Participant p, String resourceId, Call call) throws Fault {
        Object[] resource = resources.get(resourceId);
        if (resource == null || call.payloads.isEmpty()) throw new Fault(402, "Unknown resource " + resourceId);
        resource[3] = call.payloads.get(0);
        Map<String, Object> params = (Map<String, Object>) role().get("params");
        Map<String, Object> photo = params == null ? null : (Map<String, Object>) params.get("photo_resource");
        if (photo != null && photoReady(photo)) change(p, "role/params/photo_resource", "update", new HashMap<>(photo));
        return resourceId;
    }

    /** Once the resource the photo's uri names is uploaded, the photo is there to fetch: shared (2) or frozen (3). */
    private boolean photoReady(Map<String, Object> photo) {
        Object[] resource = resources.get(String.valueOf(photo.get("photo_uri")).replace("hl://resource/", ""));
        int state = photo.get("use_photo") instanceof Integer ? (Integer) photo.get("use_photo") : 0;
        int ready = Integer.valueOf(1).equals(photo.get("use_mode")) ? 3 : 2;
        if (resource == null || resource[3] == null || state < 1 || state >= ready) return false;
        photo.put("use_photo", ready);
        return true;
    }

    private Object resource(String resourceId) throws Fault {
        String prefix = "hl://resource/";
        if (resourceId != null && resourceId.startsWith(prefix)) resourceId = resourceId.substring(prefix.length());
        Object[] resource = resources.get(resourceId);
        if (resource == null) throw new Fault(402, "Unknown resource " + resourceId);
        if (resource[3] == null) return true;
        return new Reply(true).payload((byte[]) resource[3]);
    }

    private Object[] resourceList() {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, Object[]> resource : resources.entrySet()) {
            Object[] r = resource.getValue();
            list.add(map("id", resource.getKey(), "owner", r[0], "mime_type", r[1], "description", r[2]));
        }
        return list.toArray();
    }

    // ---- screen sharing, screenshots

    private Object screenSharing(Participant p, boolean on) throws Fault {
        Map<?, ?> sharing = (Map<?, ?>) state.get("screen_sharing");
        boolean sharingNow = Integer.valueOf(1).equals(sharing.get("status"));
        if (on && sharingNow) throw new Fault(302, "Someone is sharing a screen already");
        if (!on && !sharingNow) return "";
        if (on) {
            Map<?, ?> params = (Map<?, ?>) role().get("params");
            if (params != null) {
                state.put("last_shared_video", map("helper", params.get("helper"), "receiver", params.get("receiver")));
            }
        }
        change(p, "screen_sharing", "update", map("status", on ? 1 : 0, "presenter", on ? p.id : ""));
        return p.id;
    }

    private Object backToVideo(Participant p) {
        if (Integer.valueOf(1).equals(((Map<?, ?>) state.get("screen_sharing")).get("status"))) {
            change(p, "screen_sharing", "update", map("status", 0, "presenter", ""));
        }
        Map<?, ?> last = (Map<?, ?>) state.get("last_shared_video");
        change(p, "last_shared_video", "update", new HashMap<>(last));
        return true;
    }

    private Object screenshotRequest(Participant p) throws Fault {
        Map<?, ?> params = (Map<?, ?>) role().get("params");
        Participant receiver = params == null ? null : find(String.valueOf(params.get("receiver")));
        if (receiver == null || receiver == p) throw new Fault(302, "No one to take a screenshot of");
        String shotId = UUID.randomUUID().toString();
        screenshots.put(shotId, p.id);
        send(receiver, "screenshot_requested", receiver.userIdText(), id, shotId, p.id, false);
        return shotId;
    }

    private Object screenshotDone(Participant p, String shotId, String resourceId, String type) throws Fault {
        Participant asker = find(screenshots.remove(shotId));
        if (asker == null) throw new Fault(402, "Unknown screenshot " + shotId);
        if (resourceId == null) {
            send(asker, "screenshot_canceled", asker.userIdText(), id, shotId, "");
        } else {
            send(asker, "screenshot_captured", asker.userIdText(), id, shotId, resourceId, type,
                    "hl://resource/" + resourceId);
        }
        return true;
    }

    // ---- documents

    private Map<String, Object> document(String uuid, int mode, String presenter, int pages) {
        return map("uuid", uuid, "mode", mode, "presenter", presenter, "current_page", 0,
                "total_pages", pages, "pages", new HashMap<String, Object>(), "showing", new HashMap<String, Object>());
    }

    private Map<?, ?> doc() {
        return (Map<?, ?>) state.get("doc_sharing");
    }

    private Object documentEnter(Participant p, int pages) {
        String uuid = UUID.randomUUID().toString();
        change(p, "doc_sharing", "update", document(uuid, 1, p.id, pages));
        return uuid;
    }

    private void requireDocument(String uuid) throws Fault {
        if (uuid == null || !uuid.equals(doc().get("uuid")) || Integer.valueOf(0).equals(doc().get("mode"))) {
            throw new Fault(302, "No such document");
        }
    }

    private Object documentPage(Participant p, String resourceId, String uuid, int page) throws Fault {
        requireDocument(uuid);
        change(p, "doc_sharing/pages/" + page, "update", map("resource_id", resourceId));
        return resourceId;
    }

    private Object documentMode(Participant p, String uuid, int mode, int page) throws Fault {
        requireDocument(uuid);
        if (page > 0) change(p, "doc_sharing/current_page", "update", page);
        change(p, "doc_sharing/mode", "update", mode);
        return true;
    }

    private Object documentShowing(Participant p, String uuid, int page) throws Fault {
        requireDocument(uuid);
        change(p, "doc_sharing/showing/" + p.id, "update", page);
        return true;
    }

    private Object documentExit(Participant p, String uuid) throws Fault {
        if (uuid == null || !uuid.equals(doc().get("uuid"))) return false;
        change(p, "doc_sharing", "update", document("", 0, "", 0));
        return true;
    }

    // ---- direct streams (AR telestration relay)

    /** A helper asks for a stream to a participant: the target is told, both join it on relay sockets. */
    private Object requestStream(Participant p, String targetId) throws Fault {
        Participant target = find(targetId);
        if (target == null) throw new Fault(402, "No such participant");
        String streamId = UUID.randomUUID().toString();
        String streamToken = UUID.randomUUID().toString();
        // {requester, target, requester's join token, relay token}
        streams.put(streamId, new Object[]{p.id, target.id, streamToken, UUID.randomUUID().toString()});
        send(target, "direct_stream_request", target.userIdText(), id, p.id, streamId, streamId);
        return map("stream_id", streamId, "stream_token", streamToken);
    }

    private Object joinStream(Participant p, Connection connection, String streamId, String joinToken) throws Fault {
        Object[] stream = streams.get(streamId);
        boolean requester = stream != null && p.id.equals(stream[0]) && stream[2].equals(joinToken);
        boolean target = stream != null && p.id.equals(stream[1]) && streamId.equals(joinToken);
        if (!requester && !target) throw new Fault(302, "No such stream");
        connection.attributes.put("participant", p);
        p.relays.put(streamId, connection);
        return stream[3];
    }

    private Object leaveStream(Participant p, String streamId) {
        Object[] stream = streams.get(streamId);
        if (stream == null || !p.id.equals(stream[0]) && !p.id.equals(stream[1])) return false;
        closeStream(streamId, "left");
        return true;
    }

    private void closeStream(String streamId, String reason) {
        Object[] stream = streams.remove(streamId);
        for (int side = 0; side < 2; side++) {
            Participant p = find((String) stream[side]);
            if (p == null) continue;
            p.relays.remove(streamId);
            send(p, "direct_stream_closed", p.userIdText(), id, streamId, reason);
        }
    }

    synchronized String relayToken(Participant p, String streamId) {
        Object[] stream = streams.get(streamId);
        return stream != null && (p.id.equals(stream[0]) || p.id.equals(stream[1])) ? (String) stream[3] : null;
    }

    /** A message on a stream goes to its other end (its relay socket, else its main connection); its answer back. */
    Object relay(Participant p, String streamId, Call call) throws Exception {
        Participant other;
        synchronized (this) {
            Object[] stream = streams.get(streamId);
            if (stream == null) throw new Fault(302, "No such stream");
            if (!call.headers.getOrDefault("relay", "").equals(stream[3])) throw new Fault(202, "Permission denied");
            other = find((String) (p.id.equals(stream[0]) ? stream[1] : stream[0]));
        }
        if (other == null) return false;
        Connection to = other.relays.getOrDefault(streamId, other.connection);
        Map<String, String> headers = new HashMap<>();
        headers.put("stream-id", streamId);
        Reply answer = to.request(call.method, call.params, call.payloads, headers).get(60, TimeUnit.SECONDS);
        return answer.value;
    }

    // ---- sending

    private void send(Participant to, String method, Object... params) {
        Connection connection = to.connection;
        if (connection == null || !connection.isOpen()) return;
        connection.send(method, params).whenComplete((answer, failure) -> {
            if (failure != null) System.err.println("[gss] " + method + " to " + to.id + ": " + failure);
        });
    }

    /**
     * Tells a participant it is turned away (reason: 1000 the call ended, 1001 reception, 1005 removed), naming it by
     * user id and the call by the main server's session, as the app reads them.
     */
    private void rejected(Participant who, String by, int reason) {
        send(who, "participant_rejected", who.userIdText(), sessionId, by, reason, who.userIdText(), who.name);
    }

    private void later(Runnable task) {
        gss.timer.schedule(task, 50, TimeUnit.MILLISECONDS);
    }

    private static List<Object[]> one(String path, String op, Object params) {
        List<Object[]> changes = new ArrayList<>();
        changes.add(new Object[]{path, op, copy(params)});
        return changes;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return map;
    }

    private static Object[] strings(JsonObject settings, String key) {
        List<Object> list = new ArrayList<>();
        if (settings.has(key)) for (JsonElement element : settings.getAsJsonArray(key)) list.add(element.getAsString());
        return list.toArray();
    }

    /** A deep copy of a state value, so what is sent does not change under the encoder. */
    @SuppressWarnings("unchecked")
    private static <T> T copy(T value) {
        if (value instanceof Map) {
            Map<String, Object> copy = new HashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                copy.put(entry.getKey(), copy(entry.getValue()));
            }
            return (T) copy;
        }
        if (value instanceof Object[]) {
            Object[] array = ((Object[]) value).clone();
            for (int i = 0; i < array.length; i++) array[i] = copy(array[i]);
            return (T) array;
        }
        return value;
    }
}
