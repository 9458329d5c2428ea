/* Stand-in for the OpenTok Android SDK (com.opentok.android), which no registry here serves in a loadable form.
 * No media service: sessions with the same id in this process form one room and see each other's
 * connections and streams; frames from a publisher's capturer reach its renderer and its subscribers. */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    final List<PublisherKit> publishers = new ArrayList<>();
    final List<SubscriberKit> subscribers = new ArrayList<>();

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

    public void connect(String token) {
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

    public void disconnect() {
        post(() -> {
            if (connection == null) return;
            for (PublisherKit publisher : new ArrayList<>(publishers)) removePublisher(publisher);
            for (SubscriberKit subscriber : new ArrayList<>(subscribers)) unsubscribeNow(subscriber);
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
            if (connection == null || subscribers.contains(subscriber) || !source.sinks.add(subscriber)) return;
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
        subscriber.getStream().publisher.sinks.remove(subscriber);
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
