/* Stand-in for the OpenTok Android SDK (com.opentok.android), which no registry here serves in a loadable form.
 * No media service: sessions with the same id in this process form one room and see each other's
 * connections and streams; frames from a publisher's capturer reach its renderer and its subscribers.
 * When the System property `opentok.relay` names the stand-ins' media relay (host:port), sessions instead meet
 * there, across processes (Relay.java): the other processes' connections and streams are reported as here, and
 * subscribing to their streams brings their frames. */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike OpenTok, which joins sessions through its cloud service, sessions here with the same id
 * share a room in the static ROOMS map, or meet at the media relay when one is set. Every change
 * and callback runs as a task posted to the main looper.
 */
public class Session {
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    final List<PublisherKit> publishers = new ArrayList<>();
    final List<SubscriberKit> subscribers = new ArrayList<>();
    private volatile Relay relay;
    private final Map<String, Connection> remoteConnections = new HashMap<>();
    private final Map<String, Stream> remoteStreams = new HashMap<>();
    private final Map<String, List<SubscriberKit>> remoteSubscribers = new ConcurrentHashMap<>();

    Session(String sessionId) {
        this.sessionId = sessionId;
    }

    /** Runs every session change and callback on the main thread, in call order. */
    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    private List<Session> room() {
        List<Session> room = ROOMS.get(sessionId);
        if (room == null) {
            room = new ArrayList<>();
            ROOMS.put(sessionId, room);
        }
        return room;
    }

    private List<Session> peers() {
        List<Session> peers = new ArrayList<>(room());
        peers.remove(this);
        return peers;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        connectionListener = listener;
    }

    /**
     * The token is ignored in this stub, while OpenTok authenticates the connection with it.
     */
    public void connect(String token) {
        String address = Relay.address();
        if (address != null) {
            connectToRelay(address);
            return;
        }
        post(() -> {
            if (connection != null) return;
            connection = new Connection();
            room().add(this);
            if (sessionListener != null) sessionListener.onConnected(this);
            for (Session peer : peers()) {
                if (connectionListener != null) connectionListener.onConnectionCreated(this, peer.connection);
                if (peer.connectionListener != null) peer.connectionListener.onConnectionCreated(peer, connection);
                for (PublisherKit publisher : peer.publishers) {
                    if (sessionListener != null) sessionListener.onStreamReceived(this, publisher.stream);
                }
            }
        });
    }

    private void connectToRelay(String address) {
        Connection own = new Connection();
        Thread reader = new Thread(() -> {
            Relay link;
            try {
                link = new Relay(address, sessionId, own);
            } catch (IOException e) {
                post(() -> {
                    if (sessionListener != null) sessionListener.onError(this, new OpentokError(
                            OpentokError.Domain.SessionErrorDomain, OpentokError.ErrorCode.ConnectionTimedOut,
                            "media relay " + address + ": " + e.getMessage()));
                });
                return;
            }
            post(() -> {
                if (connection != null) {
                    link.close();
                    return;
                }
                relay = link;
                connection = own;
                if (sessionListener != null) sessionListener.onConnected(this);
            });
            link.read(this);
        }, "opentok-relay");
        reader.setDaemon(true);
        reader.start();
    }

    void remoteConnectionCreated(Connection remote) {
        post(() -> {
            if (relay == null) return;
            remoteConnections.put(remote.getConnectionId(), remote);
            if (connectionListener != null) connectionListener.onConnectionCreated(this, remote);
        });
    }

    void remoteConnectionDestroyed(String connectionId) {
        post(() -> {
            Connection remote = remoteConnections.remove(connectionId);
            if (relay != null && remote != null && connectionListener != null) {
                connectionListener.onConnectionDestroyed(this, remote);
            }
        });
    }

    void remoteStreamCreated(String connectionId, String streamId, String name, long time) {
        post(() -> {
            Connection remote = remoteConnections.get(connectionId);
            if (relay == null || remote == null || remoteStreams.containsKey(streamId)) return;
            Stream stream = new Stream(streamId, name, remote, time);
            remoteStreams.put(streamId, stream);
            if (sessionListener != null) sessionListener.onStreamReceived(this, stream);
        });
    }

    void remoteStreamDestroyed(String streamId) {
        post(() -> {
            Stream stream = remoteStreams.remove(streamId);
            if (stream == null) return;
            remoteSubscribers.remove(streamId);
            if (relay != null && sessionListener != null) sessionListener.onStreamDropped(this, stream);
        });
    }

