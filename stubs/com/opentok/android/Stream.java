/* Stand-in for OpenTok's Stream (see Session.java): what one publisher sends into a session. */
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Stream {
    private final String streamId = UUID.randomUUID().toString();
    private final String name;
    private final Connection connection;
    private final Date creationTime = new Date();
    final PublisherKit publisher;

    Stream(String name, Connection connection, PublisherKit publisher) {
        this.name = name;
        this.connection = connection;
        this.publisher = publisher;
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
