package com.norvanix.server.rtmfp.N.B;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RTMFP sessions by id; without an RTMFP server there are none.
 */
public class A_2 {
    private static final A_2 instance = new A_2();
    private final Map<Integer, C_2> sessions = new ConcurrentHashMap<>();

    public static A_2 F() {
        return instance;
    }

    public C_2 B(int id) {
        return sessions.get(id);
    }
}
