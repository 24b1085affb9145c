/*
 * Read view of a chat: identity, name, owner, members, messages, channel type, roles and send
 * policy with its permission list, plus allowedToSend, which decides whether a given user may
 * post.
 */
package com.norvanix.sfu.storage.yaml.chat;

import com.norvanix.sfu.storage.yaml.chat.channel.ChannelMemberRole;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelType;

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
