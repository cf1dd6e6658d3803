// Stand-in for the OpenTok Android SDK's Connection (com.opentok.android), written from the
// app's callers: one client's connection to a session.
package com.opentok.android;

public class Connection {
    private final String connectionId;

    Connection(String connectionId) {
        this.connectionId = connectionId;
    }

    public String getConnectionId() {
        return connectionId;
    }
}
