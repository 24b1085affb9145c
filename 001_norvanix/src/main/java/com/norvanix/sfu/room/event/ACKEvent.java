/*
 * Room event of type ACK that carries a name and the internal message id it is built with.
 */
package com.norvanix.sfu.room.event;

public class ACKEvent extends AbstractRoomEvent {

    public ACKEvent(String name, String internalMessageId) {
        super(RoomEventType.ACK, name);
        setInternalMessageId(internalMessageId);
    }
}
