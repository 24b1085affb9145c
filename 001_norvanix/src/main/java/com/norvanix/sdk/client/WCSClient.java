/*
 * Holds per-connection server state: a fixed Connection, an RtmpClientConfig seeded from it, an
 * optional softphone and a replaceable IClient binding. The client field is volatile so that a
 * rebind made on one thread is seen by others. Each rebind copies the SIP login and visible name
 * from the connection again and pushes the connection status to the newly bound client. release
 * clears both bindings but keeps the connection and the config.
 */
package com.norvanix.sdk.client;

import com.norvanix.sdk.rtmp.RtmpClientConfig;
import com.norvanix.sdk.softphone.ISoftphone;
import com.norvanix.server.client.IClient;
import com.norvanix.server.commons.rmi.data.impl.Connection;

/**
 * The server side of a connected client: its connection, its SIP account and softphone (a client
 * here has one only when one is set), and the IClient it is bound to, which changes when the
 * client reconnects with its auth token.
 */
public class WCSClient {
    private volatile IClient client;
    private final Connection connection;
    private final RtmpClientConfig clientConfig = new RtmpClientConfig();
    private ISoftphone softphone;

    public WCSClient(IClient client, Connection connection) {
        this.client = client;
        this.connection = connection;
        // Keep-alive is copied once, here; WCSClients.remove later reads it from this config to
        // decide whether the auth token survives.
        clientConfig.setKeepAlive(connection.isKeepAlive());
    }

    public IClient getClient() { return client; }
    public Connection getConnection() { return connection; }
    public RtmpClientConfig getClientConfig() { return clientConfig; }

    public ISoftphone getSoftphone() { return softphone; }
    public void setSoftphone(ISoftphone softphone) { this.softphone = softphone; }

    /**
     * Binds the client and tells it the connection's status; null unbinds.
     */
    public void setClientAndSendNotification(IClient client) {
        this.client = client;
        clientConfig.setLogin(connection.getSipLogin());
        clientConfig.setVisibleName(connection.getSipVisibleName());
        if (client != null) {
            client.call("connectionStatus", connection.getStatus());
        }
    }

    /**
     * Unbinds the client and drops the softphone.
     */
    public void release() {
        client = null;
        softphone = null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{client=" + (client == null ? null : client.getClientId()) + ", " + connection + "}";
    }
}
