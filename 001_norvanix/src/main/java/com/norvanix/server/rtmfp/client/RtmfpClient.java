/*
 * Base for RTMFP clients, adding an integer session id to IClient; all other behavior lives in
 * subclasses.
 */
package com.norvanix.server.rtmfp.client;

import com.norvanix.server.client.IClient;

/**
 * A client over RTMFP, known by its session id. This server builds no RTMFP server.
 */
public abstract class RtmfpClient implements IClient {
    public abstract int getSessionId();
}
