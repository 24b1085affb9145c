/*
 * Declares the store behind the server: user records, meetings, contacts and invites, chats and
 * channels, messages with their read and delivery status, and chat membership and send rules.
 * Callers reach the one shared implementation through the instance constant and address data by
 * user name, chat id and message id.
 */
package com.norvanix.sfu.storage;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.calendar.MeetingEvent;
import com.norvanix.sfu.storage.chat.Chat;
import com.norvanix.sfu.storage.chat.IChat;
import com.norvanix.sfu.storage.chat.Message;
import com.norvanix.sfu.storage.chat.MessageStatus;
import com.norvanix.sfu.storage.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.contacts.Contact;
import com.norvanix.sfu.storage.contacts.ContactInvite;
import com.norvanix.sfu.storage.providers.SFUYAMLStorage;

import java.util.List;
import java.util.Map;

public interface ISFUStorage {
    /**
     * Created once when the interface is first initialised, as a YAML-backed store reading
     * conf/zclient_storage.yml resolved through Config.getFullPath; every user of
     * ISFUStorage.instance shares this object.
     */
    public static ISFUStorage instance = new SFUYAMLStorage(Config.getFullPath("conf/zclient_storage.yml"));

    UserStorage get(String userName);
    void add(UserStorage storage);

    void setMeeting(String user, MeetingEvent event);
    void removeMeeting(String user, MeetingEvent event);

    Map<String, Contact> getContacts(String userName);
    void addContact(String userName, Contact contact);
    void removeContact(String userName, String contactUserName);
    void confirmContact(ContactInvite invite);

    Map<String, UserSpecificChatInfo> getChats(String userName);
    Map<String, UserSpecificChatInfo> getPublicChannels();
    IChat getChat(String chatId);
    UserSpecificChatInfo getChatInfo(String userName, String chatId);

    void createChat(Chat chat);
    void deleteChat(String id);

    void addMessage(String id, Message message);

    /**
     * Read state is tracked per user: each call names the chat, the message and the user whose
     * flag changes, and reports its outcome as a boolean.
     */
    boolean markMessageRead(String chatId, String msgId, String userName);
    boolean markMessageUnread(String chatId, String msgId, String userName);

    boolean updateImMessageStatus(String chatId, String msgId, String userName,
                                  MessageStatus status);

    /**
     * Takes a map from message id to new status, so many messages of one chat can be updated for
     * one user in a single call.
     */
    boolean updateImMessageStatusBulk(String chatId,
                                      String userName, Map<String, MessageStatus> status);

    void updateMessage(String chatId, Message message);

    /**
     * Looks a message up by room type and message id, not by chat id as the other message methods
     * do, and returns its combined delivery and read state.
     */
    SFUMessageState getMessageState(String roomType, String msgId);

    void renameChat(String id, String name);

    void addMemberToChat(String id, String member);

    void addMembersToChat(String id, List<String> members);

    void removeMemberFromChat(String id, String member);

    void updateChatInfo(String userName, String chatId, UserSpecificChatInfo info);

    void setChatSendPolicy(String id, ChannelSendPolicy sendPolicy);

    void addChannelSendPermissionListMember(String id, String member);

    void removeChannelSendPermissionListMember(String id, String member);
}
