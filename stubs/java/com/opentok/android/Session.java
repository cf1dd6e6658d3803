// Stand-in for the OpenTok Android SDK's Session (com.opentok.android), written from the app's
// callers. No video platform is reachable here: sessions with the same session id inside this
// process see each other's connections and streams. Every callback is posted on the main Looper.
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Session {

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
        private final Context context;
        private final String apiKey;
        private final String sessionId;
        private String proxyUrl;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Builder setProxyUrl(String proxyUrl) {
            this.proxyUrl = proxyUrl;
            return this;
        }

        /**
         * The api key and proxy URL are dropped; the SDK uses them to reach the platform.
         */
        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    /** Connected sessions by session id: the in-process stand-in for the platform's routing. */
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    final Context context;
    private final String sessionId;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;
    private Connection connection;
    private final List<PublisherKit> publishers = new ArrayList<>();
    private final List<SubscriberKit> subscribers = new ArrayList<>();

    Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void connect(String token) {
        MAIN.post(() -> {
            if (connection != null) return;
            // Any non-empty token passes here; the platform also checks that the token was
            // generated for this session.
            if (sessionId == null || sessionId.isEmpty() || token == null || token.isEmpty()) {
                if (sessionListener != null)
                    sessionListener.onError(this, new OpentokError(OpentokError.ErrorCode.InvalidSessionId, "Invalid session id or token"));
                return;
            }
            connection = new Connection(UUID.randomUUID().toString());
            List<Session> room = room();
            room.add(this);
            if (sessionListener != null) sessionListener.onConnected(this);
            for (Session other : new ArrayList<>(room)) {
                if (other == this) continue;
                if (other.connectionListener != null) other.connectionListener.onConnectionCreated(other, connection);
                if (connectionListener != null) connectionListener.onConnectionCreated(this, other.connection);
                for (PublisherKit p : other.publishers)
                    if (p.stream != null && sessionListener != null) sessionListener.onStreamReceived(this, p.stream);
            }
        });
    }

    public void disconnect() {
        MAIN.post(() -> {
            if (connection == null) return;
            for (PublisherKit p : new ArrayList<>(publishers)) dropStream(p);
            subscribers.clear();
            List<Session> room = room();
            room.remove(this);
            for (Session other : new ArrayList<>(room))
                if (other.connectionListener != null) other.connectionListener.onConnectionDestroyed(other, connection);
            if (room.isEmpty()) ROOMS.remove(sessionId);
            if (sessionListener != null) sessionListener.onDisconnected(this);
            connection = null;
        });
    }

    public void publish(PublisherKit publisher) {
        MAIN.post(() -> {
            if (connection == null) {
                publisher.error(new OpentokError(OpentokError.ErrorCode.SessionDisconnected, "Session is not connected"));
                return;
            }
            if (publishers.contains(publisher)) return;
            publisher.stream = new Stream(UUID.randomUUID().toString(), connection, this, publisher);
            publishers.add(publisher);
            if (publisher.listener != null) publisher.listener.onStreamCreated(publisher, publisher.stream);
            for (Session other : new ArrayList<>(room()))
                if (other != this && other.sessionListener != null) other.sessionListener.onStreamReceived(other, publisher.stream);
        });
    }

    public void unpublish(PublisherKit publisher) {
        MAIN.post(() -> {
            if (publishers.contains(publisher)) dropStream(publisher);
        });
    }

    public void subscribe(SubscriberKit subscriber) {
        MAIN.post(() -> {
            Stream stream = subscriber.stream;
            boolean live = connection != null && stream != null && stream.session.connection != null
                    && stream.publisher.stream == stream;
            if (!live) {
                subscriber.error(new OpentokError(OpentokError.ErrorCode.SubscriberFailed, "Stream is not available"));
                return;
            }
            subscribers.add(subscriber);
            if (subscriber.listener != null) subscriber.listener.onConnected(subscriber);
        });
    }

    private void dropStream(PublisherKit publisher) {
        Stream stream = publisher.stream;
        publishers.remove(publisher);
        publisher.stream = null;
        if (publisher.listener != null) publisher.listener.onStreamDestroyed(publisher, stream);
        for (Session other : new ArrayList<>(room())) {
            if (other == this) continue;
            for (SubscriberKit s : new ArrayList<>(other.subscribers))
                if (s.stream == stream) {
                    other.subscribers.remove(s);
                    if (s.listener != null) s.listener.onDisconnected(s);
                }
            if (other.sessionListener != null) other.sessionListener.onStreamDropped(other, stream);
        }
    }

    private List<Session> room() {
        List<Session> room = ROOMS.get(sessionId);
        if (room == null) {
            room = new ArrayList<>();
            ROOMS.put(sessionId, room);
        }
        return room;
    }
}
