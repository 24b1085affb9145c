/*
 * Sends a list of user names to a client as a USER_LIST event that carries no room name.
 */
package com.norvanix.sfu.room.event;

import java.util.List;

public class SFUUserListEvent extends AbstractRoomEvent {
    private final List<String> list;

    public SFUUserListEvent(List<String> list) {
        super(RoomEventType.USER_LIST);
        this.list = list;
    }

    public List<String> getList() { return list; }
}
