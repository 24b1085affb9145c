/*
 * Holds the server's rooms by name in a concurrent map. joinRoom never creates a room, so
 * createRoom must run first. joinRoom checks the pin and then hands the session to Room.join.
 * destroyRoom removes the room and its waiting room together, then tells the participants and
 * closes them.
 */
package com.norvanix.sfu;

import com.norvanix.sfu.peer.ParticipantSession;
import com.norvanix.sfu.room.Room;
import com.norvanix.sfu.room.WaitingRooms;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The rooms by name.
 */
public class RoomManager {
    private static final RoomManager instance = new RoomManager();
    private final Map<String, Room> rooms = new ConcurrentHashMap<>();

    public static RoomManager getInstance() {
        return instance;
    }

    /** the room of this name, or null */
    public Room getRoom(String name) {
        return name == null ? null : rooms.get(name);
    }

    /** creates the room, or gives the one of that name */
    public Room createRoom(String name, String pin) {
        // computeIfAbsent makes creation atomic: two concurrent creates for one name get the same
        // room, and a later create's pin is ignored.
        return rooms.computeIfAbsent(name, n -> new Room(n, pin));
    }

    /**
     * Takes the session into the room; a room with a pin takes only that pin.
     */
    public Room joinRoom(ParticipantSession session, String name, String pin) throws Exception {
        Room room = getRoom(name);
        if (room == null) {
            throw new IllegalStateException("Room does not exist");
        }
        // A null or empty room pin admits any given pin, including null. Otherwise the pins must
        // match exactly, so a room pin "1234" rejects "1234 ".
        if (room.getPin() != null && !room.getPin().isEmpty() && !room.getPin().equals(pin)) {
            throw new IllegalStateException("Wrong pin");
        }
        room.join(session);
        return room;
    }

    /**
     * Destroys the room and its waiting room; its participants' media sessions close.
     */
    public void destroyRoom(String name) {
        // The room is taken out of the map first, so joinRoom no longer finds it while its
        // participants are being closed.
        Room room = rooms.remove(name);
        WaitingRooms.getInstance().remove(name);
        if (room != null) {
            room.destroy();
        }
    }
}
