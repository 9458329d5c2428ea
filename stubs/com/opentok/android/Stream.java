/* Stand-in for OpenTok's Stream (see Session.java): what one publisher sends into a session (in this process or,
 * through the media relay, in another). */
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Stream {
    private final String streamId;
    private final String name;
    private final Connection connection;
    private final Date creationTime;
    final PublisherKit publisher;

    Stream(String name, Connection connection, PublisherKit publisher) {
        this.streamId = UUID.randomUUID().toString();
        this.name = name;
        this.connection = connection;
        this.creationTime = new Date();
        this.publisher = publisher;
    }

    /** Another process's stream, reported by the media relay (publisher null). */
    Stream(String streamId, String name, Connection connection, long creationTime) {
        this.streamId = streamId;
        this.name = name;
        this.connection = connection;
        this.creationTime = new Date(creationTime);
        this.publisher = null;
    }

    public String getStreamId() {
        return streamId;
    }

    public String getName() {
        return name;
    }

    public Connection getConnection() {
        return connection;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
