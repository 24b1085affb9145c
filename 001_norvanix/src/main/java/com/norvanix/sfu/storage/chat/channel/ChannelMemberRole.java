/*
 * Channel member roles; Chat.allowedToSend checks only for ADMIN.
 */
package com.norvanix.sfu.storage.chat.channel;

public enum ChannelMemberRole {
    ADMIN,
    PARTICIPANT
}
