/*
 * Roles a channel member can hold: administrator or participant.
 */
package com.norvanix.sfu.storage.yaml.chat.channel;

public enum ChannelMemberRole {
    ADMIN,
    PARTICIPANT
}
