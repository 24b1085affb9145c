package com.norvanix.sfu.aaa;

import com.norvanix.sfu.aaa.A.B_2;
import com.norvanix.sfu.aaa.A.C_2;
import com.norvanix.sfu.aaa.A.D_2;
import com.norvanix.sfu.aaa.data.InMemoryDataProvider;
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
        assertThrows(D_2.class, () -> provider.addUser(new User("u1", "x", "y", null)));
        assertThrows(com.norvanix.sfu.aaa.A.A_2.class, () -> provider.addPermission("nobody", OperationType.ROOT));

        A_2 aaa = new A_2(provider);
        assertThrows(B_2.class, () -> aaa.A(provider.getUser("u1"), OperationType.ROOM_CREATE));
        provider.addPermission("u1", OperationType.ROOM_CREATE);
        aaa.A(provider.getUser("u1"), OperationType.ROOM_CREATE);
        provider.removePermission("u1", OperationType.ROOM_CREATE);
        assertThrows(B_2.class, () -> aaa.A(provider.getUser("u1"), OperationType.ROOM_CREATE));

        assertTrue(InMemoryDataProvider.fromFile(dir.resolve("missing.yml")).getUserList().isEmpty());
    }

    @Test
    void authenticatesAgainstTheShippedUsersFile() throws Exception {
        A_2 aaa = A_2.B();
        User alice = aaa.A("alice", null, "alice-pass");
        assertEquals("Alice", alice.getNickName());
        assertThrows(C_2.class, () -> aaa.A("alice", null, "wrong"));
        assertThrows(C_2.class, () -> aaa.A("nobody", null, "alice-pass"));
        assertTrue(aaa.A().containsAll(java.util.List.of("alice", "bob", "carol")));
        assertEquals("Bob", aaa.A("bob").getNickname());
        assertNull(aaa.A("nobody"));
    }

    @Test
    void permissionsAreChecked() throws Exception {
        A_2 aaa = A_2.B();
        User carol = aaa.A("carol", null, "carol-pass");
        aaa.A(carol, OperationType.ROOM_JOIN);
        assertThrows(B_2.class, () -> aaa.A(carol, OperationType.ROOM_CREATE));
        aaa.A(aaa.A("alice", null, "alice-pass"), OperationType.ROOM_DESTROY);
        assertThrows(B_2.class, () -> aaa.A(null, OperationType.ROOM_JOIN));

        User guest = aaa.A(null, "alice", null);
        assertEquals("alice", guest.getNickName());
        assertNotEquals("alice", guest.getId());
        assertNotEquals(guest.getId(), aaa.A(null, "alice", null).getId());
        aaa.A(guest, OperationType.SEND_MESSAGE);
        assertThrows(B_2.class, () -> aaa.A(guest, OperationType.ROOM_CREATE));
    }
}
