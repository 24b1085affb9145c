/*
 * Room event of type SFU_NEW_CHAT that carries the UserSpecificChatInfo of a newly created chat,
 * set in the constructor and replaceable afterwards through setInfo.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.yaml.chat.user.UserSpecificChatInfo;

public class SFUUserNewChatEvent extends AbstractRoomEvent {
    private UserSpecificChatInfo info;

    public SFUUserNewChatEvent(UserSpecificChatInfo info) {
        super(RoomEventType.SFU_NEW_CHAT);
        this.info = info;
    }

    public UserSpecificChatInfo getInfo() {
        return info;
    }

    public void setInfo(UserSpecificChatInfo info) {
        this.info = info;
    }
}
