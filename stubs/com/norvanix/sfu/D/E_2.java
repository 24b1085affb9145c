/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.D;

import java.util.List;

/**
 * Hears a peer: its client's tracks come and go, its negotiation moves on, it closes.
 */
public interface E_2 {
    void onAddRemoteTracks(D_2 peer, List<com.norvanix.sfu.D.B.B_2> tracks);

    void onRemoveRemoteTracks(D_2 peer, List<com.norvanix.sfu.D.B.B_2> tracks);

    void onNegotiationNeeded(D_2 peer, B_2 event);

    void onStable(D_2 peer);

    void onClose(D_2 peer);
}
