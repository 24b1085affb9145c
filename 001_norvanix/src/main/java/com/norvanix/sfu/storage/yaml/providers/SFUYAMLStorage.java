/*
 * Keeps all users, contacts, calendars and chats in one in-memory YAMLRoot, loaded from a YAML
 * file when constructed. After each change it rewrites the whole file. Loading runs SnakeYAML into
 * plain objects, then Jackson converts them to YAMLRoot; saving dumps the root straight through
 * SnakeYAML. Every public method runs under one lock, and the mutating ones change the model and
 * then call writeYAML inside that lock, so file writes never interleave. Per-user
 * UserSpecificChatInfo entries duplicate fields of the shared Chat and are refreshed from it on
 * reads and on membership or policy changes; most reads return live model objects.
 */
package com.norvanix.sfu.storage.yaml.providers;

import com.norvanix.sdk.config.Config;
import com.norvanix.sfu.room.event.data.SFUMessageState;
import com.norvanix.sfu.storage.local.LocalFileStorage;
import com.norvanix.sfu.storage.yaml.ISFUStorage;
import com.norvanix.sfu.storage.yaml.UserStorage;
import com.norvanix.sfu.storage.yaml.calendar.Calendar;
import com.norvanix.sfu.storage.yaml.calendar.MeetingEvent;
import com.norvanix.sfu.storage.yaml.chat.Chat;
import com.norvanix.sfu.storage.yaml.chat.Message;
import com.norvanix.sfu.storage.yaml.chat.MessageStatus;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelSendPolicy;
import com.norvanix.sfu.storage.yaml.chat.channel.ChannelType;
import com.norvanix.sfu.storage.yaml.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.yaml.contacts.Contact;
import com.norvanix.sfu.storage.yaml.contacts.ContactInvite;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * Represents SFU in-memory model
 */
public class SFUYAMLStorage implements ISFUStorage {
    private static final Logger log = LoggerFactory.getLogger(SFUYAMLStorage.class);

    /**
     * Set once by the static initializer from Config's conf directory.
     */
    private static Path CONF_DIR_PATH;
    /**
     * Guards root and the file. Synchronized blocks are reentrant, so locked methods can call get,
     * getOrCreateUser and updateImMessageStatus, which take the lock again.
     */
    private final Object lock = new Object();

    /**
     * Only readConfig assigns this; after construction every method mutates this object in place.
     */
    private YAMLRoot root;

    /**
     * Serves both as the load source and as the target of every write.
     */
    private final String path;

    /**
     * Loads synchronously. A file that exists but cannot be read or bound makes construction throw
     * IllegalStateException. A missing file gives an empty model, and the first write creates the
     * file.
     */
    public SFUYAMLStorage(String path) {
        this.path = path;
        readConfig(path);
    }

    /**
     * FileWriter truncates the file, so each call rewrites the full model rather than appending
     * the change.
     */
    private void writeConfig(String pathStr) throws IOException {
        try (FileWriter fw = new FileWriter(pathStr)) {
            Yaml yaml = new Yaml();
            yaml.dump(root, fw);
        }
    }

