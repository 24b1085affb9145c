package com.norvanix.sfu.aaa;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.aaa.A.B_2;
import com.norvanix.sfu.aaa.A.C_2;
import com.norvanix.sfu.aaa.data.IAAADataProvider;
import com.norvanix.sfu.aaa.data.InMemoryDataProvider;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;
import com.norvanix.sfu.room.event.data.SFUUser;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Authentication and authorization over the users file conf/users.yml.
 */
public class A_2 {
    public static final String USERS_FILE = "conf/users.yml";
    private static A_2 instance;

    private final IAAADataProvider provider;

    A_2(IAAADataProvider provider) {
        this.provider = provider;
    }

    public static synchronized A_2 B() {
        if (instance == null) {
            instance = new A_2(InMemoryDataProvider.fromFile(Paths.get(Config.getFullPath(USERS_FILE))));
        }
        return instance;
    }

    /**
     * Authenticates a user of the file by id and password. Without a username the client joins
     * anonymously under a fresh random id, keeping its nickname, with the anonymous permissions.
     */
    public User A(String username, String nickname, String password) throws C_2 {
        if (username == null) {
            String id = UUID.randomUUID().toString();
            return new User(id, nickname != null ? nickname : id, null, provider.getAnonymousPermissions());
        }
        User user = provider.getUser(username);
        if (user == null || user.getPassword() == null || !user.getPassword().equals(password)) {
            throw new C_2("Authentication failed for " + username);
        }
        return user;
    }

    /**
     * Throws when the user may not perform the operation; ROOT allows every operation.
     */
    public void A(User user, OperationType operation) throws B_2 {
        List<OperationType> permissions = null;
        if (user != null) {
            permissions = provider.getUser(user.getId()) == user ? provider.getPermissions(user.getId()) : user.getPermissions();
        }
        if (permissions == null || !(permissions.contains(operation) || permissions.contains(OperationType.ROOT))) {
            throw new B_2("Operation " + operation + " is not permitted");
        }
    }

    /**
     * Ids of the users of the file.
     */
    public List<String> A() {
        List<String> ids = new ArrayList<>();
        for (User user : provider.getUserList()) {
            ids.add(user.getId());
        }
        return ids;
    }

    public SFUUser A(String id) {
        User user = provider.getUser(id);
        return user == null ? null : new SFUUser(user.getId(), user.getNickName());
    }
}
