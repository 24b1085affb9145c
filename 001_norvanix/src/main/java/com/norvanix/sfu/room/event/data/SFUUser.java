/*
 * Pairs a user id with the nickname that other clients see; both are fixed at construction and
 * have no setters.
 */
package com.norvanix.sfu.room.event.data;

/**
 * A user as other clients see it.
 */
public class SFUUser {
    private String id;
    private String nickname;

    public SFUUser(String id, String nickname) {
        this.id = id;
        this.nickname = nickname;
    }

    public String getId() { return id; }
    public String getNickname() { return nickname; }
}
