/*
 * Holds a single flag saying whether a pong is awaited; it is volatile so that a write made on one
 * thread is seen by others.
 */
package com.norvanix.server.rtmfp.session;

/**
 * An RTMFP session: whether it waits for the client's pong.
 */
public class RtmfpSession {
    private volatile boolean awaitingPong;

    public void setAwaitingPong(boolean awaitingPong) {
        this.awaitingPong = awaitingPong;
    }
}
