/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.peer;

/**
 * Takes the messages that a participant's client sends its peer.
 */
public interface ClientMessageListener {
    void onMessage(Object message);
}
