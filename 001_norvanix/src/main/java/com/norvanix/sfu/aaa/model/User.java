/*
 * Mutable bean for one user. The no-argument constructor and the setters let it be filled field by
 * field, while AAA uses the full constructor for anonymous users. permissions defaults to an empty
 * list, which grants nothing, but the full constructor stores whatever list it is given, including
 * null.
 */
package com.norvanix.sfu.aaa.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the users file: id, nickname, password and permissions.
 */
public class User {
    private String id;
    private String nickname;
    private String password;
    private List<OperationType> permissions = new ArrayList<>();

    public User() {
    }

    public User(String id, String nickname, String password, List<OperationType> permissions) {
        this.id = id;
        this.nickname = nickname;
        this.password = password;
        this.permissions = permissions;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }

    public String getNickName() { return nickname; }
    public void setNickname(String nickname) { this.nickname = nickname; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public List<OperationType> getPermissions() { return permissions; }
    public void setPermissions(List<OperationType> permissions) { this.permissions = permissions; }
}
