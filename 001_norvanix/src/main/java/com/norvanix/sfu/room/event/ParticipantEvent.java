/*
 * The caller supplies the event type, so one class serves every participant action. nickname names
 * the participant who acted, and info is untyped because its shape depends on the type.
 */
package com.norvanix.sfu.room.event;

/**
 * What a participant of the room did: joined, left or waits, added, removed or muted tracks, or
 * sent a control message; info carries the tracks, the message or the waiting user's id.
 */
public class ParticipantEvent extends AbstractRoomEvent {
    private final String nickname;
    private final Object info;

    public ParticipantEvent(RoomEventType type, String roomName, String nickname, Object info) {
        super(type, roomName);
        this.nickname = nickname;
        this.info = info;
    }

    public String getNickname() { return nickname; }
    public Object getInfo() { return info; }
}
