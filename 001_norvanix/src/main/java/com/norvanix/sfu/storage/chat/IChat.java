/*
 * Read-only view of a chat: its id, name, owner, members and messages, the channel settings, and a
 * check of whether a given user may send.
 */
package com.norvanix.sfu.storage.chat;

import com.norvanix.sfu.storage.chat.channel.ChannelMemberRole;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.channel.ChannelType;

import java.util.List;
import java.util.Map;

public interface IChat {
    String getId();

    String getName();

    String getOwner();

    List<String> getMembers();

    Map<String, Message> getMessages();

    boolean isChannel();

    ChannelType getChannelType();

    Map<String, ChannelMemberRole> getRoles();

    ChannelSendPolicy getChannelSendPolicy();

    List<String> getSendPermissionList();

    boolean allowedToSend(String username);
}
