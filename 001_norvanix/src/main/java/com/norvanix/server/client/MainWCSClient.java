/*
 * Marks a WCSClient as a client's main connection and adds nothing to the base class.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;

/**
 * A client's main connection, which holds its softphone.
 */
public class MainWCSClient extends WCSClient {
    public MainWCSClient(IClient client, Connection connection) {
        super(client, connection);
    }
}
