/* Stand-in for OpenTok's Connection (see Session.java): one client's connection to a session. */
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Connection {
    private final String connectionId;
    private final Date creationTime;

    Connection() {
        this(UUID.randomUUID().toString(), System.currentTimeMillis());
    }

    /** Another process's connection, reported by the media relay. */
    Connection(String connectionId, long creationTime) {
        this.connectionId = connectionId;
        this.creationTime = new Date(creationTime);
    }

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
