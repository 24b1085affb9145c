/*
 * Builds the WCSClient for a connecting client and registers it with WCSClients under both the
 * client id and the auth token. A WebSocket client has its REST config set from the connection
 * before the MainWCSClient is built around it; other client types are passed through unchanged.
 */
package com.norvanix.sfu.handler;

import com.norvanix.sdk.client.WCSClient;
import com.norvanix.server.client.IClient;
import com.norvanix.server.client.MainWCSClient;
import com.norvanix.server.client.WCSClients;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.ws.client.WSClient;

public class Util {
    /**
     * Makes the client's WCSClient and keeps it under the client's id and auth token; a WebSocket
     * client keeps the REST config of its connect arguments.
     */
    public static WCSClient createNewWCSClient(IClient client, Connection params, String authToken) {
        if (client instanceof WSClient) {
            ((WSClient) client).setRestClientConfig(params.getRestClientConfig());
        }
        WCSClient wcsClient = new MainWCSClient(client, params);
        WCSClients.getInstance().add(client.getClientId(), authToken, wcsClient);
        return wcsClient;
    }
}