    /**
     * Binding is by property name into YAMLRoot and its nested types. Any Throwable from opening,
     * parsing or converting is rethrown as IllegalStateException.
     */
    private void readConfig(String pathStr) {
        File f = new File(pathStr);
        if (f.exists()) {
            InputStream file = null;
            try {
                file = new FileInputStream(f);
                Yaml yaml = new Yaml();
                Object obj = yaml.load(file);
                ObjectMapper jacksonObjectMapper = new ObjectMapper();
                jacksonObjectMapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
                // ignore unknown json fields
                jacksonObjectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                // don't use annotations
                jacksonObjectMapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);
                root = jacksonObjectMapper.convertValue(obj, YAMLRoot.class);
            } catch (Throwable e) {
                throw new IllegalStateException(e);
            } finally {
                // The stream is closed by hand in finally, and a close failure is only logged, so
                // it does not replace the load outcome.
                if (file != null) {
                    try {
                        file.close();
                    } catch (IOException e) {
                        log.error("Can't close input " + f.getName(), e);
                    }
                }
            }
        } else {
            // A missing file is not an error: the store starts empty, and the file appears on the
            // first writeYAML.
            log.info("Can't load config from file , " + pathStr + ", loading empty config instead");
            root = new YAMLRoot();
        }
    }

    @Override
    public UserStorage get(String username) {
        synchronized (lock) {
            // Returns the live UserStorage, or null for an unknown name; callers mutate it
            // directly.
            return root.getUsers().get(username);
        }
    }

    @Override
    public void add(UserStorage userStorage) {
        synchronized (lock) {
            // Keyed by username, so adding a record with the same name replaces the earlier one,
            // including its contacts and chats.
            root.getUsers().put(userStorage.getUsername(), userStorage);
            writeYAML();
        }
    }

    @Override
    public void setMeeting(String systemId, MeetingEvent meetingEvent) {
        synchronized (lock) {
            // Creates the user on demand, so a meeting for an unknown id also persists a new user
            // record.
            getOrCreateUser(systemId).getCalendar().addEvent(meetingEvent);
            writeYAML();
        }
    }

    @Override
    public void removeMeeting(String systemId, MeetingEvent meetingEvent) {
        synchronized (lock) {
            getOrCreateUser(systemId).getCalendar().removeEvent(meetingEvent);
            writeYAML();
        }
    }

    @Override
    public Map<String, Contact> getContacts(String systemId) {
        synchronized (lock) {
            UserStorage user = get(systemId);
            // An unknown user gets an immutable empty map, on which put throws
            // UnsupportedOperationException; a known user gets the live contact map.
            return user == null ? Collections.emptyMap() : user.getContacts();
        }
    }

    @Override
    public void addContact(String systemId, Contact contact) {
        synchronized (lock) {
            // Keyed by contact id, so adding the same id again overwrites the earlier Contact.
            getOrCreateUser(systemId).getContacts().put(contact.getId(), contact);
            writeYAML();
        }
    }

    @Override
    public boolean addContactToFavourites(String systemId, String contactId) {
        synchronized (lock) {
            // Creates the user if missing but writes only when the contact exists; false means
            // contactId is not in this user's map.
            UserStorage user = getOrCreateUser(systemId);
            Contact contact = user.getContacts().get(contactId);
            if (contact != null) {
                contact.setFavourite(true);
                writeYAML();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public boolean removeContactFromFavourites(String systemId, String contactId) {
        synchronized (lock) {
            UserStorage user = getOrCreateUser(systemId);
            Contact contact = user.getContacts().get(contactId);
            if (contact != null) {
                contact.setFavourite(false);
                writeYAML();
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public void removeContact(String systemId, String contactId) {
        synchronized (lock) {
            // Writes even when contactId was absent and nothing was removed.
            getOrCreateUser(systemId).getContacts().remove(contactId);
            writeYAML();
        }
    }

    @Override
    public void confirmContact(ContactInvite contactInvite) {
        synchronized (lock) {
            UserStorage userFromStorage = get(contactInvite.getFrom());
            UserStorage userToStorage = get(contactInvite.getTo());
            if (userFromStorage == null || userToStorage == null) {
                throw new IllegalArgumentException("From or to is null, cant confirm invite:" + contactInvite);
            }
            // Each user must already list the other under the other's id; otherwise get returns
            // null here and setConfirmed throws before any write.
            userFromStorage.getContacts().get(contactInvite.getTo()).setConfirmed(true);
            userToStorage.getContacts().get(contactInvite.getFrom()).setConfirmed(true);
            writeYAML();
        }
    }

    @Override
    public Map<String, UserSpecificChatInfo> getChats(String systemId) {
        synchronized (lock) {
            UserStorage user = get(systemId);
            if (user == null) {
                return Collections.emptyMap();
            }
            // Refreshes each of the user's entries in place, then returns the user's own live map.
            // The refresh is not written to the file here, and entries whose chat id is gone from
            // root keep their old values.
            HashMap<String, Chat> chatsMap = root.getChats();
            for (UserSpecificChatInfo chatInfo : user.getChats().values()) {
                Chat chat = chatsMap.get(chatInfo.getId());
                if (chat != null) {
                    chatInfo.setMembers(chat.getMembers());
                    chatInfo.setName(chat.getName());
                    chatInfo.setOwner(chat.getOwner());
                    chatInfo.setChannel(chat.isChannel());
                    // Channel-only fields are copied only for channels, so a non-channel entry
                    // keeps whatever those fields already held.
                    if (chat.isChannel()) {
                        chatInfo.setChannelType(chat.getChannelType());
                        chatInfo.setCanSend(chat.allowedToSend(systemId));
                        chatInfo.setSendPermissionList(chat.getSendPermissionList());
                        chatInfo.setChannelSendPolicy(chat.getChannelSendPolicy());
                    }
                }
            }
            return user.getChats();
        }
    }

    @Override
    public Map<String, UserSpecificChatInfo> getPublicChannels() {
        synchronized (lock) {
            HashMap<String, Chat> chatsMap = root.getChats();
            Map<String, UserSpecificChatInfo> result = new HashMap<String, UserSpecificChatInfo>();
            for (Chat chat : chatsMap.values()) {
                if (chat.isChannel() && ChannelType.PUBLIC.equals(chat.getChannelType())) {
                    // Each new entry has favourite false. canSend, the send policy and the
                    // last-read id are never set here, so they stay false, EVERYONE and null.
                    UserSpecificChatInfo chatInfo = new UserSpecificChatInfo(chat.getId(), false, chat.isChannel());
                    chatInfo.setMembers(chat.getMembers());
                    chatInfo.setName(chat.getName());
                    chatInfo.setOwner(chat.getOwner());
                    if (chat.isChannel()) {
                        chatInfo.setChannelType(chat.getChannelType());
                    }
                    result.put(chat.getId(), chatInfo);
                }
            }
            return result;
        }
    }

    @Override
    public Chat getChat(String chatId) {
        synchronized (lock) {
            // Returns the live Chat, or null.
            return root.getChats().get(chatId);
        }
    }

    @Override
    public UserSpecificChatInfo getChatInfo(String systemId, String chatId) {
        synchronized (lock) {
            UserStorage user = get(systemId);
            Chat chat = root.getChats().get(chatId);
            // Returns a blank entry when either the user or the chat is unknown. Otherwise the
            // user must already hold an entry for chatId, which is refreshed in place and
            // returned.
            if (user == null || chat == null) {
                return new UserSpecificChatInfo();
            }

            UserSpecificChatInfo usc = user.getChats().get(chatId);
            usc.setName(chat.getName());
            usc.setOwner(chat.getOwner());
            usc.setMembers(chat.getMembers());
            if (chat.isChannel()) {
                usc.setChannelType(chat.getChannelType());
                usc.setCanSend(chat.allowedToSend(systemId));
                usc.setChannelSendPolicy(chat.getChannelSendPolicy());
                usc.setSendPermissionList(chat.getSendPermissionList());
            }
            return usc;
        }
    }

    @Override
    public void createChat(Chat chatEntity) {
        synchronized (lock) {
            // LocalFileStorage is called before the duplicate-id check, so a duplicate id reaches
            // it before the RuntimeException is thrown.
            LocalFileStorage.getInstance().createChat(chatEntity.getId());
            if (root.getChats().containsKey(chatEntity.getId())) {
                throw new RuntimeException("Chat with id " + chatEntity.getId() + " already exist");
            }
            root.getChats().put(chatEntity.getId(), chatEntity);
            chatEntity.calculateAndSetName(null);
            writeYAML();
        }
    }

    @Override
    public void deleteChat(String id) {
        synchronized (lock) {
            // LocalFileStorage is told first. The chat is then dropped from the shared map and
            // from every user's chat map, so no per-user entry outlives it.
            LocalFileStorage.getInstance().deleteChat(id);
            root.getChats().remove(id);
            for (UserStorage user : root.getUsers().values()) {
                user.getChats().remove(id);
            }
            writeYAML();
        }
    }

    @Override
    public void addMessage(String chatId, Message message) {
        synchronized (lock) {
            // The chat must exist; a missing chatId throws NullPointerException before anything is
            // written.
            root.getChats().get(chatId).addMessage(message);
            writeYAML();
        }
    }

    @Override
    public boolean markMessageRead(String messageId, String chatId, String systemId) {
        synchronized (lock) {
            // The user must already hold an entry for chatId. The last-read id is set first; then
            // updateImMessageStatus records READ and does the only write.
            root.getUsers().get(systemId).getChats().get(chatId).setLastReadMessageId(messageId);
            return updateImMessageStatus(messageId, chatId, systemId, MessageStatus.READ);
        }
    }

    @Override
    public boolean markMessageUnread(String messageId, String chatId, String systemId) {
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            // Sorts a copy by date ascending, leaving the chat's own message map untouched.
            List<Message> messages = new ArrayList<>(chat.getMessages().values());
            messages.sort((o1, o2) -> Long.compare(o1.getDate(), o2.getDate()));
            String lastReadMsgId = "";
            // The match depends on Message.equals for a Message built only from messageId. No
            // match throws before any state changes. Example: messages a, b and c dated 10, 20 and
            // 30; unread b sets last-read to a, and unread a, at index 0, sets the empty string.
            int index = messages.indexOf(new Message(messageId));
            if (index != -1) {
                if (index > 0) {
                    lastReadMsgId = messages.get(index - 1).getId();
                }
            } else {
                throw new RuntimeException("Can't find message");
            }
            root.getUsers().get(systemId).getChats().get(chatId).setLastReadMessageId(lastReadMsgId);
            return updateImMessageStatus(messageId, chatId, systemId, MessageStatus.DELIVERED);
        }
    }

    @Override
    public boolean updateImMessageStatus(String messageId, String chatId, String systemId, MessageStatus status) {
        synchronized (lock) {
            // The file is written whether or not the chat reported a change; the returned flag
            // comes from Chat.updateImState.
            boolean result = root.getChats().get(chatId).updateImState(messageId, systemId, status);
            writeYAML();
            return result;
        }
    }

    @Override
    public boolean updateImMessageStatusBulk(
            String messageId,
            String chatId,
            Map<String, MessageStatus> statusMap) {
        // Becomes true if any single per-user update reports true, and stays false for an empty
        // map; the file is still written once.
        boolean flag = false;
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            for (Map.Entry<String, MessageStatus> entry : statusMap.entrySet()) {
                if (chat.updateImState(messageId, entry.getKey(), entry.getValue())) {
                    flag = true;
                }
            }
            writeYAML();
            return flag;
        }
    }

    @Override
    public void updateMessage(String chatId, Message message)    {
        synchronized (lock) {
            // Stores the message through the same Chat.addMessage call that addMessage uses.
            root.getChats().get(chatId).addMessage(message);
            writeYAML();
        }
    }

    @Override
    public SFUMessageState getMessageState(String messageId, String chatId) {
        synchronized (lock) {
            // Both the chat and the message must exist; if either is missing, this throws
            // NullPointerException.
            return root.getChats().get(chatId).getMessages().get(messageId).getStatus();
        }
    }

    @Override
    public void renameChat(String chatId, String name) {
        synchronized (lock) {
            // Clears the chat's generate-name flag before handing the explicit name to
            // calculateAndSetName.
            root.getChats().get(chatId).setGenerateName(false);
            root.getChats().get(chatId).calculateAndSetName(name);
            writeYAML();
        }
    }

    @Override
    public void addMemberToChat(String chatId, String systemId) {
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            // Adds the id, recomputes the name, creates the user if needed and puts a fresh entry.
            // Any existing entry for this chat is replaced, losing its favourite flag and
            // last-read id.
            chat.getMembers().add(systemId);
            chat.calculateAndSetName(null);
            UserStorage newMember = getOrCreateUser(systemId);
            UserSpecificChatInfo userSpecificChatInfo = new UserSpecificChatInfo(chatId, false, chat.isChannel());
            if (chat.isChannel()) {
                userSpecificChatInfo.setChannelType(chat.getChannelType());
                userSpecificChatInfo.setCanSend(chat.allowedToSend(systemId));
                userSpecificChatInfo.setChannelSendPolicy(chat.getChannelSendPolicy());
                userSpecificChatInfo.setSendPermissionList(chat.getSendPermissionList());
            }
            newMember.getChats().put(chatId, userSpecificChatInfo);
            writeYAML();
        }
    }

    @Override
    public void addMembersToChat(String chatId, List<String> systemIds)    {
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            // All ids join the member list before the loop, so each canSend is computed with the
            // full new membership; one write covers the whole batch.
            chat.getMembers().addAll(systemIds);
            chat.calculateAndSetName(null);
            for (String sysId : systemIds) {
                UserStorage newMember = getOrCreateUser(sysId);
                UserSpecificChatInfo userSpecificChatInfo = new UserSpecificChatInfo(chatId, false, chat.isChannel());
                if (chat.isChannel()) {
                    userSpecificChatInfo.setChannelType(chat.getChannelType());
                    userSpecificChatInfo.setCanSend(chat.allowedToSend(sysId));
                    userSpecificChatInfo.setChannelSendPolicy(chat.getChannelSendPolicy());
                    userSpecificChatInfo.setSendPermissionList(chat.getSendPermissionList());
                }
                newMember.getChats().put(chatId, userSpecificChatInfo);
            }
            writeYAML();
        }
    }

    @Override
    public void removeMemberFromChat(String chatId, String systemId) {
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            chat.getMembers().remove(systemId);
            chat.calculateAndSetName(null);
            // An unknown user is skipped for the per-user entry, but the member list and the name
            // are still updated and written.
            UserStorage user = get(systemId);
            if (user != null) {
                user.getChats().remove(chatId);
            }
            writeYAML();
        }
    }

    @Override
    public void updateChatInfo(String systemId, String chatId, UserSpecificChatInfo chatInfo) {
        synchronized (lock) {
            UserStorage userStorage = get(systemId);
            // Map.replace only swaps an existing entry, so a chatId the user does not hold is
            // ignored; the user itself must exist.
            userStorage.getChats().replace(chatId, chatInfo);
            writeYAML();
        }
    }

    @Override
    public void setChatSendPolicy(String chatId, ChannelSendPolicy policy) {
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            chat.setChannelSendPolicy(policy);
            // Members without a user record are skipped. Every member that has a record must hold
            // an entry for this chat, or the lookup returns null.
            for (String systemId : chat.getMembers()) {
                UserStorage user = get(systemId);
                if (user != null) {
                    UserSpecificChatInfo userSpecificChatInfo = user.getChats().get(chatId);
                    userSpecificChatInfo.setCanSend(chat.allowedToSend(systemId));
                    userSpecificChatInfo.setChannelSendPolicy(chat.getChannelSendPolicy());
                }
            }
            writeYAML();
        }
    }

    @Override
    public void addChannelSendPermissionListMember(String chatId, String systemId) {
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            chat.getSendPermissionList().add(systemId);
            for (String sysId : chat.getMembers()) {
                UserStorage user = get(sysId);
                if (user != null) {
                    // Only canSend is refreshed here. Member entries' copy of the permission list
                    // catches up on the next getChats or getChatInfo.
                    user.getChats().get(chatId).setCanSend(chat.allowedToSend(sysId));
                }
            }
            writeYAML();
        }
    }

    @Override
    public void removeChannelSendPermissionListMember(String chatId, String systemId) {
        synchronized (lock) {
            Chat chat = root.getChats().get(chatId);
            chat.getSendPermissionList().remove(systemId);
            for (String sysId : chat.getMembers()) {
                UserStorage user = get(sysId);
                if (user != null) {
                    // Same partial refresh as the add method: only canSend changes in member
                    // entries.
                    user.getChats().get(chatId).setCanSend(chat.allowedToSend(sysId));
                }
            }
            writeYAML();
        }
    }

    private UserStorage getOrCreateUser(String systemId) {
        synchronized (lock) {
            UserStorage userStorage = root.getUsers().get(systemId);
            if (userStorage == null) {
                // The new user starts with an empty calendar and chat map and is not written here;
                // each caller writes after its own change.
                userStorage = new UserStorage(systemId, new Calendar(), new HashMap<String, UserSpecificChatInfo>());
                root.getUsers().put(userStorage.getUsername(), userStorage);
            }
            return userStorage;
        }
    }

    static {
        // Config is initialised before getFullPath resolves the conf directory, once when the
        // class loads.
        Config.getInstance();
        CONF_DIR_PATH = Paths.get(Config.getFullPath("conf"));
    }

    /**
     * Failures are logged and thrown to the caller. The memory state stays changed, so it and the
     * file differ until a later write succeeds.
     */
    private void writeYAML() {
        try {
            writeConfig(path);
        } catch (IOException e) {
            log.error("Failed to write to " + path, e);
            throw new UncheckedIOException("Failed to write to " + path, e);
        }
    }
}
