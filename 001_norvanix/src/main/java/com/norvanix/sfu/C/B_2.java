package com.norvanix.sfu.C;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A user's log facility: loggers named after the user, under sfu.user.
 */
public class B_2 {
    private final String userId;
    private final String nickname;

    private B_2(String userId, String nickname) {
        this.userId = userId;
        this.nickname = nickname;
    }

    public static B_2 A(String userId, String nickname) {
        return new B_2(userId, nickname);
    }

    public Logger A(Class<?> type) {
        return LoggerFactory.getLogger("sfu.user." + userId + "." + type.getSimpleName());
    }

    /**
     * The user's session ends.
     */
    public void A() {
        A(B_2.class).info("Log of " + nickname + " closed");
    }
}
