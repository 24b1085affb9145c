/*
 * Authenticates users against a data provider that is loaded lazily from the users file, or
 * creates an anonymous user when no username is given. It checks each operation against the user's
 * permission list. getInstance builds the singleton on its first call under a lock, so the file is
 * read once. The package-private constructor accepts any provider. getUserIds and getUser expose
 * only users the provider holds, never anonymous ones.
 */
package com.norvanix.sfu.aaa;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.aaa.exception.AuthenticationException;
import com.norvanix.sfu.aaa.exception.OperationNotPermittedException;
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
public class AAA {
    /**
     * A relative path, resolved through Config.getFullPath when the instance is first built.
     */
    public static final String USERS_FILE = "conf/users.yml";
    private static AAA instance;

    private final IAAADataProvider provider;

    AAA(IAAADataProvider provider) {
        this.provider = provider;
    }

    public static synchronized AAA getInstance() {
        if (instance == null) {
            instance = new AAA(InMemoryDataProvider.fromFile(Paths.get(Config.getFullPath(USERS_FILE))));
        }
        return instance;
    }

    /**
     * Authenticates a user of the file by id and password. Without a username the client joins
     * anonymously under a fresh random id, keeping its nickname, with the anonymous permissions.
     */
    public User authenticate(String username, String nickname, String password) throws AuthenticationException {
        if (username == null) {
            String id = UUID.randomUUID().toString();
            // With a null nickname the random id doubles as the nickname. The password stays null.
            return new User(id, nickname != null ? nickname : id, null, provider.getAnonymousPermissions());
        }
        User user = provider.getUser(username);
        // A missing user, a user without a password and a wrong password all fail the same way,
        // with the same message.
        if (user == null || user.getPassword() == null || !user.getPassword().equals(password)) {
            throw new AuthenticationException("Authentication failed for " + username);
        }
        return user;
    }

    /**
     * Throws when the user may not perform the operation; ROOT allows every operation.
     */
    public void authorize(User user, OperationType operation) throws OperationNotPermittedException {
        List<OperationType> permissions = null;
        if (user != null) {
            // If the user is the very object the provider holds for that id, its permissions are
            // read from the provider. Any other user object, such as an anonymous one, is judged
            // by its own list.
            permissions = provider.getUser(user.getId()) == user ? provider.getPermissions(user.getId()) : user.getPermissions();
        }
        // A null user or a null list denies everything. A list holding only ROOT passes any
        // operation, and an empty list passes none.
        if (permissions == null || !(permissions.contains(operation) || permissions.contains(OperationType.ROOT))) {
            throw new OperationNotPermittedException("Operation " + operation + " is not permitted");
        }
    }

    /**
     * Ids of the users of the file.
     */
    public List<String> getUserIds() {
        List<String> ids = new ArrayList<>();
        for (User user : provider.getUserList()) {
            ids.add(user.getId());
        }
        return ids;
    }

    public SFUUser getUser(String id) {
        User user = provider.getUser(id);
        // Only the id and nickname are copied into the SFUUser; an unknown id gives null.
        return user == null ? null : new SFUUser(user.getId(), user.getNickName());
    }
}
