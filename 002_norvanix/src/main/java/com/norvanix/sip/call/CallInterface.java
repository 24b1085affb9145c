/*
 * The minimum the registry needs from a call: its id for the key, and a way to end it.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.exception.SoftphoneCallException;

/**
 * A call as the registry holds it.
 */
public interface CallInterface {
    String getId();

    /**
     * Ends the call: BYE when it talks, CANCEL while it rings out, a busy answer while it rings in.
     */
    void hangup(String reason) throws SoftphoneCallException;
}
