/*
 * Mutable bean holding one user's stored data, with a no-argument constructor and setters for
 * bean-style population. Each field with a collection or calendar starts as an empty object rather
 * than null, so a fresh record can be used straight away.
 */
package com.norvanix.sfu.storage.yaml;

import com.norvanix.sfu.storage.yaml.calendar.Calendar;
import com.norvanix.sfu.storage.yaml.chat.user.UserSpecificChatInfo;
import com.norvanix.sfu.storage.yaml.contacts.Contact;

import java.util.HashMap;
import java.util.Map;

/**
 * One user's stored record: calendar, contacts keyed by contact id and chat infos keyed by chat id.
 */
public class UserStorage {
    private String username;
    private Calendar calendar = new Calendar();
    private Map<String, Contact> contacts = new HashMap<>();
    private Map<String, UserSpecificChatInfo> chats = new HashMap<>();

    public UserStorage() {
    }

    /**
     * Sets username, calendar and chats but leaves contacts at the empty map from its initializer;
     * null arguments are stored as given.
     */
    public UserStorage(String username, Calendar calendar, Map<String, UserSpecificChatInfo> chats) {
        this.username = username;
        this.calendar = calendar;
        this.chats = chats;
    }

    public String getUsername() { return username; }
    public void setUsername(String username) { this.username = username; }

    public Calendar getCalendar() { return calendar; }
    public void setCalendar(Calendar calendar) { this.calendar = calendar; }

    /**
     * The getters return the live maps, so any change a caller makes to them changes this record.
     */
    public Map<String, Contact> getContacts() { return contacts; }
    public void setContacts(Map<String, Contact> contacts) { this.contacts = contacts; }

    public Map<String, UserSpecificChatInfo> getChats() { return chats; }
    public void setChats(Map<String, UserSpecificChatInfo> chats) { this.chats = chats; }
}
