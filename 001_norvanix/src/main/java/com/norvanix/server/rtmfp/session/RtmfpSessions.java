/*
 * Singleton lookup of RTMFP sessions by integer id in a concurrent map. This class never adds
 * entries, so getSession returns null for every id.
 */
package com.norvanix.server.rtmfp.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RTMFP sessions by id; without an RTMFP server there are none.
 */
public class RtmfpSessions {
    private static final RtmfpSessions instance = new RtmfpSessions();
    private final Map<Integer, RtmfpSession> sessions = new ConcurrentHashMap<>();

    public static RtmfpSessions getInstance() {
        return instance;
    }

    public RtmfpSession getSession(int id) {
        return sessions.get(id);
    }
}
