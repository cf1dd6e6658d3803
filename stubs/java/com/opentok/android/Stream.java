// Stand-in for the OpenTok Android SDK's Stream (com.opentok.android), written from the app's
// callers: a published stream inside this process, which subscribers attach to.
package com.opentok.android;

public class Stream {
    final String streamId;
    final Connection connection;
    final Session session;
    final PublisherKit publisher;

    Stream(String streamId, Connection connection, Session session, PublisherKit publisher) {
        this.streamId = streamId;
        this.connection = connection;
        this.session = session;
        this.publisher = publisher;
    }
}
