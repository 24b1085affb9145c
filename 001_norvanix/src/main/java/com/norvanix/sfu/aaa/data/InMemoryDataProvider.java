/*
 * Keeps users and their permitted operations in two maps keyed by user id, filled either from a
 * supplied map or from a YAML file by fromFile. Reads and writes go through one shared lock, so a
 * check and the change that follows it happen together even though each map is already concurrent.
 * Permissions are tracked apart from users: the map constructor registers each user's list,
 * addPermission grows it, and removeUser drops both entries.
 */
package com.norvanix.sfu.aaa.data;

import com.norvanix.sfu.aaa.exception.UserAlreadyExistsException;
import com.norvanix.sfu.aaa.exception.UserNotFoundException;
import com.norvanix.sfu.aaa.model.OperationType;
import com.norvanix.sfu.aaa.model.User;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.jboss.netty.util.internal.ConcurrentHashMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

/**
 * in-memory user data provider
 */
public class InMemoryDataProvider implements IAAADataProvider {

    private static final Logger log = LoggerFactory.getLogger(InMemoryDataProvider.class);

    /**
     * Guards every compound step across users and permissions; getAnonymousPermissions reads no
     * shared state and does not take it.
     */
    private final Object lock = new Object();

    private final Map<String, User> users = new ConcurrentHashMap<String, User>();
    private final Map<String, List<OperationType>> permissions = new ConcurrentHashMap<String, List<OperationType>>();

    /**
     * default constructor
     */
    public InMemoryDataProvider() {
    }

    /**
     * creates new data provider, based on users map
     *
     * @param loaded users map
     */
    public InMemoryDataProvider(Map<String, User> loaded) {
        // A null map leaves the provider empty; otherwise every user is registered, and the list
        // its getPermissions returns is stored under its id.
        this();
        if (loaded != null) {
            users.putAll(loaded);
            for (User user : loaded.values()) {
                permissions.put(user.getId(), user.getPermissions());
            }
        }
    }

    /**
     * returns user for given id
     *
     * @param id of user
     * @return found user
     */
    public User getUser(String id) {
        synchronized (lock) {
            return users.get(id);
        }
    }

    /**
     * returns all known to this provider users
     *
     * @return list of users
     */
    public List<User> getUserList() {
        synchronized (lock) {
            // Returns a new list built from the current users, so later additions or removals do
            // not show up in it.
            return new ArrayList<User>(users.values());
        }
    }

    /**
     * returns user's permissions
     *
     * @param id of user
     * @return list of permissions
     */
    public List<OperationType> getPermissions(String id) {
        synchronized (lock) {
            // Returns the stored list itself, or null when the id has no entry, as for a user
            // added through addUser with no permission granted yet.
            return permissions.get(id);
        }
    }

    /**
     * returns anonymous user permissions
     *
     * @return list of permissions
     */
    public List<OperationType> getAnonymousPermissions() {
        // Builds a new list on each call, always with the same three operations.
        ArrayList<OperationType> list = new ArrayList<OperationType>();
        list.add(OperationType.ROOM_JOIN);
        list.add(OperationType.ROOM_UPDATE);
        list.add(OperationType.SEND_MESSAGE);
        return list;
    }

    /**
     * adds new user to the provider
     *
     * @param user to be added
     * @throws UserAlreadyExistsException if user already exists
     */
    public void addUser(User user) throws UserAlreadyExistsException {
        synchronized (lock) {
            // Check and put share the lock, so two concurrent adds with one id cannot both
            // succeed; the permissions map is left untouched.
            if (users.containsKey(user.getId())) {
                throw new UserAlreadyExistsException("");
            }

            users.put(user.getId(), user);
        }
    }

    /**
     * removes user with given id
     *
     * @param id of user to remove
     */
    public void removeUser(String id) {
        synchronized (lock) {
            users.remove(id);
            permissions.remove(id);
        }
    }

    /**
     * adds permission for given user
     *
     * @param id         of user
     * @param permission to be added
     * @throws UserNotFoundException if user not exists
     */
    public void addPermission(String id, OperationType permission) throws UserNotFoundException {
        synchronized (lock) {
            // Only registered users can be granted permissions; the list is created on the first
            // grant, and a repeated grant adds a duplicate entry.
            if (!users.containsKey(id)) {
                throw new UserNotFoundException("");
            }

            if (!permissions.containsKey(id)) {
                permissions.put(id, new ArrayList<OperationType>());
            }

            permissions.get(id).add(permission);
        }
    }

    /**
     * removes permission for given user
     *
     * @param id         of user
     * @param permission to be removed
     */
    public void removePermission(String id, OperationType permission) {
        synchronized (lock) {
            // Unknown ids are ignored; if a permission was granted twice, only its first entry is
            // removed.
            List<OperationType> operationTypes = permissions.get(id);
            if (operationTypes != null) {
                operationTypes.remove(permission);
            }
        }
    }


    /**
     * loads users data from given yaml file
     *
     * @param file to load
     * @return in-memory data provider
     */
    public static InMemoryDataProvider fromFile(Path file) {
        // A missing file is logged and yields an empty provider rather than an error.
        File f = new File(file.toString());
        if (!f.exists()) {
            log.info("Can't load config from file , " + file + ", loading empty config instead");
            return new InMemoryDataProvider(new HashMap<String, User>());
        }

        InputStream is = null;

        try {
            is = new FileInputStream(f);
            Yaml parser = new Yaml();
            // SnakeYAML yields a generic tree of maps and lists, which Jackson converts into
            // ConfigRoot; unknown properties are skipped and annotations are not consulted.
            Object load = parser.load(is);

            ObjectMapper mapper = new ObjectMapper();
            mapper.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
            mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            mapper.configure(DeserializationConfig.Feature.USE_ANNOTATIONS, false);

            ConfigRoot root = mapper.convertValue(load, ConfigRoot.class);

            return new InMemoryDataProvider(root.getUsers());
        } catch (Throwable e) {
            // Any failure while reading, parsing or converting surfaces as an
            // IllegalStateException wrapping the cause.
            throw new IllegalStateException(e);
        } finally {
            // The stream is closed on both success and failure; a failed close is only logged.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    log.error("Can't close input " + f.getName(), e);
                }
            }
        }
    }

}
