/*
 * Room event of type SFU_USER_CHATS that carries a map of chat info for a user; the map is kept by
 * reference, not copied, so the caller and the event share it.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.yaml.chat.user.UserSpecificChatInfo;

import java.util.Map;

public class SFUUserChatsEvent extends AbstractRoomEvent {
    private Map<String, UserSpecificChatInfo> chats;

    public SFUUserChatsEvent(Map<String, UserSpecificChatInfo> chats) {
        super(RoomEventType.SFU_USER_CHATS);
        this.chats = chats;
    }

    public Map<String, UserSpecificChatInfo> getChats() { return chats; }
    public void setChats(Map<String, UserSpecificChatInfo> chats) { this.chats = chats; }
}
