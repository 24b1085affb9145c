/*
 * Room event of type SFU_PUBLIC_CHANNELS that holds a map of per-user chat info for public
 * channels. The map reference is stored as given, so later changes to it show through the getter.
 */
package com.norvanix.sfu.room.event;

import com.norvanix.sfu.storage.yaml.chat.user.UserSpecificChatInfo;

import java.util.Map;

public class SFUPublicChannelsEvent extends AbstractRoomEvent {
    private Map<String, UserSpecificChatInfo> channels;

    public SFUPublicChannelsEvent(Map<String, UserSpecificChatInfo> channels) {
        super(RoomEventType.SFU_PUBLIC_CHANNELS);
        this.channels = channels;
    }

    public Map<String, UserSpecificChatInfo> getChannels() { return channels; }
    public void setChannels(Map<String, UserSpecificChatInfo> channels) { this.channels = channels; }
}
