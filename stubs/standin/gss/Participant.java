/*
 * Stand-in call-session server (not the app's code): one device in a call session, from its authenticate on:
 * its participant id and token, who it is, and the connections it talks on (the main one, and one relay socket per
 * direct stream it joined).
 */
package standin.gss;

import standin.wire.Connection;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class Participant {
    /** "<user id>:<a part of its own>", as the app reads a chat sender's (user) id out of it */
    final String id;
    final String token = UUID.randomUUID().toString();
    final String ticket;
    final int userId;
    final String deviceId;
    final CallSession session;
    final Map<String, Connection> relays = new ConcurrentHashMap<>();
    volatile Connection connection;
    String name = "";
    String avatar = "";
    String title = "";
    String location = "";
    /** join seen: in the session's participants (or waiting in reception). */
    boolean joined;
    /** waiting in the reception for the host to admit it */
    boolean waiting;
    String requestId = "";
    /** session_ready sent: it receives the session's changes */
    boolean ready;
    boolean left;

    Participant(String ticket, int userId, String deviceId, CallSession session, Connection connection) {
        this.ticket = ticket;
        this.userId = userId;
        this.id = userId + ":" + UUID.randomUUID().toString().substring(0, 8);
        this.deviceId = deviceId;
        this.session = session;
        this.connection = connection;
    }

    String userIdText() {
        return String.valueOf(userId);
    }
}
