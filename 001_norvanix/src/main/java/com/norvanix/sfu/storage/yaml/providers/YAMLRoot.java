package com.norvanix.sfu.storage.yaml.providers;

import com.norvanix.sfu.storage.yaml.UserStorage;
import com.norvanix.sfu.storage.yaml.chat.Chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Root object of the YAML store, holding users keyed by username and chats keyed by chat id. Both
 * maps start empty, so a fresh root works when no file exists; the setters let loading replace
 * them.
 */
public class YAMLRoot {

    private Map<String, UserStorage> users = new HashMap<>();

    private HashMap<String, Chat> chats = new HashMap<>();

    public Map<String, UserStorage> getUsers() {
        return users;
    }

    public void setUsers(Map<String, UserStorage> users) {
        this.users = users;
    }

    public HashMap<String, Chat> getChats() {
        return chats;
    }

    public void setChats(HashMap<String, Chat> chats) {
        this.chats = chats;
    }
}
