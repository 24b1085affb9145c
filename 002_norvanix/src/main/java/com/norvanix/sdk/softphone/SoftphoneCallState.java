package com.norvanix.sdk.softphone;

/**
 * The state of a call: RING for an incoming call, RINGING and SESSION_PROGRESS for an outgoing one.
 */
public enum SoftphoneCallState {
    RING,
    RINGING,
    SESSION_PROGRESS,
    TALK,
    HOLD,
    BUSY,
    FINISH
}
