/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.peer;

/**
 * The way to a participant's client.
 */
public interface ClientChannel {
    void send(Object o);

    void setListener(ClientMessageListener messageListener);
}