    /** Called on the relay's reader thread with each frame of a stream this session subscribed to. */
    void remoteFrame(String streamId, BaseVideoRenderer.Frame frame) {
        List<SubscriberKit> sinks = remoteSubscribers.get(streamId);
        if (sinks == null) return;
        for (SubscriberKit subscriber : sinks) subscriber.onFrame(frame);
    }

    /** The link ended: by disconnect (error null), or by the relay going away, which ends the session. */
    void relayClosed(IOException error) {
        if (error != null) post(this::disconnect);
    }

    public void disconnect() {
        post(() -> {
            if (connection == null) return;
            for (PublisherKit publisher : new ArrayList<>(publishers)) removePublisher(publisher);
            for (SubscriberKit subscriber : new ArrayList<>(subscribers)) unsubscribeNow(subscriber);
            if (relay != null) {
                relay.close();
                relay = null;
                remoteConnections.clear();
                remoteStreams.clear();
                remoteSubscribers.clear();
            }
            room().remove(this);
            for (Session peer : room()) {
                if (peer.connectionListener != null) peer.connectionListener.onConnectionDestroyed(peer, connection);
            }
            connection = null;
            if (sessionListener != null) sessionListener.onDisconnected(this);
        });
    }

    public void publish(PublisherKit publisher) {
        post(() -> {
            if (connection == null || publisher.stream != null) return;
            publisher.stream = new Stream(publisher.name, connection, publisher);
            publishers.add(publisher);
            if (relay != null) relay.streamCreated(publisher.stream);
            publisher.relay = relay;
            publisher.startCapture();
            if (publisher.listener != null) publisher.listener.onStreamCreated(publisher, publisher.stream);
            for (Session peer : peers()) {
                if (peer.sessionListener != null) peer.sessionListener.onStreamReceived(peer, publisher.stream);
            }
        });
    }

    public void unpublish(PublisherKit publisher) {
        post(() -> removePublisher(publisher));
    }

    private void removePublisher(PublisherKit publisher) {
        if (!publishers.remove(publisher)) return;
        Stream stream = publisher.stream;
        publisher.stopCapture();
        publisher.relay = null;
        if (relay != null) relay.streamDestroyed(stream);
        publisher.stream = null;
        publisher.sinks.clear();
        if (publisher.listener != null) publisher.listener.onStreamDestroyed(publisher, stream);
        for (Session peer : peers()) {
            if (peer.sessionListener != null) peer.sessionListener.onStreamDropped(peer, stream);
        }
    }

    public void subscribe(SubscriberKit subscriber) {
        post(() -> {
            PublisherKit source = subscriber.getStream().publisher;
            if (connection == null || subscribers.contains(subscriber)) return;
            if (source == null) {
                String streamId = subscriber.getStream().getStreamId();
                if (relay == null || !remoteStreams.containsKey(streamId)) return;
                List<SubscriberKit> sinks = remoteSubscribers.computeIfAbsent(streamId,
                        id -> new CopyOnWriteArrayList<>());
                sinks.add(subscriber);
                if (sinks.size() == 1) relay.subscribe(streamId, true);
            } else if (!source.sinks.add(subscriber)) {
                return;
            }
            subscribers.add(subscriber);
            subscriber.session = this;
            if (subscriber.subscriberListener != null) subscriber.subscriberListener.onConnected(subscriber);
        });
    }

    public void unsubscribe(SubscriberKit subscriber) {
        post(() -> unsubscribeNow(subscriber));
    }

    private void unsubscribeNow(SubscriberKit subscriber) {
        if (!subscribers.remove(subscriber)) return;
        Stream stream = subscriber.getStream();
        if (stream.publisher != null) {
            stream.publisher.sinks.remove(subscriber);
        } else {
            List<SubscriberKit> sinks = remoteSubscribers.get(stream.getStreamId());
            if (sinks != null && sinks.remove(subscriber) && sinks.isEmpty()) {
                remoteSubscribers.remove(stream.getStreamId());
                if (relay != null) relay.subscribe(stream.getStreamId(), false);
            }
        }
        subscriber.session = null;
        if (subscriber.subscriberListener != null) subscriber.subscriberListener.onDisconnected(subscriber);
    }

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final String sessionId;

        /**
         * The context and API key are ignored in this stub, while OpenTok uses the key with the
         * token to join the session on its service.
         */
        public Builder(Context context, String apiKey, String sessionId) {
            this.sessionId = sessionId;
        }

        /** Kept for the callers; there is no network path to restrict. */
        public Builder setIpWhitelist(boolean enable) {
            return this;
        }

        public Session build() {
            return new Session(sessionId);
        }
    }
}
