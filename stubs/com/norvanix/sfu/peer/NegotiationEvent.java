/*
 * STAND-IN for the participant's WebRTC media peer, which is not rebuilt here: it does the SDP
 * signalling for real (takes the client's offer, lists its tracks, answers it, and offers each
 * participant the other participants' tracks) and carries no media.
 */
package com.norvanix.sfu.peer;

/**
 * What a peer's negotiation needs next.
 */
public enum NegotiationEvent {
    OFFER_CREATED,
    ANSWER_CREATED,
    OFFER_RECEIVED,
    STABLE
}
