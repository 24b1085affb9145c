/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.D;

/**
 * The way to a participant's client.
 */
public interface F {
    void send(Object o);

    void setListener(com.norvanix.sfu.D.E.B_2 messageListener);
}
