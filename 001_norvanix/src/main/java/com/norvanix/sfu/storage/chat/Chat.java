/*
 * Keeps one chat or channel in memory: its members, its messages keyed by id, and for each message
 * a map from recipient id to delivery status. addMessage seeds a PENDING entry for each current
 * member other than the sender. updateImState changes one recipient's entry, recomputes the
 * overall state with calculateState and writes it onto the Message only when it changes. Members
 * must be in place before a message is added, because a member added later gets no entry for
 * earlier messages. allowedToSend applies the channel send policy to roles and the permission
 * list, and calculateAndSetName builds a name from nicknames looked up through AAA.
 */
package com.norvanix.sfu.storage.chat;

import com.norvanix.sfu.aaa.AAA;
import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.storage.chat.channel.ChannelMemberRole;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.channel.ChannelType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chat implements IChat {
    private String id;
    private boolean generateName;
    private String name;
    private String owner;
    private List<String> members = new ArrayList<>();
    private boolean channel;
    private ChannelType channelType;
    /**
     * Member id to role. The channel constructor makes the owner ADMIN; an id with no entry gets
     * null here, which allowedToSend treats as not admin.
     */
    private Map<String, ChannelMemberRole> roles;
    private ChannelSendPolicy channelSendPolicy;
    private List<String> sendPermissionList;

    private HashMap<String, Message> messages;
    /**
     * Message id to (member id to status); the sender has no entry unless updateImState adds one.
     */
    private Map<String, Map<String, MessageStatus>> imState;

    /**
     * Starts with empty collections and generateName true; channelSendPolicy stays null until set.
     */
    public Chat() {
        roles = new HashMap<>();
        sendPermissionList = new ArrayList<>();
        messages = new HashMap<>();
        imState = new HashMap<>();
        generateName = true;
    }

    public Chat(String id, String name) {
        this();
        this.id = id;
        this.name = name;
    }

    public Chat(String id, String name, boolean generateName) {
        this(id, name);
        this.generateName = generateName;
    }

    public Chat(String id, String name, boolean generateName, String owner) {
        this(id, name, generateName);
        this.owner = owner;
    }

    /**
     * Calls the three-argument constructor, so it sets owner itself. A null channelFlag throws
     * NullPointerException on unboxing, and a null sendPermissionList keeps the empty default.
     */
    public Chat(String id, String name, boolean generateName, String owner, Boolean channelFlag, ChannelType channelType, ChannelSendPolicy channelSendPolicy, List<String> sendPermissionList) {
        this(id, name, generateName);
        this.owner = owner;
        this.channel = channelFlag;
        this.channelType = channelType;
        this.channelSendPolicy = channelSendPolicy;
        if (sendPermissionList != null) {
            this.sendPermissionList = sendPermissionList;
        }
        roles.put(owner, ChannelMemberRole.ADMIN);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public boolean isChannel() {
        return channel;
    }

    public void setChannel(boolean channel) {
        this.channel = channel;
    }

    public ChannelType getChannelType() {
        return channelType;
    }

    public void setChannelType(ChannelType channelType) {
        this.channelType = channelType;
    }

    public Map<String, ChannelMemberRole> getRoles() {
        return roles;
    }

    public void setRoles(Map<String, ChannelMemberRole> roles) {
        this.roles = roles;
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

    public List<String> getMembers() {
        return members;
    }

    public void setMembers(List<String> members) {
        this.members = members;
    }

    public Map<String, Message> getMessages() {
        return messages;
    }

    public void setMessages(HashMap<String, Message> messages) {
        this.messages = messages;
    }

    /**
     * A message with an existing id replaces the old one and resets its statuses. Example: members
     * [a, b, c] and sender a give {b: PENDING, c: PENDING}. With no members the map is empty,
     * which calculateState reports as FULL_DELIVERY_NO_READ.
     */
    public void addMessage(Message message) {
        messages.put(message.getId(), message);
        HashMap<String, MessageStatus> states = new HashMap<>();
        for (String memberId : members) {
            if (!message.getFrom().equals(memberId)) {
                states.put(memberId, MessageStatus.PENDING);
            }
        }
        imState.put(message.getId(), states);
    }

    /**
     * When generateName is true the argument is ignored and members that AAA cannot resolve are
     * skipped, so no resolved member yields an empty name. Otherwise a null argument keeps the
     * current name.
     */
    public void calculateAndSetName(String name) {
        if (isGenerateName()) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < members.size(); i++) {
                SFUUser user = AAA.getInstance().getUser(members.get(i));
                if (user != null) {
                    // The separator goes only before a nickname that is not the first one
                    // appended, so skipped members leave no stray comma.
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    builder.append(user.getNickname());
                }
            }
            setName(builder.toString());
        } else if (name != null){
            setName(name);
        }
    }

    /**
     * Returns false for an unknown message id, and also when the aggregate state does not change.
     * Example: {b: PENDING, c: PENDING} is NO_DELIVERY_NO_READ; setting b to DELIVERED gives
     * PARTIAL_DELIVERY_NO_READ, so the message is updated and true is returned. A memberId not yet
     * in the map is added and counted from then on.
     */
    public boolean updateImState(String messageId, String memberId, MessageStatus newState) {
        Map<String, MessageStatus> records = imState.get(messageId);
        if (records == null) return false;

        // The old state must be computed before the put, because records is the live map that the
        // put changes.
        SFUMessageState currentState = calculateState(records);
        records.put(memberId, newState);
        SFUMessageState updState = calculateState(records);

        if (!currentState.equals(updState)) {
            messages.get(messageId).setStatus(updState);
            return true;
        }

        return false;
    }

    /**
     * allDelivered and allRead start true and are only cleared by a status that rules them out.
     * Example: {b: READ, c: DELIVERED} leaves allDelivered true, read true and allRead false,
     * giving FULL_DELIVERY_PARTIAL_READ.
     */
    public SFUMessageState calculateState(Map<String, MessageStatus> records) {
        boolean delivered = false;
        boolean allDelivered = true;
        boolean read = false;
        boolean allRead = true;
        for (MessageStatus status : records.values()) {
            switch (status) {
                case PENDING: {
                    allDelivered = false;
                    allRead = false;
                    break;
                }
                case DELIVERED: {
                    delivered = true;
                    allRead = false;
                    break;
                }
                case READ: {
                    delivered = true;
                    read = true;
                    break;
                }
            }
        }
        // allDelivered can be true with delivered false only when records is empty.
        if (delivered || allDelivered) {
            if (allDelivered) {
                if (!read) return SFUMessageState.FULL_DELIVERY_NO_READ;
                if (!allRead) return SFUMessageState.FULL_DELIVERY_PARTIAL_READ;
                return SFUMessageState.FULL_DELIVERY_FULL_READ;
            }
            if (!read) return SFUMessageState.PARTIAL_DELIVERY_NO_READ;
            return SFUMessageState.PARTIAL_DELIVERY_PARTIAL_READ;
        }
        return SFUMessageState.NO_DELIVERY_NO_READ;
    }

    /**
     * Non-channel chats let everyone send. For a channel the policy must be set, since switching
     * on a null enum throws NullPointerException.
     */
    public boolean allowedToSend(String memberId) {
        if (isChannel()) {
            switch (getChannelSendPolicy()) {
                case EVERYONE:
                    return true;
                case ADMIN: {
                    ChannelMemberRole role = getRoles().get(memberId);
                    return ChannelMemberRole.ADMIN.equals(role);
                }
                case ADMIN_AND_LIST: {
                    ChannelMemberRole role = getRoles().get(memberId);
                    if (ChannelMemberRole.ADMIN.equals(role)) {
                        return true;
                    }
                    // An id that is not an admin and not in the list is refused.
                    return getSendPermissionList().contains(memberId);
                }
                default:
                    return false;
            }
        } else {
            return true;
        }
    }

    public Map<String, Map<String, MessageStatus>> getImState() {
        return imState;
    }

    public void setImState(Map<String, Map<String, MessageStatus>> imState) {
        this.imState = imState;
    }

    public boolean isGenerateName() {
        return generateName;
    }

    public void setGenerateName(boolean generateName) {
        this.generateName = generateName;
    }
}
