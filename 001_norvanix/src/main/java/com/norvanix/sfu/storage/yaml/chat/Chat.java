/*
 * Chat or channel record holding members, messages and, for each message, a per-recipient delivery
 * status that is folded into one SFUMessageState. addMessage stores a message, saves its
 * attachments through LocalFileStorage, and sets a PENDING status for every member except the
 * sender. updateImState then changes one recipient's status and, through calculateState, writes a
 * new aggregate state onto the message only when it differs. allowedToSend checks the channel send
 * policy against roles and the send permission list. calculateAndSetName builds a display name
 * from member nicknames looked up through AAA.
 */
package com.norvanix.sfu.storage.yaml.chat;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.aaa.AAA;
import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.room.event.data.SFUUser;
import com.norvanix.sfu.storage.local.LocalFileStorage;
import com.norvanix.sfu.storage.yaml.chat.attachment.Attachment;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelMemberRole;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Chat implements IChat {

    private String id;
    private boolean generateName;
    private String name;
    private String owner;
    private boolean channel;
    private ChannelType channelType;
    private ChannelSendPolicy channelSendPolicy;
    private Map<String, ChannelMemberRole> roles;
    private List<String> sendPermissionList;
    private List<String> members = new ArrayList<>();
    /**
     * Messages keyed by message id. addMessage writes into it, and updateImState reads from it to
     * set the aggregate status.
     */
    private HashMap<String, Message> messages;
    /**
     * Maps a message id to a map of recipient username to that recipient's status. The sender has
     * no entry, so only recipients count towards the aggregate state.
     */
    private Map<String, Map<String, MessageStatus>> imState;
    private static Path CHATS_DIR_PATH;

    static {
        // Make sure the configuration is loaded before resolving the path
        Config.getInstance();
        CHATS_DIR_PATH = Paths.get(Config.getFullPath("conf/zclient/chats/"));
    }

    {
        // The instance initializer runs before every constructor body, so each chat starts with
        // empty collections and generateName true unless a constructor overrides it.
        roles = new HashMap<>();
        sendPermissionList = new ArrayList<>();
        messages = new HashMap<>();
        imState = new HashMap<>();
        generateName = true;
    }

    public Chat() {
    }

    public Chat(String id, String name) {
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
     * The Boolean channel argument is unboxed into the primitive field, so passing null throws
     * NullPointerException. A null sendPermissionList keeps the empty list, and the owner is
     * always given the ADMIN role.
     */
    public Chat(String id, String name, boolean generateName, String owner, Boolean channel,
                ChannelType channelType, ChannelSendPolicy channelSendPolicy, List<String> sendPermissionList) {
        this(id, name, generateName);
        this.owner = owner;
        this.channel = channel;
        this.channelType = channelType;
        this.channelSendPolicy = channelSendPolicy;
        if (sendPermissionList != null) {
            this.sendPermissionList = sendPermissionList;
        }
        this.roles.put(owner, ChannelMemberRole.ADMIN);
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
     * A message whose id is already present replaces the stored one and its status map is reset to
     * PENDING. Attachments are written to disk under this chat id and the message id before the
     * status map is built.
     */
    public void addMessage(Message message) {
        messages.put(message.getId(), message);
        if (message.hasAttachments()) {
            for (Attachment attachment : message.getAttachments()) {
                LocalFileStorage.getInstance().addMessageAttachment(this.id, message.getId(), attachment);
            }
        }
        Map<String, MessageStatus> status = new HashMap<>();
        // With members [a, b, c] and a message from a, the status map becomes {b: PENDING, c:
        // PENDING}. A member listed twice collapses to a single key.
        for (String to : members) {
            if (message.getFrom().equals(to)) {
                continue;
            }
            status.put(to, MessageStatus.PENDING);
        }
        imState.put(message.getId(), status);
    }

    /**
     * With generateName set, the name is the nicknames of members known to AAA, in member order
     * and separated by ", ", with unknown users skipped, so it is empty when none is found.
     * Otherwise the given userName is used, and a null userName leaves the name unchanged.
     */
    public void calculateAndSetName(String userName) {
        if (isGenerateName()) {
            StringBuilder cname = new StringBuilder();
            for (int i = 0; i < members.size(); i++) {
                SFUUser user = AAA.getInstance().getUser(members.get(i));
                if (user != null) {
                    if (cname.length() > 0) {
                        cname.append(", ");
                    }
                    cname.append(user.getNickname());
                }
            }
            setName(cname.toString());
        }
        else if (userName != null) {
            setName(userName);
        }
    }

    /**
     * Returns false for an unknown message id. Otherwise it computes the aggregate before and
     * after the change and returns true only when it moved. For example, {b: PENDING, c:
     * DELIVERED} gives PARTIAL_DELIVERY_NO_READ, and setting b to DELIVERED gives
     * FULL_DELIVERY_NO_READ, which is stored on the message. A recipient not yet in the map is
     * added.
     */
    public boolean updateImState(String messageId, String to, MessageStatus newStatus) {
        Map<String, MessageStatus> status = imState.get(messageId);
        if (status == null) {
            return false;
        }
        SFUMessageState oldImState = calculateState(status);
        status.put(to, newStatus);
        SFUMessageState newState = calculateState(status);
        if (!oldImState.equals(newState)) {
            messages.get(messageId).setStatus(newState);
            return true;
        }
        return false;
    }

    /**
     * READ counts as both delivered and read, DELIVERED clears allRead, and PENDING clears both
     * all-flags. For example, {READ, PENDING} gives PARTIAL_DELIVERY_PARTIAL_READ and {READ,
     * DELIVERED} gives FULL_DELIVERY_PARTIAL_READ. An empty map leaves allDelivered true and
     * anyRead false, so it yields FULL_DELIVERY_NO_READ.
     */
    public SFUMessageState calculateState(Map<String, MessageStatus> status) {
        boolean anyRead = false;
        boolean anyDelivered = false;
        boolean allRead = true;
        boolean allDelivered = true;
        for (MessageStatus s : status.values()) {
            switch(s) {
                case READ:
                    anyDelivered = true;
                    anyRead = true;
                    break;
                case DELIVERED:
                    anyDelivered = true;
                    allRead = false;
                    break;
                case PENDING:
                    allDelivered = false;
                    allRead = false;
                    break;
            }
        }
        // This holds only when no recipient is DELIVERED or READ and at least one is PENDING, that
        // is, every recipient is still pending.
        if (!anyDelivered && !allDelivered) {
            return SFUMessageState.NO_DELIVERY_NO_READ;
        }
        if (allDelivered) {
            if (!anyRead) {
                return SFUMessageState.FULL_DELIVERY_NO_READ;
            }
            if (!allRead) {
                return SFUMessageState.FULL_DELIVERY_PARTIAL_READ;
            }
            return SFUMessageState.FULL_DELIVERY_FULL_READ;
        } else {
            if (!anyRead) {
                return SFUMessageState.PARTIAL_DELIVERY_NO_READ;
            }
            return SFUMessageState.PARTIAL_DELIVERY_PARTIAL_READ;
        }
        
    }

    /**
     * Ordinary chats let anyone send. For channels, EVERYONE allows all, ADMIN needs the ADMIN
     * role, and ADMIN_AND_LIST also accepts users on the send permission list. Any other policy
     * value denies.
     */
    @Override
    public boolean allowedToSend(String userName) {
        if (isChannel()) {
            switch (getChannelSendPolicy()) {
                case EVERYONE:
                    return true;
                case ADMIN:
                    ChannelMemberRole role = getRoles().get(userName);
                    if (ChannelMemberRole.ADMIN.equals(role)) {
                        return true;
                    }
                    return false;
                case ADMIN_AND_LIST:
                    role = getRoles().get(userName);
                    if (ChannelMemberRole.ADMIN.equals(role)) {
                        return true;
                    }
                    if (getSendPermissionList().contains(userName)) {
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }
        return true;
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
