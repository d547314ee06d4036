/*
 * Stand-in for the OpenTok Android SDK's Session and for OpenTok's server: sessions built with the same
 * session ID in one process meet in one in-memory room. The token is taken as the connection's data.
 * Listeners are called on the main looper, as the SDK does.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Session {
    private static final Map<String, List<Session>> ROOMS = new HashMap<>();

    private final String apiKey;
    private final String sessionId;
    private final Map<PublisherKit, Stream> published = new LinkedHashMap<>();
    private SessionListener listener;
    private Connection connection;

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError opentokError);
    }

    public static class Builder {
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(apiKey, sessionId);
        }
    }

    private Session(String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    private List<Session> room() {
        return ROOMS.computeIfAbsent(sessionId, id -> new ArrayList<>());
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        if (!apiKey.matches("\\d+")) {
            post(() -> listener.onError(this, new OpentokError("Invalid API key " + apiKey)));
            return;
        }
        connection = new Connection(token);
        final List<Stream> streams = new ArrayList<>();
        for (Session other : room()) {
            streams.addAll(other.published.values());
        }
        room().add(this);
        post(() -> {
            listener.onConnected(this);
            for (Stream stream : streams) {
                listener.onStreamReceived(this, stream);
            }
        });
    }

    public void publish(final PublisherKit publisher) {
        final Stream stream = new Stream(connection);
        published.put(publisher, stream);
        post(() -> publisher.publisherListener.onStreamCreated(publisher, stream));
        for (final Session other : room()) {
            if (other != this) {
                post(() -> other.listener.onStreamReceived(other, stream));
            }
        }
    }

    public void unpublish(final PublisherKit publisher) {
        final Stream stream = published.remove(publisher);
        if (stream == null) {
            return;
        }
        post(() -> publisher.publisherListener.onStreamDestroyed(publisher, stream));
        for (final Session other : room()) {
            if (other != this) {
                post(() -> other.listener.onStreamDropped(other, stream));
            }
        }
    }

    public void subscribe(final SubscriberKit subscriber) {
        // This stub fires onVideoDataReceived at once and only once, while the SDK fires it when
        // the stream's video data arrives.
        post(() -> subscriber.videoListener.onVideoDataReceived(subscriber));
    }

    /** The stand-in sends no media, so there is nothing to stop. */
    public void unsubscribe(SubscriberKit subscriber) {
    }

    public void disconnect() {
        for (PublisherKit publisher : new ArrayList<>(published.keySet())) {
            unpublish(publisher);
        }
        room().remove(this);
        post(() -> listener.onDisconnected(this));
    }

    /** Pausing and resuming touch only media, which the stand-in does not have. */
    public void onPause() {
    }

    public void onResume() {
    }
}
