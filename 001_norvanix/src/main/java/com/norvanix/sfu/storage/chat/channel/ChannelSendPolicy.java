package com.norvanix.sfu.storage.chat.channel;

/* Message policy for channel.
*  EVERYONE - any member may send message to the channel
*  ADMIN - only admins may send
*  ADMIN_AND_LIST - only admins and from specific sendPermissionList may send
* */
public enum ChannelSendPolicy {
    /**
     * Chats that are not channels ignore this policy and allow everyone to send.
     */
    EVERYONE,
    ADMIN,
    ADMIN_AND_LIST
}
