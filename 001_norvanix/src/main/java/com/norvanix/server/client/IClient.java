/*
 * Abstracts a connected client across transports: its id, its app key and URL, its REST backend
 * settings, and ways to send it a message or disconnect it.
 */
package com.norvanix.server.client;

import com.norvanix.server.commons.rmi.data.impl.RestClientConfig;

/**
 * A connected client.
 */
public interface IClient {
    String getClientId();

    String getAppKey();

    /**
     * The URL the client connected to.
     */
    String getInternalUrl();

    RestClientConfig getRestClientConfig();

    /**
     * Sends the client {"message":method,"data":[object]}.
     */
    void call(String method, Object object);

    /**
     * The code is a WebSocket-style close code; the callers shown pass 1000.
     */
    void disconnect(int code, String reason);
}
