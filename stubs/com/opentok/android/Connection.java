/* Stand-in for OpenTok's Connection (see Session.java): one client's connection to a session. */
package com.opentok.android;

import java.util.Date;
import java.util.UUID;

public class Connection {
    private final String connectionId = UUID.randomUUID().toString();
    private final Date creationTime = new Date();

    public String getConnectionId() {
        return connectionId;
    }

    public Date getCreationTime() {
        return creationTime;
    }
}
