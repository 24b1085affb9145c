/*
 * Lookup contract for users and their permitted operations, including those granted to anonymous
 * callers.
 */
package com.norvanix.sfu.aaa.data;

import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.util.List;

public interface IAAADataProvider {

    public User getUser(String id);

    public List<User> getUserList();

    public List<OperationType> getPermissions(String id);
    public List<OperationType> getAnonymousPermissions();

}
