package com.norvanix.server.rtmfp.N.B;

/**
 * An RTMFP session: whether it waits for the client's pong.
 */
public class C_2 {
    private volatile boolean awaitingPong;

    public void A(boolean awaitingPong) {
        this.awaitingPong = awaitingPong;
    }
}
