package com.norvanix.sfu.aaa;

import com.norvanix.sfu.aaa.data.InMemoryDataProvider;
import com.norvanix.sfu.aaa.exception.AuthenticationException;
import com.norvanix.sfu.aaa.exception.OperationNotPermittedException;
import com.norvanix.sfu.aaa.exception.UserAlreadyExistsException;
import com.norvanix.sfu.aaa.exception.UserNotFoundException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class AAATest {

    @Test
    void usersFileIsLoadedWithPermissions(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("users.yml");
        Files.writeString(file, "users:\n  u1: {id: u1, nickname: One, password: p, permissions: [ROOM_JOIN, USER_LIST]}\n"
                + "  u2: {id: u2, nickname: Two, password: q, extra: ignored}\n");
        InMemoryDataProvider provider = InMemoryDataProvider.fromFile(file);
        assertEquals(2, provider.getUserList().size());
        assertEquals("One", provider.getUser("u1").getNickName());
        assertEquals(2, provider.getPermissions("u1").size());
        assertThrows(UserAlreadyExistsException.class, () -> provider.addUser(new User("u1", "x", "y", null)));
        assertThrows(UserNotFoundException.class, () -> provider.addPermission("nobody", OperationType.ROOT));

        AAA aaa = new AAA(provider);
        assertThrows(OperationNotPermittedException.class, () -> aaa.authorize(provider.getUser("u1"), OperationType.ROOM_CREATE));
        provider.addPermission("u1", OperationType.ROOM_CREATE);
        aaa.authorize(provider.getUser("u1"), OperationType.ROOM_CREATE);
        provider.removePermission("u1", OperationType.ROOM_CREATE);
        assertThrows(OperationNotPermittedException.class, () -> aaa.authorize(provider.getUser("u1"), OperationType.ROOM_CREATE));

        assertTrue(InMemoryDataProvider.fromFile(dir.resolve("missing.yml")).getUserList().isEmpty());
    }

    @Test
    void authenticatesAgainstTheShippedUsersFile() throws Exception {
        AAA aaa = AAA.getInstance();
        User alice = aaa.authenticate("alice", null, "alice-pass");
        assertEquals("Alice", alice.getNickName());
        assertThrows(AuthenticationException.class, () -> aaa.authenticate("alice", null, "wrong"));
        assertThrows(AuthenticationException.class, () -> aaa.authenticate("nobody", null, "alice-pass"));
        assertTrue(aaa.getUserIds().containsAll(java.util.List.of("alice", "bob", "carol")));
        assertEquals("Bob", aaa.getUser("bob").getNickname());
        assertNull(aaa.getUser("nobody"));
    }

    @Test
    void permissionsAreChecked() throws Exception {
        AAA aaa = AAA.getInstance();
        User carol = aaa.authenticate("carol", null, "carol-pass");
        aaa.authorize(carol, OperationType.ROOM_JOIN);
        assertThrows(OperationNotPermittedException.class, () -> aaa.authorize(carol, OperationType.ROOM_CREATE));
        aaa.authorize(aaa.authenticate("alice", null, "alice-pass"), OperationType.ROOM_DESTROY);
        assertThrows(OperationNotPermittedException.class, () -> aaa.authorize(null, OperationType.ROOM_JOIN));

        User guest = aaa.authenticate(null, "alice", null);
        assertEquals("alice", guest.getNickName());
        assertNotEquals("alice", guest.getId());
        assertNotEquals(guest.getId(), aaa.authenticate(null, "alice", null).getId());
        aaa.authorize(guest, OperationType.SEND_MESSAGE);
        assertThrows(OperationNotPermittedException.class, () -> aaa.authorize(guest, OperationType.ROOM_CREATE));
    }
}
