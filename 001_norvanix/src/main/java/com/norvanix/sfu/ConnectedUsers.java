/*
 * Maps each user id to the single client connected under it, as a singleton shared across threads.
 * A second add for the same id replaces the earlier client. remove drops the entry by id,
 * whichever client it held.
 */
package com.norvanix.sfu;

import com.norvanix.sfu.aaa.model.User;
import com.norvanix.server.client.IWSClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connected users and their clients, by user id.
 */
public class ConnectedUsers {
    private static final ConnectedUsers instance = new ConnectedUsers();
    private final Map<String, IWSClient> clients = new ConcurrentHashMap<>();

    public static ConnectedUsers getInstance() {
        return instance;
    }

    public void add(IWSClient client, User user) {
        clients.put(user.getId(), client);
    }

    public void remove(String userId) {
        clients.remove(userId);
    }

    /** the ids of the connected users */
    public List<String> getUserIds() {
        // Returns a copy, so callers can iterate over it while users come and go.
        return new ArrayList<>(clients.keySet());
    }

    /** the client of a connected user, null for another */
    public IWSClient getClient(String userId) {
        return userId == null ? null : clients.get(userId);
    }
}
