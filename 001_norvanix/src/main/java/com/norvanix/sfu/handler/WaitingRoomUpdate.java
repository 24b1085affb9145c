/*
 * Request message naming a room, the waiting user's id and whether that user is admitted.
 * authorized is a Boolean, so it can be null as well as true or false. toString prints all three
 * fields for logging.
 */
package com.norvanix.sfu.handler;

import com.norvanix.sfu.handler.data.AbstractMessage;

/**
 * An owner's or admin's decision on a user waiting to join the room.
 */
public class WaitingRoomUpdate extends AbstractMessage {
    private String name;
    private String userId;
    private Boolean authorized;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUserId() { return userId; }
    public void setUserId(String userId) { this.userId = userId; }

    public Boolean getAuthorized() { return authorized; }
    public void setAuthorized(Boolean authorized) { this.authorized = authorized; }

    @Override
    public String toString() {
        return "WaitingRoomUpdate{name='" + name + "', userId='" + userId + "', authorized=" + authorized + "}";
    }
}
