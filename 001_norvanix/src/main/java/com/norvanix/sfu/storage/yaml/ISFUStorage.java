/*
 * Declares the storage operations for user records, meetings, contacts, chats, messages, per-user
 * message status and channel send permissions, addressed by user login and chat name or id. The
 * shared instance field is an SFUYAMLStorage bound to conf/zclient_storage.yml, resolved through
 * Config, so callers reach one common store through ISFUStorage.instance.
 */
package com.norvanix.sfu.storage.yaml;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.yaml.calendar.MeetingEvent;
import com.norvanix.sfu.storage.yaml.chat.Chat;
import com.norvanix.sfu.storage.yaml.chat.IChat;
import com.norvanix.sfu.storage.yaml.chat.Message;
import com.norvanix.sfu.storage.yaml.chat.MessageStatus;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.yaml.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.yaml.contacts.Contact;
import com.norvanix.sfu.storage.yaml.contacts.ContactInvite;
import com.norvanix.sfu.storage.yaml.providers.SFUYAMLStorage;

import java.util.List;
import java.util.Map;

public interface ISFUStorage {
    /**
     * Interface fields are implicitly public static final, so this store is built once, when the
     * interface is initialized, and the same object is shared by every user of ISFUStorage.
     */
    ISFUStorage instance = new SFUYAMLStorage(Config.getFullPath("conf/zclient_storage.yml"));

    UserStorage get(String userName);
    void add(UserStorage userStorage);
    void setMeeting(String login, MeetingEvent event);
    void removeMeeting(String login, MeetingEvent event);
    Map<String, Contact> getContacts(String login);
    void addContact(String owner, Contact participant);
    boolean addContactToFavourites(String owner, String userName);
    boolean removeContactFromFavourites(String owner, String userName);
    void removeContact(String owner, String userName);
    void confirmContact(ContactInvite contact);
    /**
     * Chat lookups come in two forms: per-user UserSpecificChatInfo maps keyed by chat, and the
     * shared IChat looked up by name.
     */
    Map<String, UserSpecificChatInfo> getChats(String userName);
    Map<String, UserSpecificChatInfo> getPublicChannels();
    IChat getChat(String name);
    UserSpecificChatInfo getChatInfo(String user, String name);
    void createChat(Chat chat);
    void deleteChat(String name);
    void addMessage(String chatName, Message message);
    /**
     * Read, unread and status updates name a message within a chat, either for one user or, in the
     * bulk form, for a map of users to statuses. Each reports its outcome as a boolean.
     */
    boolean markMessageRead(String messageId, String chatName, String username);
    boolean markMessageUnread(String messageId, String chatId, String username);
    boolean updateImMessageStatus(String messageId, String chatName, String username, MessageStatus status);
    boolean updateImMessageStatusBulk(String messageId, String chatName, Map<String, MessageStatus> usersMap);
    void updateMessage(String chatName, Message message);
    SFUMessageState getMessageState(String messageId, String chatName);
    void renameChat(String chatName, String newName);
    void addMemberToChat(String chatId, String username);
    void addMembersToChat(String chatId, List<String> users);
    void removeMemberFromChat(String chatId, String username);
    void updateChatInfo(String userName, String chatId, UserSpecificChatInfo info);
    /**
     * Channel send rights are changed here as a policy plus a list of members added or removed one
     * at a time.
     */
    void setChatSendPolicy(String chatId, ChannelSendPolicy policy);
    void addChannelSendPermissionListMember(String chatId, String username);
    void removeChannelSendPermissionListMember(String chatId, String username);
}
