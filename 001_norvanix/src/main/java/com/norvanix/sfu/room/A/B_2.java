package com.norvanix.sfu.room.A;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The waiting rooms, by the name of their room.
 */
public class B_2 {
    private static final B_2 instance = new B_2();
    private final Map<String, C_2> rooms = new ConcurrentHashMap<>();

    public static B_2 A() {
        return instance;
    }

    public C_2 A(com.norvanix.sfu.room.A_2 room) {
        return rooms.computeIfAbsent(room.E(), name -> new C_2(room));
    }

    public C_2 B(String name) {
        return name == null ? null : rooms.get(name);
    }

    public void A(String name) {
        rooms.remove(name);
    }
}
