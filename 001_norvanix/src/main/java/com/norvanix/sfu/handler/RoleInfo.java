/*
 * Request message naming a room, a participant by nickname, and the role to give them. All fields
 * are null until the setters fill them, and toString prints every field for logging.
 */
package com.norvanix.sfu.handler;

import com.norvanix.sfu.aaa.model.Role;
import com.norvanix.sfu.handler.data.AbstractMessage;

/**
 * A role for a participant of a room, by nickname.
 */
public class RoleInfo extends AbstractMessage {
    private String roomName;
    private String nickname;
    private Role role;

    public String getRoomName() { return roomName; }
    public void setRoomName(String roomName) { this.roomName = roomName; }

    public String getNickname() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    public Role getRole() { return role; }
    public void setRole(Role role) { this.role = role; }

    @Override
    public String toString() {
        return "RoleInfo{roomName='" + roomName + "', nickname='" + nickname + "', role=" + role + "}";
    }
}
