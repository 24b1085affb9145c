/*
 * Base of every event sent to a client. The type and the optional room name are fixed when the
 * event is built; the sender may attach the id of the answered request afterwards.
 */
package com.norvanix.sfu.room.event;

/**
 * An event sent to a client: its type, the room it concerns and the id of the request it answers.
 */
public abstract class AbstractRoomEvent {
    private final RoomEventType type;
    private final String roomName;
    private String internalMessageId;

    protected AbstractRoomEvent(RoomEventType type) {
        // Events not tied to a room, such as messages, message statuses and user lists, use this
        // constructor and leave roomName null.
        this(type, null);
    }

    protected AbstractRoomEvent(RoomEventType type, String roomName) {
        this.type = type;
        this.roomName = roomName;
    }

    public RoomEventType getType() { return type; }
    public String getRoomName() { return roomName; }

    public String getInternalMessageId() { return internalMessageId; }
    public void setInternalMessageId(String internalMessageId) { this.internalMessageId = internalMessageId; }
}
