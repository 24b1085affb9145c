/*
 * Holds one registry of waiting rooms for the whole process, keyed by room name and reached
 * through getInstance.
 */
package com.norvanix.sfu.room;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The waiting rooms, by the name of their room.
 */
public class WaitingRooms {
    private static final WaitingRooms instance = new WaitingRooms();
    private final Map<String, WaitingRoom> rooms = new ConcurrentHashMap<>();

    public static WaitingRooms getInstance() {
        return instance;
    }

    public WaitingRoom create(Room room) {
        // computeIfAbsent makes creation atomic for each name, so a second call for the same name
        // returns the first waiting room, built from the first Room.
        return rooms.computeIfAbsent(room.getName(), name -> new WaitingRoom(room));
    }

    public WaitingRoom get(String name) {
        return name == null ? null : rooms.get(name);
    }

    public void remove(String name) {
        rooms.remove(name);
    }
}
