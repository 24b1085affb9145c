/*
 * Reports back to a sender whether its message arrived, as a MESSAGE_STATUS event with no room
 * name.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.room.event.data.SFUMessageStatus;

public class SFUMessageStatusEvent extends AbstractRoomEvent {
    private final SFUMessageStatus status;

    public SFUMessageStatusEvent(SFUMessageStatus status) {
        super(RoomEventType.MESSAGE_STATUS);
        this.status = status;
    }

    public SFUMessageStatus getStatus() { return status; }
}
