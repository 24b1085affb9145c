package com.norvanix.server.client;

import com.norvanix.server.commons.rmi.data.impl.Connection;

/**
 * A client over WebSocket.
 */
public interface IWSClient extends IClient {
    /**
     * Puts this client's session id and app key into the connection that the REST backend gets.
     */
    void injectRestContext(Connection connection);
}
