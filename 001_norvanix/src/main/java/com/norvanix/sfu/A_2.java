package com.norvanix.sfu;

import com.norvanix.sfu.D.C_2;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rooms by name.
 */
public class A_2 {
    private static final A_2 instance = new A_2();
    private final Map<String, com.norvanix.sfu.room.A_2> rooms = new ConcurrentHashMap<>();

    public static A_2 B() {
        return instance;
    }

    /** the room of this name, or null */
    public com.norvanix.sfu.room.A_2 B(String name) {
        return name == null ? null : rooms.get(name);
    }

    /** creates the room, or gives the one of that name */
    public com.norvanix.sfu.room.A_2 B(String name, String pin) {
        return rooms.computeIfAbsent(name, n -> new com.norvanix.sfu.room.A_2(n, pin));
    }

    /**
     * Takes the session into the room; a room with a pin takes only that pin.
     */
    public com.norvanix.sfu.room.A_2 A(C_2 session, String name, String pin) throws Exception {
        com.norvanix.sfu.room.A_2 room = B(name);
        if (room == null) {
            throw new IllegalStateException("Room does not exist");
        }
        if (room.getPin() != null && !room.getPin().isEmpty() && !room.getPin().equals(pin)) {
            throw new IllegalStateException("Wrong pin");
        }
        room.join(session);
        return room;
    }

    /**
     * Destroys the room and its waiting room; its participants' media sessions close.
     */
    public void A(String name) {
        com.norvanix.sfu.room.A_2 room = rooms.remove(name);
        com.norvanix.sfu.room.A.B_2.A().A(name);
        if (room != null) {
            room.destroy();
        }
    }
}
