/*
 * Holds one user's view of a chat and is stored in that user's chat map. The id, the favourite
 * flag and the last-read message id belong to the user. The name, owner, members, channel flag,
 * channel type, send policy, permission list and canSend are copied in from the shared chat record
 * by SFUYAMLStorage whenever it builds or refreshes the entry. canSend is computed for each user
 * from the chat, so two members of one channel can hold different values.
 */
package com.norvanix.sfu.storage.yaml.chat.user;

import com.norvanix.sfu.storage.yaml.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelType;

import java.util.List;

public class UserSpecificChatInfo {

    public UserSpecificChatInfo() {
    }

    public UserSpecificChatInfo(String id, Boolean isFavourite, Boolean isChannel) {
        this.id = id;
        this.isFavourite = isFavourite;
        this.isChannel = isChannel;
    }

    private String id;

    /**
     * These are boxed Booleans, so an entry made by the no-argument constructor starts with null
     * here and in isChannel.
     */
    private Boolean isFavourite;

    private Boolean isChannel;

    private String name;

    private String owner;

    private List<String> members;

    /**
     * markMessageRead sets this to the read message, and markMessageUnread sets it to the message
     * dated just before.
     */
    private String lastReadMessageId;

    private boolean canSend;

    /**
     * These defaults stay until channel values are copied in, and SFUYAMLStorage copies those
     * values only for channels.
     */
    private ChannelType channelType = ChannelType.PRIVATE;

    private ChannelSendPolicy channelSendPolicy = ChannelSendPolicy.EVERYONE;

    private List<String> sendPermissionList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Boolean getFavourite() {
        return isFavourite;
    }

    public void setFavourite(Boolean favourite) {
        isFavourite = favourite;
    }

    public Boolean getChannel() {
        return isChannel;
    }

    public void setChannel(Boolean channel) {
        isChannel = channel;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public String getLastReadMessageId() {
        return lastReadMessageId;
    }

    public void setLastReadMessageId(String lastReadMessageId) {
        this.lastReadMessageId = lastReadMessageId;
    }

    public boolean isCanSend() {
        return canSend;
    }

    public void setCanSend(boolean canSend) {
        this.canSend = canSend;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    public ChannelSendPolicy getChannelSendPolicy() {
        return channelSendPolicy;
    }

    public void setChannelSendPolicy(ChannelSendPolicy channelSendPolicy) {
        this.channelSendPolicy = channelSendPolicy;
    }

    public List<String> getSendPermissionList() {
        return sendPermissionList;
    }

    public void setSendPermissionList(List<String> sendPermissionList) {
        this.sendPermissionList = sendPermissionList;
    }
}
