/*
 * Tells the creator that its room now exists, with the type fixed to CREATED; the invite string is
 * stored exactly as it is passed in.
 */
package com.norvanix.sfu.room.event;

/**
 * A room was created; others join it through the invite path.
 */
public class CreatedEvent extends AbstractRoomEvent {
    private final String invite;

    public CreatedEvent(String roomName, String invite) {
        super(RoomEventType.CREATED, roomName);
        this.invite = invite;
    }

    public String getInvite() { return invite; }
}
