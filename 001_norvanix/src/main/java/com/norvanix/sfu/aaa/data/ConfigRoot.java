/*
 * Holds the parsed users file as a bean with a users property. The map starts empty, so a root
 * whose users were never set has no entries.
 */
package com.norvanix.sfu.aaa.data;

import com.norvanix.sfu.aaa.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Top-level object of the users file: users keyed by id.
 */
public class ConfigRoot {
    private Map<String, User> users = new HashMap<>();

    public Map<String, User> getUsers() { return users; }
    public void setUsers(Map<String, User> users) { this.users = users; }
}
