/*
 * The states a call moves through, from the INVITE to its end.
 */
package com.norvanix.sdk.softphone;

/**
 * The state of a call: PENDING from its INVITE until it rings, RING for an incoming call, RINGING
 * and SESSION_PROGRESS for an outgoing one.
 */
public enum SoftphoneCallState {
    PENDING,
    RING,
    RINGING,
    SESSION_PROGRESS,
    /**
     * SipCall sets TALK after a 200 whose audio direction is sendrecv.
     */
    TALK,
    /**
     * Set instead of TALK when the audio direction after a 200 is anything other than sendrecv.
     */
    HOLD,
    BUSY,
    FINISH
}
