/*
 * Gives each user a family of SLF4J loggers whose names join a fixed prefix, the user id and the
 * caller's simple class name, so log configuration can target one user. The nickname is used only
 * in the closing message.
 */
package com.norvanix.sfu;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user's log facility: loggers named after the user, under sfu.user.
 */
public class LogFacility {
    private final String userId;
    private final String nickname;

    private LogFacility(String userId, String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    public static LogFacility create(String userId, String nickname) {
        return new LogFacility(userId, nickname);
    }

    public Logger getLogger(Class<?> type) {
        // For example, user id "u1" and type Room give the logger "sfu.user.u1.Room".
        return LoggerFactory.getLogger("sfu.user." + userId + "." + type.getSimpleName());
    }

    /**
     * The user's session ends.
     */
    public void close() {
        getLogger(LogFacility.class).info("Log of " + nickname + " closed");
    }
}
