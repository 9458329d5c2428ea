/*
 * Stand-in call-session server ("GSS", not the app's code): the server end of the app's call-session stack (API
 * 118, plain TCP on loopback, published as gss.port; the main-server stand-in hands out gss://localhost:<port>
 * with a ticket in StandIns.gssTickets). It checks each device's ticket and account token, keeps every call
 * session's state (CallSession) and tells every device in the call of each change, and relays the direct streams AR
 * telestration opens on sockets of their own (`relay`, `stream-id` headers).
 *
 * A ticket is the main server's {call id, session id, user id, display name, organizer id, avatar url}, one call
 * session a call id; an optional seventh field names a personal room's owner, whom other users wait in the
 * reception for.
 */
package standin.gss;

import standin.Accounts;
import standin.StandIns;
import standin.wire.Call;
import standin.wire.Connection;
import standin.wire.Fault;
import standin.wire.Handler;
import standin.wire.Listener;
import standin.wire.Reply;

import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class Gss implements Handler {
    /** How long a participant whose connection dropped may come back (the app redials) before it is dropped. */
    private static final int RECONNECT_GRACE_SECONDS = 30;

    final StandIns standIns;
    final JsonObject settings;
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "gss timer");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, CallSession> sessions = new ConcurrentHashMap<>();
    private final Map<String, Participant> byToken = new ConcurrentHashMap<>();

    public Gss(StandIns standIns) {
        this.standIns = standIns;
        settings = standIns.data.has("gss") ? standIns.data.getAsJsonObject("gss") : new JsonObject();
    }

    public int start() throws Exception {
        int port = new Listener("gss", "118", null, this).start();
        standIns.publish("gss.port", port);
        return port;
    }

    void ended(CallSession session) {
        sessions.remove(session.callId, session);
        for (Participant participant : session.everyone()) byToken.remove(participant.token);
        standIns.galdr.callEnded(session.callId);
    }

    void forget(Participant participant) {
        byToken.remove(participant.token);
    }

    @Override
    public Object handle(Connection connection, Call call) throws Exception {
        Participant from = (Participant) connection.attributes.get("participant");
        String who = from == null ? "#" + connection.id : from.id;
        String refused = "";
        try {
            return answer(connection, call);
        } catch (Fault fault) {
            refused = " -> fault " + fault.code;
            throw fault;
        } finally {
            // a state change names its path and value (a participant's camera type, mic, ...)
            Object value = call.param(3);
            String change = !call.method.equals("update_state") ? ""
                    : " " + call.string(1) + " " + (value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value);
            if (!call.method.equals("conn_pong")) System.out.println("[gss] " + who + " " + call.method + change + refused);
        }
    }

    private Object answer(Connection connection, Call call) throws Exception {
        switch (call.method) {
            case "authenticate":
                return authenticate(connection, call);
            case "direct_stream_message":
            case "conn_pong":
                return relayed(connection, call);
            default:
                Participant participant = byToken.get(String.valueOf(call.param(0)));
                // leaving a call that has ended (or was left) is done already
                if (participant == null && call.method.equals("leave")) return true;
                if (participant == null || participant.left) throw new Fault(301, "Invalid session");
                return participant.session.handle(participant, connection, call);
        }
    }

    private Object authenticate(Connection connection, Call call) throws Fault {
        String ticketToken = call.string(0);
        String[] ticket = ticketToken == null ? null : standIns.gssTickets.get(ticketToken);
        if (ticket == null || ticket.length < 6) throw new Fault(301, "Invalid session");
        Accounts.Grant grant = standIns.accounts.grant(call.string(1));
        if (grant == null) throw new Fault(200, "Authentication failed");
        // the ticket names the user by its id in the call's workspace (workspace * 1000 + id outside its first one)
        int userId = Integer.parseInt(ticket[2]);
        if (grant.userId != userId && grant.userId != userId % 1000) throw new Fault(202, "Permission denied");
        CallSession session = sessions.computeIfAbsent(ticket[0], key -> new CallSession(this, ticket));
        Participant participant = session.authenticate(ticketToken, userId, call.string(2), connection);
        participant.name = ticket[3];
        participant.avatar = ticket[5];
        byToken.put(participant.token, participant);
        connection.attributes.put("participant", participant);
        Map<String, Object> access = new HashMap<>();
        access.put("id", session.id);
        access.put("token", participant.token);
        access.put("participant_id", participant.id);
        access.put("permissions", session.isOrganizer(userId) ? new Object[]{"owner"} : new Object[0]);
        access.put("session_type", session.roomOwner != null ? 2 : 1);
        return access;
    }

    /**
     * What the service's staff send into the call the user (data file id) is in (the HTTP stand-in's call page): an
     * alert (session_alert_message), a state refresh (state_refreshed), a chat added with a purpose (chat_created) or
     * a chat removed (chat_removed); each to every device in the call. Returns the call's chats after it, one a line,
     * or null when the user is in no call.
     */
    public List<String> toCall(int userId, String alert, boolean refresh, String addChat, String removeChat) {
        for (CallSession session : sessions.values()) {
            if (session.hasReady(userId)) return session.staff(alert, refresh, addChat, removeChat);
        }
        return null;
    }

    /** A relay socket's ping, or a direct-stream message to hand to the stream's other end. */
    private Object relayed(Connection connection, Call call) throws Exception {
        Participant participant = (Participant) connection.attributes.get("participant");
        String streamId = call.headers.get("stream-id");
        if (participant == null || streamId == null) {
            if (call.method.equals("conn_pong")) return true;
            throw new Fault(301, "Invalid session");
        }
        String relayToken = participant.session.relayToken(participant, streamId);
        if (call.method.equals("conn_pong")) {
            return relayToken == null ? Boolean.FALSE : new Reply(true).header("relay", relayToken);
        }
        Object answer = participant.session.relay(participant, streamId, call);
        return new Reply(answer).header("relay", relayToken == null ? "" : relayToken);
    }

    @Override
    public void closed(Connection connection) {
        Participant participant = (Participant) connection.attributes.get("participant");
        if (participant == null) return;
        if (participant.connection != connection) {
            participant.relays.values().remove(connection);
            return;
        }
        timer.schedule(() -> {
            if (participant.connection == connection && !participant.left) participant.session.drop(participant);
        }, RECONNECT_GRACE_SECONDS, TimeUnit.SECONDS);
    }
}
