/*
 * A WCSClient for a media-only connection that can close itself: close disconnects the bound
 * client, if there is one, with code 1000 and then clears its bindings through release.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;

/**
 * A client's additional connection that carries only media.
 */
public class MediaWCSClient extends WCSClient {
    public MediaWCSClient(IClient client, Connection connection) {
        super(client, connection);
    }

    public void close() {
        if (getClient() != null) {
            getClient().disconnect(1000, "closed");
        }
        release();
    }
}
