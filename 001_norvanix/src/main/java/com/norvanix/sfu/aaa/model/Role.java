/*
 * Roles a participant can hold; WaitingRoom treats OWNER and ADMIN as moderators.
 */
package com.norvanix.sfu.aaa.model;

/**
 * A participant's role in a room.
 */
public enum Role {
    OWNER,
    ADMIN,
    PARTICIPANT
}
