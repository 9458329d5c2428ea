/*
 * Stand-in servers' wire (not the app's code): what a stand-in server does with its connections. handle answers
 * one request with a value (String, Integer, Long, Double, Boolean, Date, byte[], Map, array or List, null), a
 * Reply (value with payloads or headers) or a Fault, returned or thrown; any other exception becomes Fault 100.
 * It runs on the connection's worker threads, several at once.
 */
package standin.wire;

public interface Handler {
    Object handle(Connection connection, Call call) throws Exception;

    /** A device finished the handshake. */
    default void opened(Connection connection) {
    }

    /** The connection ended (the device hung up, the socket failed, or it was closed). */
    default void closed(Connection connection) {
    }
}
