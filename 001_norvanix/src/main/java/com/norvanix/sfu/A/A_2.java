package com.norvanix.sfu.A;

import com.norvanix.sfu.aaa.model.User;
import com.norvanix.server.client.IWSClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The connected users and their clients, by user id.
 */
public class A_2 {
    private static final A_2 instance = new A_2();
    private final Map<String, IWSClient> clients = new ConcurrentHashMap<>();

    public static A_2 A() {
        return instance;
    }

    public void A(IWSClient client, User user) {
        clients.put(user.getId(), client);
    }

    public void A(String userId) {
        clients.remove(userId);
    }

    /** the ids of the connected users */
    public List<String> B() {
        return new ArrayList<>(clients.keySet());
    }

    /** the client of a connected user, null for another */
    public IWSClient C(String userId) {
        return userId == null ? null : clients.get(userId);
    }
}
