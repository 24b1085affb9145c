/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.peer;

import java.util.List;

/**
 * Hears a peer: its client's tracks come and go, its negotiation moves on, it closes.
 */
public interface MediaPeerListener {
    void onAddRemoteTracks(MediaPeer peer, List<Track> tracks);

    void onRemoveRemoteTracks(MediaPeer peer, List<Track> tracks);

    void onNegotiationNeeded(MediaPeer peer, NegotiationEvent event);

    void onStable(MediaPeer peer);

    void onClose(MediaPeer peer);
}
