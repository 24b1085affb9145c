/*
 * Process-wide registry made of two concurrent maps, one from client id to WCSClient and one from
 * auth token to client id. add fills both maps. remove always drops the client entry but keeps the
 * token mapping when the client's config has keep-alive set, so getClientIdByToken can still
 * resolve a reconnect.
 */
package com.norvanix.server.client;

import com.norvanix.sdk.client.WCSClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connected clients by client id, and the client id of each auth token, so that a client that
 * reconnects with its token gets its WCSClient back.
 */
public class WCSClients {
    private static final WCSClients instance = new WCSClients();

    private final Map<String, WCSClient> clients = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public static WCSClients getInstance() {
        return instance;
    }

    public void add(String clientId, String authToken, WCSClient client) {
        clients.put(clientId, client);
        // A token already used for another client id is overwritten to point to this one, and the
        // other client's entry is left untouched.
        tokens.put(authToken, clientId);
    }

    public String getClientIdByToken(String authToken) {
        return tokens.get(authToken);
    }

    public WCSClient findByClientId(String clientId) {
        return clients.get(clientId);
    }

    /**
     * Takes the client out; its token goes too unless the client keeps its connection alive.
     */
    public WCSClient remove(String clientId) {
        WCSClient client = clients.remove(clientId);
        if (client != null && !client.getClientConfig().isKeepAlive()) {
            // Collection.remove on the values view drops a single mapping whose value equals this
            // id.
            tokens.values().remove(clientId);
        }
        return client;
    }

    @Override
    public String toString() {
        return "WCSClients" + clients.keySet();
    }
}
