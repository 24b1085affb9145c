/*
 * Delivers one user-to-user message as a MESSAGE event; the event has no room name, because
 * messages are not tied to a room.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUMessage;

/**
 * A message delivered to its recipient.
 */
public class SFUMessageEvent extends AbstractRoomEvent {
    private final SFUMessage message;

    public SFUMessageEvent(SFUMessage message) {
        super(RoomEventType.MESSAGE);
        this.message = message;
    }

    public SFUMessage getMessage() { return message; }
}
